/*
 * Binds a Playlist to RecyclerView rows inflated from audio_list_row. Rows are counted and filled
 * from the playlist field, which setPlaylist replaces and then rebinds. Each RowHolder registers
 * itself as the click and context-menu listener of its view. It forwards the row's adapter
 * position to the adapter's two listeners, which are captured at construction.
 */
package com.zendelio.music.smratdev;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track, the current track's title in bold. A click
 * on a row goes to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills, so the activity's onContextItemSelected gets the chosen item.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * This field is read on every count and bind. Replacing it directly, without setPlaylist,
     * leaves the shown rows stale until the next notify.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder never runs against a null playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        holder.description.setText(item == null ? "" : item.description);
        // The bold row is chosen at bind time. When the current index changes, the old and new
        // rows stay as they are until they are rebound, for example by setPlaylist.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * One row; its listeners read the row's position when they fire.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read when the click happens, not at bind time. It gives
            // RecyclerView.NO_POSITION (-1) while the row is being removed or before layout, and
            // the listener receives that value.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Items the listener adds to this menu go to the activity's onContextItemSelected. The
            // index comes from getAdapterPosition, as in onClick.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
