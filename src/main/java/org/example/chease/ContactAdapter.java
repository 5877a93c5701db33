/*
 * RecyclerView adapter that shows contacts as avatar initials and display name, holding its own
 * copy of the list it was given. Tap and long-press callbacks receive the contact bound to the
 * row, and updateItems swaps the whole list and redraws every row.
 */
package org.example.chease;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the contacts list.
 * Tapping a row calls the click listener; long-pressing calls the long-click listener.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

    /** Listener for tapping a contact row. */
    public interface OnContactClickListener {
        void onContactClick(Contact contact);
    }

    /** Listener for long-pressing a contact row. */
    public interface OnContactLongClickListener {
        void onContactLongClick(Contact contact, View anchorView);
    }

    private final List<Contact> items;
    private final OnContactClickListener listener;
    private final OnContactLongClickListener longClickListener;

    public ContactAdapter(List<Contact> items,
                          OnContactClickListener listener,
                          OnContactLongClickListener longClickListener) {
        // Copied, so updateItems clears only the adapter's list and never the caller's.
        this.items = new ArrayList<>(items);
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    /** Replaces the whole list and refreshes the view. */
    public void updateItems(List<Contact> newItems) {
        // Clearing then adding keeps the same list object; an empty newItems leaves no rows.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Contact contact = items.get(position);
        holder.avatar.setText(contact.getInitials());
        holder.name.setText(contact.getDisplayName(holder.itemView.getContext()));
        // Listeners are reassigned on every bind, so a recycled row reports the contact now at its
        // position. The tap listener must be non-null; the long-press one may be null.
        holder.itemView.setOnClickListener(v -> listener.onContactClick(contact));
        holder.itemView.setOnLongClickListener(v -> {
            // Without a long-click listener the press is reported as not handled (false), so the
            // platform treats it as an ordinary long press.
            if (longClickListener != null) {
                longClickListener.onContactLongClick(contact, v);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView avatar;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.text_avatar);
            name = itemView.findViewById(R.id.text_name);
        }
    }
}
