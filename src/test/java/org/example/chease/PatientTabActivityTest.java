/*
 * Tests PatientTabActivity for colleague bob: one tab per shared patient plus a "+" tab, view
 * pills that switch between the boxes column and the chat column, box cards, and the patient chat.
 * Colleagues creates patients, box items and files on the server, and can send as bob. Most
 * results appear only after network work, so the tests wait with Wait.until, and they idle the
 * main looper where a dialog, layout pass or long press has to run first.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The patient dashboard with bob: tabs, view pills, box cards and the patient chat. */
@RunWith(RobolectricTestRunner.class)
public class PatientTabActivityTest {

    @Rule
    public final Colleagues c = new Colleagues();

    private PatientTabActivity open() {
        Intent i = new Intent(c.app, PatientTabActivity.class).putExtra("extra_contact_id", "bob");
        return Robolectric.buildActivity(PatientTabActivity.class, i).setup().get();
    }

    /**
     * Tab children are plain TextViews, so the label is read straight from the child at index i.
     */
    private static String tab(LinearLayout tabs, int i) {
        return ((TextView) tabs.getChildAt(i)).getText().toString();
    }

    @Test
    public void aTabPerPatientAndPlusCreatesAndSelectsOne() {
        c.patient("Dana Mor");
        c.patient("Eli Katz");
        PatientTabActivity a = open();
        LinearLayout tabs = a.findViewById(R.id.layout_patient_tabs);
        // Three children means the two patient tabs plus the trailing "+" tab.
        Wait.until(() -> tabs.getChildCount() == 3);
        assertEquals("Dana Mor", tab(tabs, 0));
        assertEquals("Eli Katz", tab(tabs, 1));
        assertEquals("+", tab(tabs, 2));

        // Index 2 is the "+" tab, which opens the new-patient dialog.
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog's onShow sets up Save
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText("Noa Ben");
        // The dialog's first child is the name field; the positive button creates the patient "Noa
        // Ben".
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new tab is placed before "+", so "Noa Ben" lands at index 2 and "+" moves to index
        // 3.
        Wait.until(() -> tabs.getChildCount() == 4);
        assertEquals("Noa Ben", tab(tabs, 2));
        // the new patient's tab is the active one (white on blue)
        assertEquals(0xFFFFFFFF, ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
        // An inactive tab keeps the 0xFF185FA5 text color, while the selected one turns white.
        assertEquals(0xFF185FA5, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void viewPillsSwitchColumns() {
        c.patient("Dana Mor");
        PatientTabActivity a = open();
        // Six cards in the work area show the patient's data has loaded before any pill is
        // clicked.
        Wait.until(() -> ((LinearLayout) a.findViewById(R.id.layout_work_items)).getChildCount() == 6);
        // The boxes pill hides the chat column and leaves the work scroll shown; the chosen pill's
        // text turns 0xFF202020.
        a.findViewById(R.id.pill_boxes).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.column_chat).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_work).getVisibility());
        assertEquals(0xFF202020, ((TextView) a.findViewById(R.id.pill_boxes)).getCurrentTextColor());
        a.findViewById(R.id.pill_chat).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.scroll_work).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.column_chat).getVisibility());
        // The both pill shows the work scroll again together with the divider between the columns.
        a.findViewById(R.id.pill_both).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_work).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.divider_columns).getVisibility());
    }

    @Test
    public void boxCardsShowCountsAndTheNewestRemark() throws Exception {
        String p = c.patient("Dana Mor");
        // The remarks are added one after another, each one awaited, so "Crown fitted" is the
        // newest.
        for (String remark : new String[]{"Shade A2", "Crown fitted"}) {
            boolean[] done = {false};
            BoxApi.addText(p, "remarks", remark, Colleagues.callback(v -> done[0] = true));
            Wait.until(() -> done[0]);
        }
        // One png goes into the photo box, so card 2 should report one item.
        c.boxFile(p, "photo", "smile.png", Colleagues.png(40, 30));
        PatientTabActivity a = open();
        LinearLayout cards = a.findViewById(R.id.layout_work_items);
        // The counts are filled in after the cards appear, so the wait also needs text in the
        // counts of cards 0 and 2.
        Wait.until(() -> cards.getChildCount() == 6
                && ((TextView) cards.getChildAt(0).findViewById(R.id.text_box_count)).length() > 0
                && ((TextView) cards.getChildAt(2).findViewById(R.id.text_box_count)).length() > 0);
        View remarks = cards.getChildAt(0), photo = cards.getChildAt(2);
        assertEquals("Items: 2", ((TextView) remarks.findViewById(R.id.text_box_count)).getText().toString());
        assertEquals("Crown fitted", ((TextView) remarks.findViewById(R.id.text_box_hint)).getText().toString());
        assertEquals("Items: 1", ((TextView) photo.findViewById(R.id.text_box_count)).getText().toString());
        // Card 1 got no items, and its count stays empty instead of showing "Items: 0".
        assertEquals("", ((TextView) cards.getChildAt(1).findViewById(R.id.text_box_count)).getText().toString());
        ViewGroup thumbs = photo.findViewById(R.id.layout_box_thumbs);
        // The thumbnail image is decoded asynchronously, so the test waits for its drawable.
        Wait.until(() -> ((android.widget.ImageView) thumbs.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void aSentTextAppears() {
        c.patient("Dana Mor");
        PatientTabActivity a = open();
        // The chat body becomes visible only once a patient is active.
        Wait.until(() -> a.findViewById(R.id.body_frame).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.edit_note)).setText("Impression taken");
        // Sending clears the input field, and the new row ends with the "✓" mark.
        a.findViewById(R.id.button_send).performClick();
        RecyclerView list = a.findViewById(R.id.recycler_messages);
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        String row = Colleagues.rows(list).get(0);
        assertTrue(row, row.startsWith("Impression taken") && row.endsWith("✓"));
        assertEquals("", ((EditText) a.findViewById(R.id.edit_note)).getText().toString());
    }

    @Test
    public void theColleaguesMessageIsMarkedRead() throws Exception {
        String p = c.patient("Dana Mor");
        // bob sends alice a message in this patient's chat, straight through the server.
        c.asBob("/messages/text", "from", "bob", "to", "alice", "body", "Is the crown ready?", "patient_id", p);
        PatientTabActivity a = open();
        RecyclerView list = a.findViewById(R.id.recycler_messages);
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(Colleagues.rows(list).get(0).startsWith("Is the crown ready?"));
        // The test polls bob's view of the conversation until no message has a null read_at, which
        // shows that opening the chat marked it read. Exceptions are rethrown as AssertionError
        // because the lambda cannot throw checked ones.
        Wait.until(() -> {
            try {
                return !c.asBob("/messages/conversation/bob/alice?patient_id=" + p).contains("\"read_at\":null");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void erasingMyMessageLeavesTheErasedStamp() {
        String p = c.patient("Dana Mor");
        boolean[] sent = {false};
        // This sendText overload takes the patient id as its third argument, so the message goes
        // into Dana's chat.
        ApiClient.sendText("alice", "bob", p, "Wrong shade", new ApiClient.Callback<String>() {
            @Override public void onSuccess(String id) { sent[0] = true; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        Wait.until(() -> sent[0]);
        PatientTabActivity a = open();
        RecyclerView list = a.findViewById(R.id.recycler_messages);
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lays the list out
        // The adapter can hold the row before any child view exists, so the test waits for the
        // laid-out child.
        Wait.until(() -> list.getChildCount() == 1);
        View bubble = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at the bubble's centre, with no ACTION_UP; idling a full
        // second then lets the long-press timeout fire.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                bubble.getLeft() + bubble.getWidth() / 2f, bubble.getTop() + bubble.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // held: a long press
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog erases the message, and its row is replaced by the erased stamp.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> Colleagues.rows(list).get(0).startsWith("⊘ You erased this message"));
    }

    @Test
    public void aPickedFileIsUploadedAndListed() throws Exception {
        c.patient("Dana Mor");
        PatientTabActivity a = open();
        Wait.until(() -> a.findViewById(R.id.body_frame).getVisibility() == View.VISIBLE);
        // Attach starts a GET_CONTENT picker for a result; the test answers it with a content Uri
        // from c.file.
        a.findViewById(R.id.button_attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(c.file("scan.bin", new byte[]{1, 2, 3})));
        // A picked file is first shown in the attachment preview, with its name, and is only sent
        // on Send.
        assertEquals(View.VISIBLE, a.findViewById(R.id.attachment_preview).getVisibility());
        String name = ((TextView) a.findViewById(R.id.text_attachment_name)).getText().toString();
        a.findViewById(R.id.button_send).performClick();
        RecyclerView list = a.findViewById(R.id.recycler_messages);
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        List<String> rows = Colleagues.rows(list);
        // The sent row starts with the file name followed by a space, and the preview is hidden
        // afterwards.
        assertTrue(rows.get(0), rows.get(0).startsWith(name + " "));
        assertEquals(View.GONE, a.findViewById(R.id.attachment_preview).getVisibility());
    }
}
