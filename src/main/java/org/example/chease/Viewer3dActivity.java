/*
 * Shows a 3D file rendered to a bitmap. onCreate builds a black full-screen ZoomImageView with a
 * translucent title bar on top, then renders the file from the "path" extra with Thumb3d on a
 * shared background thread. It posts the result back to the main thread, where it becomes the
 * image, or a cannot-open toast when the result is null. is3d lets other code test a filename
 * before opening this screen.
 */
package org.example.chease;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A 3D file (extras "path" and "name") drawn by Thumb3d at screen size, zoomable, under its name.
 */
public class Viewer3dActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares one worker, and renders from several viewers run one after
     * another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** The extensions Thumb3d draws. */
    static boolean is3d(String filename) {
        if (filename == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device language, so "Scan.STL" matches
        // in any locale.
        String n = filename.toLowerCase(Locale.ROOT);
        return n.endsWith(".stl") || n.endsWith(".ply") || n.endsWith(".hdpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before any view is built, so resource strings such as the toast
        // follow the app's chosen language.
        LocaleHelper.applyLocale(this);
        String path = getIntent().getStringExtra("path");
        String name = getIntent().getStringExtra("name");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        ZoomImageView image = new ZoomImageView(this);
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView title = new TextView(this);
        title.setText(name);
        title.setTextColor(0xFFFFFFFF);
        title.setBackgroundColor(0x66000000);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        // The layout is already set, so without a path the activity simply finishes.
        if (path == null) {
            finish();
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The render is square and sized to the shorter side: a 1080 by 2340 screen gives 1080.
        // The lower bound of 1 keeps the size positive even if the metrics report 0.
        int side = Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
        executor.execute(() -> {
            Bitmap bmp = Thumb3d.render(new File(path), side);
            main.post(() -> {
                // Skips the result if the viewer was closed while rendering.
                if (isFinishing()) return;
                if (bmp == null) {
                    Toast.makeText(this, R.string.box_cannot_open, Toast.LENGTH_SHORT).show();
                } else {
                    image.setImageBitmap(bmp);
                }
            });
        });
    }
}
