package org.example.chease;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A chat file (extras extra_blob_id, extra_filename) downloaded with ApiClient.download and shown
 * in the app: an image (zoomable) or a PDF's pages with a page indicator; save copies it to the
 * app's Downloads folder.
 */
public class FileViewerActivity extends AppCompatActivity {

    // one thread: a PdfRenderer renders one page at a time
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private String filename;
    private File file;
    private boolean downloaded;
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(this);
        setContentView(R.layout.activity_file_viewer);
        String blobId = getIntent().getStringExtra("extra_blob_id");
        filename = getIntent().getStringExtra("extra_filename");
        if (blobId == null || filename == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.text_viewer_title)).setText(filename);
        findViewById(R.id.button_viewer_back).setOnClickListener(v -> finish());
        findViewById(R.id.button_viewer_save).setOnClickListener(v -> saveToDownloads());

        File dir = new File(getCacheDir(), "viewer");
        dir.mkdirs();
        file = new File(dir, blobId + "-" + new File(filename).getName());
        ApiClient.download(blobId, file, new ApiClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (isFinishing()) return;
                downloaded = true;
                findViewById(R.id.viewer_progress).setVisibility(View.GONE);
                if (BoxThumbs.isPdf(filename)) showPdf();
                else showImage();
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.viewer_progress).setVisibility(View.GONE);
                Toast.makeText(FileViewerActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showImage() {
        Bitmap bmp = BoxThumbs.decode(file, 2048);
        if (bmp == null) {
            Toast.makeText(this, R.string.box_cannot_open, Toast.LENGTH_SHORT).show();
            return;
        }
        ZoomImageView image = findViewById(R.id.viewer_image);
        image.setVisibility(View.VISIBLE);
        image.setImageBitmap(bmp);
    }

    private void showPdf() {
        int count;
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            count = renderer.getPageCount();
        } catch (Exception e) {
            Toast.makeText(this, R.string.box_cannot_open, Toast.LENGTH_SHORT).show();
            return;
        }
        RecyclerView pages = findViewById(R.id.viewer_pdf_pages);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        pages.setLayoutManager(lm);
        pages.setAdapter(new PageAdapter(count));
        pages.setVisibility(View.VISIBLE);
        TextView indicator = findViewById(R.id.text_viewer_page_indicator);
        indicator.setVisibility(View.VISIBLE);
        indicator.setText(1 + " / " + count);
        pages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                int first = Math.max(0, lm.findFirstVisibleItemPosition());
                indicator.setText((first + 1) + " / " + count);
            }
        });
    }

    /** Each page is rendered at the list's width when it is bound. */
    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;

        PageAdapter(int count) {
            this.count = count;
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pdf_page, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView page = holder.itemView.findViewById(R.id.image_pdf_page);
            page.setImageDrawable(null);
            page.setTag(position);
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            PdfRenderer r = renderer;
            executor.execute(() -> {
                Bitmap bmp;
                try (PdfRenderer.Page p = r.openPage(position)) {
                    int h = Math.max(1, (int) (width * (float) p.getHeight() / p.getWidth()));
                    bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
                    bmp.eraseColor(0xFFFFFFFF);
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } catch (Exception e) {
                    return;   // closed meanwhile, or a broken page: it stays blank
                }
                main.post(() -> {
                    if (Integer.valueOf(position).equals(page.getTag())) page.setImageBitmap(bmp);
                });
            });
        }
    }

    private void saveToDownloads() {
        if (downloaded) PatientBoxActivity.saveToDownloads(this, file, filename);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PdfRenderer r = renderer;
        renderer = null;
        // closed on the render thread, after the pages still queued there
        if (r != null) executor.execute(r::close);
    }
}
