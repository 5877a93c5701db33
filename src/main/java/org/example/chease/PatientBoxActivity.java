/*
 * Lists the entries of one patient box (remarks or a file category) fetched through BoxApi, and
 * lets the user add, delete and open them. The patient id and box name arrive as intent extras,
 * and the list is reloaded on every resume. In the remarks box, adding prompts for text; in any
 * other box it opens a multi-file picker whose files are uploaded, with a single reload after the
 * last upload finishes. Tapping a file downloads it through BoxThumbs and shows it by type in a
 * full-screen dialog, hands 3D models to Viewer3dActivity, or copies other files into the app's
 * external Downloads folder. A long press asks for confirmation before erasing.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/** One box: remarks / order / photo / digital / dynamic / invoice — server entries. */
public class PatientBoxActivity extends AppCompatActivity {
    /**
     * Intent extra keys set by callers; the patient id and box are required, and the name is
     * optional.
     */
    public static final String EXTRA_PATIENT_ID = "box_patient_id";
    public static final String EXTRA_PATIENT_NAME = "box_patient_name";
    public static final String EXTRA_BOX = "box_name";

    private String patientId, patientName, box;
    private LinearLayout itemsLayout;
    private TextView emptyView;
    /**
     * Uploads still in flight. The list reloads once when this drops back to zero, not once per
     * file.
     */
    private int uploading = 0;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A null result is ignored, and an empty list uploads nothing.
     */
    private final ActivityResultLauncher<String> picker =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
                if (uris == null) return;
                for (Uri u : uris) upload(u);
            });

    /**
     * Any name not listed, including "remarks", falls back to the remarks title, so every string
     * maps to a valid resource.
     */
    static int titleRes(String box) {
        switch (box) {
            case "order": return R.string.box_order;
            case "photo": return R.string.box_photo;
            case "digital": return R.string.box_digital;
            case "dynamic": return R.string.box_dynamic;
            case "invoice": return R.string.box_invoice;
            default: return R.string.box_remarks;
        }
    }

    /**
     * Uses the same fallback as titleRes: any name not listed gets the remarks hint.
     */
    static int hintRes(String box) {
        switch (box) {
            case "order": return R.string.box_hint_order;
            case "photo": return R.string.box_hint_photo;
            case "digital": return R.string.box_hint_digital;
            case "dynamic": return R.string.box_hint_dynamic;
            case "invoice": return R.string.box_hint_invoice;
            default: return R.string.box_hint_remarks;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(this);
        setContentView(R.layout.activity_patient_box);
        patientId = getIntent().getStringExtra(EXTRA_PATIENT_ID);
        patientName = getIntent().getStringExtra(EXTRA_PATIENT_NAME);
        box = getIntent().getStringExtra(EXTRA_BOX);
        // Without a patient id or box there is nothing to load, so the screen closes; a missing
        // patient name just shows as blank.
        if (patientId == null || box == null) { finish(); return; }

        ((TextView) findViewById(R.id.text_box_page_title)).setText(titleRes(box));
        ((TextView) findViewById(R.id.text_box_page_patient)).setText(patientName == null ? "" : patientName);
        itemsLayout = findViewById(R.id.layout_box_items);
        emptyView = findViewById(R.id.text_box_empty);
        emptyView.setText(hintRes(box));

        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        TextView add = findViewById(R.id.button_box_add);
        // The remarks box adds typed text and every other box adds files. The order box limits the
        // picker to PDF, while the others accept any MIME type.
        add.setText(box.equals("remarks") ? R.string.box_add_remark : R.string.box_add);
        add.setOnClickListener(v -> {
            if (box.equals("remarks")) askRemark();
            else picker.launch(box.equals("order") ? "application/pdf" : "*/*");
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than only in onCreate refreshes the list after returning from a
        // viewer or another screen.
        reload();
    }

    private void reload() {
        BoxApi.list(patientId, box, new AuthApi.Callback<List<BoxApi.Item>>() {
            @Override public void onSuccess(List<BoxApi.Item> items) { show(items); }
            @Override public void onError(int code, String message) {
                PatientDialogs.toastError(PatientBoxActivity.this, code, message);
            }
        });
    }

    private float dp() { return getResources().getDisplayMetrics().density; }

    private void show(List<BoxApi.Item> items) {
        // Every row is rebuilt from scratch on each load; the empty hint is visible only when
        // there are no items.
        itemsLayout.removeAllViews();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        for (BoxApi.Item item : items) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_box_entry, itemsLayout, false);
            ImageView thumb = row.findViewById(R.id.image_entry_thumb);
            TextView name = row.findViewById(R.id.text_entry_name);
            TextView meta = row.findViewById(R.id.text_entry_meta);
            // A null or blank timestamp adds nothing. Otherwise the converted local time is
            // appended after "  ·  " to the creator line.
            String when = item.createdAt != null && !item.createdAt.isEmpty()
                    ? ApiClient.utcToLocalDisplay(item.createdAt) : "";
            meta.setText(getString(R.string.box_by, item.createdBy == null ? "" : item.createdBy)
                    + (when.isEmpty() ? "" : "  ·  " + when));

            if (item.isFile()) {
                name.setText(item.filename);
                thumb.setImageDrawable(null);
                // The item id is stored on the view so each asynchronous thumbnail callback
                // applies its bitmap only if the view's tag still equals that item's id.
                thumb.setTag(item.id);
                // A video first shows a play icon centred on a dark background. When a frame
                // bitmap arrives it switches to center-crop; a null bitmap leaves the icon in
                // place.
                if (BoxThumbs.isVideo(item.filename)) {
                    thumb.setBackgroundColor(0xFF2C2C2A);
                    thumb.setImageResource(android.R.drawable.ic_media_play);
                    thumb.setScaleType(ImageView.ScaleType.CENTER);
                    // The requested size is 240 dp in pixels, for example 720 px at density 3.0.
                    BoxThumbs.load(this, patientId, box, item, (int) (240 * dp()), bmp -> {
                        if (bmp != null && item.id.equals(thumb.getTag())) {
                            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumb.setImageBitmap(bmp);
                        }
                    });
                } else if (BoxThumbs.isImage(item.filename) || BoxThumbs.isPdf(item.filename)
                        || Viewer3dActivity.is3d(item.filename)) {
                    BoxThumbs.load(this, patientId, box, item, (int) (240 * dp()), bmp -> {
                        if (bmp != null && item.id.equals(thumb.getTag())) thumb.setImageBitmap(bmp);
                    });
                } else {
                    thumb.setImageResource(R.drawable.ic_file);
                    thumb.setScaleType(ImageView.ScaleType.CENTER);
                }
            } else {
                // Text entries hide the thumbnail and show their body at 15sp in normal style
                // instead of the file-name styling.
                thumb.setVisibility(View.GONE);
                name.setText(item.body);
                name.setTextSize(15);
                name.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
            row.setOnClickListener(v -> open(item));
            // Returning true consumes the long press so it does not also count as a click.
            row.setOnLongClickListener(v -> { confirmErase(item); return true; });
            itemsLayout.addView(row);
        }
    }

    /**
     * Reads the provider's display name. It falls back to "file" when the cursor is null or empty,
     * the column is missing, or the query throws.
     */
    private String queryFileName(Uri uri) {
        String name = "file";
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        return name;
    }

    private void upload(Uri uri) {
        // Counted before the request starts, so no callback can drop the counter to zero while
        // other uploads from the same pick are still pending.
        uploading++;
        Toast.makeText(this, R.string.attach_file, Toast.LENGTH_SHORT).show();
        BoxApi.addFile(patientId, box, getContentResolver(), uri, queryFileName(uri),
                new AuthApi.Callback<Void>() {
                    // Success and failure both decrement the counter, and only the last pending
                    // upload triggers the reload. For example, with three files the reload happens
                    // after the third callback, whichever way each one ended.
                    @Override public void onSuccess(Void v) { if (--uploading == 0) reload(); }
                    @Override public void onError(int code, String message) {
                        uploading--;
                        PatientDialogs.toastError(PatientBoxActivity.this, code, message);
                        if (uploading == 0) reload();
                    }
                });
    }

    private void askRemark() {
        EditText input = new EditText(PatientDialogs.themed(this));
        input.setHint(R.string.box_remark_prompt);
        input.setTextColor(0xFF2C2C2A);
        input.setHintTextColor(0xFFA3ACB5);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The frame adds 20 dp side padding and 8 dp top padding around the input inside the
        // dialog.
        FrameLayout wrap = new FrameLayout(this);
        int p = (int) (20 * dp());
        wrap.setPadding(p, (int) (8 * dp()), p, 0);
        wrap.addView(input);

        new AlertDialog.Builder(PatientDialogs.themed(this))
                .setTitle(R.string.box_add_remark)
                .setView(wrap)
                .setPositiveButton(R.string.box_add_remark, (d, w) -> {
                    // The text is trimmed, and blank input closes the dialog without sending a
                    // request.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) return;
                    BoxApi.addText(patientId, box, text, new AuthApi.Callback<Void>() {
                        @Override public void onSuccess(Void v) { reload(); }
                        @Override public void onError(int code, String message) {
                            PatientDialogs.toastError(PatientBoxActivity.this, code, message);
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The erase request is sent only after confirmation; success reloads the list and an error
     * only shows a toast.
     */
    private void confirmErase(BoxApi.Item item) {
        new AlertDialog.Builder(PatientDialogs.themed(this))
                .setTitle(R.string.box_erase)
                .setMessage(R.string.box_erase_confirm)
                .setPositiveButton(R.string.box_erase, (d, w) ->
                        BoxApi.erase(patientId, box, item.id, new AuthApi.Callback<Void>() {
                            @Override public void onSuccess(Void v) { reload(); }
                            @Override public void onError(int code, String message) {
                                PatientDialogs.toastError(PatientBoxActivity.this, code, message);
                            }
                        }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---- file viewer ------------------------------------------------------

    private void open(BoxApi.Item item) {
        // Text entries have no file to open.
        if (!item.isFile()) return;
        Toast.makeText(this, R.string.attach_file, Toast.LENGTH_SHORT).show();
        BoxThumbs.localFile(this, patientId, box, item, new AuthApi.Callback<File>() {
            @Override public void onSuccess(File f) {
                // The download may finish after the activity has started closing, in which case
                // nothing is shown.
                if (isFinishing()) return;
                // Types are checked in this order: image, PDF, video, 3D. Any other file is copied
                // to Downloads.
                if (BoxThumbs.isImage(item.filename)) showImage(f);
                else if (BoxThumbs.isPdf(item.filename)) showPdf(f);
                else if (BoxThumbs.isVideo(item.filename)) showVideo(f);
                else if (Viewer3dActivity.is3d(item.filename)) {
                    Intent i = new Intent(PatientBoxActivity.this, Viewer3dActivity.class);
                    i.putExtra("path", f.getAbsolutePath());
                    i.putExtra("name", item.filename);
                    startActivity(i);
                } else {
                    saveToDownloads(PatientBoxActivity.this, f, item.filename);
                }
            }
            @Override public void onError(int code, String message) {
                PatientDialogs.toastError(PatientBoxActivity.this, code, message);
            }
        });
    }

    /**
     * Puts the content on a black full-screen dialog with a close button at the top end, 24 dp
     * down. The caller must call show itself.
     */
    private Dialog fullScreen(View content) {
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(22);
        close.setPadding((int) (16 * dp()), (int) (12 * dp()), (int) (16 * dp()), (int) (12 * dp()));
        close.setBackgroundColor(0x66000000);
        close.setOnClickListener(v -> d.dismiss());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.TOP;
        lp.topMargin = (int) (24 * dp());
        root.addView(close, lp);
        d.setContentView(root);
        return d;
    }

    private void showImage(File file) {
        // A null bitmap means the file could not be decoded, so a toast is shown instead of an
        // empty viewer.
        Bitmap bmp = BoxThumbs.decode(file, 2048);
        if (bmp == null) {
            Toast.makeText(this, R.string.box_cannot_open, Toast.LENGTH_SHORT).show();
            return;
        }
        ZoomImageView zoom = new ZoomImageView(this);
        zoom.setImageBitmap(bmp);
        fullScreen(zoom).show();
    }

    private void showPdf(File file) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF444444);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        // The dialog is shown before rendering starts, so pages appear one by one as the
        // background thread finishes each.
        Dialog d = fullScreen(scroll);
        d.show();

        int width = getResources().getDisplayMetrics().widthPixels;
        new Thread(() -> {
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(pfd)) {
                // Each page is a screen-width ARGB_8888 bitmap at 4 bytes per pixel, so capping at
                // 40 pages bounds memory use; later pages are not shown.
                int count = Math.min(renderer.getPageCount(), 40);
                for (int i = 0; i < count; i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // Keeps the page's aspect ratio at screen width: a 612×792 page on a 1080
                        // px screen gives 1080·792/612 ≈ 1397 px, and the result is never below 1
                        // px.
                        int h = Math.max(1, (int) (width * (float) page.getHeight() / page.getWidth()));
                        Bitmap bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
                        // Filled white first so page areas with no content appear white rather
                        // than transparent on the grey background.
                        bmp.eraseColor(0xFFFFFFFF);
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        // Views may only be added on the UI thread; each page is appended in order
                        // as it finishes.
                        runOnUiThread(() -> {
                            ImageView iv = new ImageView(this);
                            iv.setImageBitmap(bmp);
                            iv.setAdjustViewBounds(true);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.bottomMargin = (int) (6 * dp());
                            pages.addView(iv, lp);
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure opening or rendering shows one toast, and pages already added stay
                // visible.
                runOnUiThread(() -> Toast.makeText(this, R.string.box_cannot_open, Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void showVideo(File file) {
        VideoView video = new VideoView(this);
        FrameLayout holder = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        holder.addView(video, lp);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        video.setVideoURI(Uri.fromFile(file));
        // Playback starts as soon as the video is prepared. The error listener returns true to
        // mark errors as handled after its toast.
        video.setOnPreparedListener(mp -> video.start());
        video.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, R.string.box_cannot_open, Toast.LENGTH_SHORT).show();
            return true;
        });
        Dialog d = fullScreen(holder);
        // Stopping playback on dismiss releases the player when the dialog closes.
        d.setOnDismissListener(x -> video.stopPlayback());
        d.show();
    }

    // ---- other files: save to the app's external Downloads folder ---------

    static void saveToDownloads(Context context, File file, String filename) {
        // Null when shared storage is not available, in which case nothing is copied.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            Toast.makeText(context, R.string.box_cannot_open, Toast.LENGTH_SHORT).show();
            return;
        }
        // Keep only the last path segment so the file stays inside the folder
        File dest = new File(dir, new File(filename).getName());
        try (FileInputStream in = new FileInputStream(file);
             FileOutputStream out = new FileOutputStream(dest)) {
            // Copies in 16 KiB chunks until read returns -1 at end of file; the loop also stops if
            // a read returns 0.
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The toast shows the full destination path, and an existing file with the same name
            // is overwritten.
            Toast.makeText(context, "Saved: " + dest.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.box_cannot_open, Toast.LENGTH_SHORT).show();
        }
    }
}
