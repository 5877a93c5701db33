package org.example.chease;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files of the patient boxes: the local copy (downloaded once into the cache) and thumbnails of
 * images, the first PDF page, a video frame and 3D files (Thumb3d), made off the main thread.
 */
final class BoxThumbs {

    interface BitmapCallback {
        /** On the main thread; null when no thumbnail could be made. */
        void onBitmap(Bitmap bitmap);
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** Downloads under way (main thread only): file path -> the callers waiting for it. */
    private static final Map<String, List<AuthApi.Callback<File>>> downloading = new HashMap<>();

    private BoxThumbs() {
    }

    static boolean isImage(String filename) {
        return FileTypeUtil.isImageFilename(filename);
    }

    static boolean isPdf(String filename) {
        return FileTypeUtil.extension(filename).equals("pdf");
    }

    static boolean isVideo(String filename) {
        switch (FileTypeUtil.extension(filename)) {
            case "mp4": case "mov": case "m4v": case "3gp": case "webm": case "mkv": case "avi":
                return true;
            default:
                return false;
        }
    }

    /** The item's file, from the cache when it was downloaded before, else downloaded now. */
    static void localFile(Context context, String patientId, String box, BoxApi.Item item,
                          AuthApi.Callback<File> cb) {
        File dir = new File(context.getCacheDir(), "boxes");
        dir.mkdirs();
        // The id keeps two entries of the same name apart; the name keeps the extension that
        // the viewers and Thumb3d go by.
        File file = new File(dir, item.id + "-" + new File(item.filename).getName());
        if (file.length() > 0) {
            main.post(() -> cb.onSuccess(file));
            return;
        }
        // A thumbnail and an open may ask at once: one download, every caller told.
        List<AuthApi.Callback<File>> waiting = downloading.get(file.getPath());
        if (waiting != null) {
            waiting.add(cb);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(cb);
        downloading.put(file.getPath(), waiting);
        BoxApi.download(patientId, box, item.id, file, new AuthApi.Callback<File>() {
            @Override
            public void onSuccess(File result) {
                for (AuthApi.Callback<File> c : downloading.remove(file.getPath())) c.onSuccess(result);
            }

            @Override
            public void onError(int code, String detail) {
                for (AuthApi.Callback<File> c : downloading.remove(file.getPath())) c.onError(code, detail);
            }
        });
    }

    /** A thumbnail about size pixels across, handed to cb on the main thread (null on failure). */
    static void load(Context context, String patientId, String box, BoxApi.Item item, int size,
                     BitmapCallback cb) {
        localFile(context, patientId, box, item, new AuthApi.Callback<File>() {
            @Override
            public void onSuccess(File file) {
                executor.execute(() -> {
                    Bitmap bmp = thumbnail(file, item.filename, size);
                    main.post(() -> cb.onBitmap(bmp));
                });
            }

            @Override
            public void onError(int code, String detail) {
                cb.onBitmap(null);
            }
        });
    }

    private static Bitmap thumbnail(File file, String filename, int size) {
        try {
            if (isImage(filename)) return decode(file, size);
            if (isPdf(filename)) return firstPdfPage(file, size);
            if (isVideo(filename)) return videoFrame(file, size);
            if (Viewer3dActivity.is3d(filename)) return Thumb3d.render(file, size);
        } catch (Throwable ignored) {
            // a file the platform cannot read gets no thumbnail
        }
        return null;
    }

    private static Bitmap firstPdfPage(File file, int size) throws Exception {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd);
             PdfRenderer.Page page = renderer.openPage(0)) {
            int h = Math.max(1, (int) (size * (float) page.getHeight() / page.getWidth()));
            Bitmap bmp = Bitmap.createBitmap(size, h, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFFFFFFFF);
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bmp;
        }
    }

    private static Bitmap videoFrame(File file, int size) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) return null;
            float k = (float) size / Math.max(frame.getWidth(), frame.getHeight());
            return k >= 1 ? frame : Bitmap.createScaledBitmap(frame,
                    Math.max(1, (int) (frame.getWidth() * k)), Math.max(1, (int) (frame.getHeight() * k)), true);
        } finally {
            retriever.release();
        }
    }

    /** The image down-sampled by powers of two until no side exceeds maxSide; null if unreadable. */
    static Bitmap decode(File file, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (bounds.outWidth / opts.inSampleSize > maxSide
                || bounds.outHeight / opts.inSampleSize > maxSide) {
            opts.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }
}
