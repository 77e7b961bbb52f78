package com.obtato.brnbs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist. A click on a row selects its track; a long press opens the
 * row's context menu, which the menu listener fills. The current row shows the player state.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            stateView = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    /**
     * The playlist may be null; the list is then empty.
     */
    public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is not one of its tracks.
     */
    public AudioItem getItem(int position) {
        if (playlist == null) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.populateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (holder.titleView != null) {
            // An untitled track shows its url.
            holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        }
        if (holder.descriptionView != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.descriptionView.setText(hasDescription ? item.description : "");
            holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        if (holder.stateView != null) {
            // The playlist carries the player state, so the current row follows playback.
            boolean current = playlist.getCurrentIndex() == position;
            holder.stateView.setText(current ? playlist.playerState.name() : "");
        }
    }
}
