package org.example.chease;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The chat list: a row per conversation with the contact's initials, name and unread count. */
final class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {

    interface OnConversationClickListener {
        void onConversationClick(Conversation conversation);
    }

    interface OnConversationLongClickListener {
        void onConversationLongClick(Conversation conversation, View anchorView);
    }

    private final List<Conversation> items;
    private final OnConversationClickListener listener;
    private final OnConversationLongClickListener longClickListener;
    /** Unread count per sender username (a contact's id). */
    private Map<String, Integer> unread = new HashMap<>();

    ConversationAdapter(List<Conversation> items,
                        OnConversationClickListener listener,
                        OnConversationLongClickListener longClickListener) {
        this.items = new ArrayList<>(items);
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    void updateItems(List<Conversation> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    void setUnread(Map<String, Integer> counts) {
        unread = new HashMap<>(counts);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Conversation conversation = items.get(position);
        Contact contact = conversation.getContact();
        holder.avatar.setText(contact.getInitials());
        holder.name.setText(contact.getDisplayName(holder.itemView.getContext()));
        Integer count = unread.get(contact.getId());
        holder.count.setText(count == null ? "" : String.valueOf(count));
        holder.count.setVisibility(count == null || count == 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> listener.onConversationClick(conversation));
        holder.itemView.setOnLongClickListener(v -> {
            longClickListener.onConversationLongClick(conversation, v);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView avatar;
        final TextView name;
        final TextView count;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.text_avatar);
            name = itemView.findViewById(R.id.text_contact_name);
            count = itemView.findViewById(R.id.text_preview);
        }
    }
}
