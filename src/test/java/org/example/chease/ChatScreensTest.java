package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ChatThreadActivity and FileViewerActivity, opened by intent as the manifest allows. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * A JUnit rule, so the backend, accounts and contacts are set up again before each test and
     * the backend is stopped after it.
     */
    @Rule
    public final Colleagues c = new Colleagues();

    @Test
    public void chatThreadSendsAndListsAText() {
        Intent i = new Intent(c.app, ChatThreadActivity.class).putExtra("extra_contact_id", "bob");
        ChatThreadActivity a = Robolectric.buildActivity(ChatThreadActivity.class, i).setup().get();
        // The header name comes from bob's contact entry, "Bob Cohen", not from the id in the
        // extra.
        assertEquals("Bob Cohen", ((TextView) a.findViewById(R.id.text_contact_name)).getText().toString());
        ((EditText) a.findViewById(R.id.edit_note)).setText("See you at 9");
        a.findViewById(R.id.button_send).performClick();
        RecyclerView list = a.findViewById(R.id.recycler_messages);
        // Sending finishes asynchronously, so the test waits until the adapter holds the one
        // message before reading rows.
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        // startsWith, because the row also shows other texts after the message.
        assertTrue(Colleagues.rows(list).get(0).startsWith("See you at 9"));
    }

    @Test
    public void fileViewerShowsAPng() throws Exception {
        AtomicReference<String> blob = new AtomicReference<>();
        // The upload goes from alice to bob; its callback gives the blob id that the viewer later
        // fetches.
        ApiClient.upload("alice", "bob", c.app.getContentResolver(), c.file("scan.png", Colleagues.png(40, 30)),
                "scan.png", new ApiClient.Callback<String>() {
                    @Override public void onSuccess(String id) { blob.set(id); }
                    @Override public void onError(String message) { throw new AssertionError(message); }
                });
        Wait.until(() -> blob.get() != null);
        Intent i = new Intent(c.app, FileViewerActivity.class)
                .putExtra("extra_blob_id", blob.get()).putExtra("extra_filename", "scan.png");
        FileViewerActivity a = Robolectric.buildActivity(FileViewerActivity.class, i).setup().get();
        assertEquals("scan.png", ((TextView) a.findViewById(R.id.text_viewer_title)).getText().toString());
        ZoomImageView image = a.findViewById(R.id.viewer_image);
        Wait.until(() -> image.getVisibility() == View.VISIBLE);
        // An intrinsic width of 40, the width of the generated 40 by 30 PNG, shows the real
        // decoded file is displayed.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, a.findViewById(R.id.viewer_progress).getVisibility());
    }
}
