package org.example.chease;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Chat bubbles: my messages on the sent layout, the others' on the received one. A bubble shows
 * the text, or a file chip (type icon and name) that calls the click listener; then its time and,
 * on my own messages, the read mark.
 */
final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {

    interface OnFileClickListener {
        void onFileClick(Message message);
    }

    private static final int SENT = 0, RECEIVED = 1;

    private final List<Message> messages;
    private final OnFileClickListener fileClick;
    private final int sentLayout, receivedLayout;

    MessageAdapter(List<Message> messages, OnFileClickListener fileClick) {
        this(messages, fileClick, R.layout.item_message_sent, R.layout.item_message_received);
    }

    /** With other bubble layouts, e.g. the narrow pair for the chat column. */
    MessageAdapter(List<Message> messages, OnFileClickListener fileClick, int sentLayout,
                   int receivedLayout) {
        this.messages = messages;
        this.fileClick = fileClick;
        this.sentLayout = sentLayout;
        this.receivedLayout = receivedLayout;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).isMine() ? SENT : RECEIVED;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(viewType == SENT ? sentLayout : receivedLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Message m = messages.get(position);
        if (m.isFile()) {
            h.body.setVisibility(View.GONE);
            h.chip.setVisibility(View.VISIBLE);
            h.icon.setImageResource(m.getFileType() == Message.FileType.IMAGE
                    ? R.drawable.ic_image : R.drawable.ic_file);
            h.fileName.setText(m.getText());
            h.chip.setOnClickListener(v -> fileClick.onFileClick(m));
        } else {
            h.chip.setVisibility(View.GONE);
            h.chip.setOnClickListener(null);
            h.body.setVisibility(View.VISIBLE);
            h.body.setText(m.getText());
        }
        h.time.setText(m.getTimestamp());
        if (h.check != null) {
            // One tick when sent, two in the accent colour once the other side has read it.
            h.check.setText(m.isRead() ? "✓✓" : "✓");
            h.check.setTextColor(h.check.getResources().getColor(
                    m.isRead() ? R.color.accent : R.color.text_muted, null));
        }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView body, fileName, time, check;
        final View chip;
        final ImageView icon;

        Holder(View v) {
            super(v);
            body = v.findViewById(R.id.text_note_body);
            chip = v.findViewById(R.id.file_chip);
            icon = v.findViewById(R.id.icon_file_type);
            fileName = v.findViewById(R.id.text_file_name);
            time = v.findViewById(R.id.text_timestamp);
            check = v.findViewById(R.id.text_checkmark);   // only the sent layouts have one
        }
    }
}
