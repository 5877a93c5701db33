/*
 * Opens PatientBoxActivity on one named box of a patient the Colleagues rule creates, and checks
 * adding a remark, uploading a picked file, erasing an entry, and what tapping does for an image,
 * an STL model and an unknown file type. open builds the activity from the patient id, name and
 * box extras and waits for the expected number of rows in layout_box_items. Files go into a box
 * through c.boxFile before open, so they are there when the box loads.
 */
package org.example.chease;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One box of a patient: remarks, uploads, erasing, and opening its files. */
@RunWith(RobolectricTestRunner.class)
public class PatientBoxActivityTest {

    /**
     * The rule supplies the app context, the patient, and the file helpers these tests use.
     */
    @Rule
    public final Colleagues c = new Colleagues();
    private String patient;

    @Before
    public void setUp() {
        patient = c.patient("Dana Mor");
    }

    private PatientBoxActivity open(String box, int rows) {
        Intent i = new Intent(c.app, PatientBoxActivity.class).putExtra("box_patient_id", patient)
                .putExtra("box_patient_name", "Dana Mor").putExtra("box_name", box);
        // The wait below also checks the empty hint for zero rows; otherwise it would pass at
        // once, before the box had loaded.
        PatientBoxActivity a = Robolectric.buildActivity(PatientBoxActivity.class, i).setup().get();
        // the empty-box hint shows once an empty box has loaded
        Wait.until(() -> rows(a).getChildCount() == rows
                && (rows > 0 || a.findViewById(R.id.text_box_empty).getVisibility() == View.VISIBLE));
        return a;
    }

    private static LinearLayout rows(Activity a) {
        return a.findViewById(R.id.layout_box_items);
    }

    private static Bitmap thumb(View row) {
        ImageView v = row.findViewById(R.id.image_entry_thumb);
        // Null while the thumbnail is not yet a bitmap, so waits can poll until it is drawn.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    @Test
    public void addARemark() {
        PatientBoxActivity a = open("remarks", 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_box_empty).getVisibility());
        a.findViewById(R.id.button_box_add).performClick();
        // The remark dialog's first child view is its text field; the spaces around the typed text
        // must be trimmed in the saved row.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText("  Crown fitted ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> rows(a).getChildCount() == 1);
        View row = rows(a).getChildAt(0);
        assertEquals("Crown fitted", ((TextView) row.findViewById(R.id.text_entry_name)).getText().toString());
        // The entry's meta line starts with the author's display name.
        assertTrue(((TextView) row.findViewById(R.id.text_entry_meta)).getText().toString().startsWith("By Alice Levi"));
        assertEquals(View.GONE, a.findViewById(R.id.text_box_empty).getVisibility());
    }

    @Test
    public void uploadAPickedFile() throws Exception {
        PatientBoxActivity a = open("photo", 0);
        a.findViewById(R.id.button_box_add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The add button starts a picker for a result; returning an 8 by 8 PNG to it starts the
        // upload, and the toast is checked at once, before the row appears.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(c.file("smile.png", Colleagues.png(8, 8))));
        assertEquals(c.app.getString(R.string.attach_file), ShadowToast.getTextOfLatestToast());
        Wait.until(() -> rows(a).getChildCount() == 1);
    }

    @Test
    public void eraseAnEntry() throws Exception {
        c.boxFile(patient, "invoice", "invoice.txt", "total 120".getBytes());
        PatientBoxActivity a = open("invoice", 1);
        // A long press asks for confirmation; the positive button erases, after which the empty
        // hint returns.
        rows(a).getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> rows(a).getChildCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_box_empty).getVisibility());
    }

    @Test
    public void anImageOpensTheZoomView() throws Exception {
        c.boxFile(patient, "photo", "smile.png", Colleagues.png(40, 30));
        PatientBoxActivity a = open("photo", 1);
        rows(a).getChildAt(0).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ZoomImageView zoom = Colleagues.find(d.getWindow().getDecorView(), ZoomImageView.class);
        // The zoom view holds the image at its 40 by 30 source size.
        assertEquals(40, zoom.getDrawable().getIntrinsicWidth());
        assertEquals(30, zoom.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void anStlOpensViewer3dWithTheModelDrawn() throws Exception {
        c.boxFile(patient, "digital", "jaw.stl", Colleagues.STL);
        PatientBoxActivity a = open("digital", 1);
        rows(a).getChildAt(0).performClick();
        Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Viewer3dActivity.class.getName(), i.getComponent().getClassName());
        // The viewer gets the file name in its name extra and shows it; the model is rendered into
        // a bitmap whose Robolectric description records the drawing calls, so Path there shows
        // the model was drawn.
        assertEquals("jaw.stl", i.getStringExtra("name"));
        Viewer3dActivity v = Robolectric.buildActivity(Viewer3dActivity.class, i).setup().get();
        View root = v.getWindow().getDecorView();
        assertTrue(Colleagues.texts(root).contains("jaw.stl"));
        ZoomImageView model = Colleagues.find(root, ZoomImageView.class);
        Wait.until(() -> model.getDrawable() != null);
        Bitmap bmp = ((BitmapDrawable) model.getDrawable()).getBitmap();
        assertTrue(shadowOf(bmp).getDescription(), shadowOf(bmp).getDescription().contains("Path"));
    }

    @Test
    public void anUnknownTypeIsSavedToDownloads() throws Exception {
        c.boxFile(patient, "dynamic", "record.xyz", "raw data".getBytes());
        PatientBoxActivity a = open("dynamic", 1);
        rows(a).getChildAt(0).performClick();
        // An unknown type is written under the app's external Downloads folder with its bytes
        // unchanged, and the toast reports the full path.
        File saved = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "record.xyz");
        Wait.until(saved::exists);
        assertArrayEquals("raw data".getBytes(), Files.readAllBytes(saved.toPath()));
        assertEquals("Saved: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageAndStlThumbnailsAreDrawn() throws Exception {
        c.boxFile(patient, "digital", "smile.png", Colleagues.png(40, 30));
        c.boxFile(patient, "digital", "jaw.stl", Colleagues.STL);
        PatientBoxActivity a = open("digital", 2);
        // jaw.stl was stored after smile.png, so it takes row 0.
        View stl = rows(a).getChildAt(0), image = rows(a).getChildAt(1);   // newest first
        Wait.until(() -> thumb(stl) != null && thumb(image) != null);
        // The image thumbnail keeps the source width of 40; the STL thumbnail is drawn with paths
        // like the full viewer.
        assertEquals(40, thumb(image).getWidth());
        assertTrue(shadowOf(thumb(stl)).getDescription().contains("Path"));
    }
}
