/*
 * Shows the tracks of a Playlist in a RecyclerView, one TextView row per track, with the
 * playlist's current track in bold. The row count and the row text are read from the playlist each
 * time a row is bound. setPlaylist swaps the list and redraws every row. Taps and long presses go
 * out as adapter positions to the two listeners given at construction, which decide what happens.
 */
package seven.palestine.music.sh;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title, the current track in bold. A tap plays it, a long press opens its
 * context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnItemClickListener {
        void onTrackClicked(int index);
    }

    public interface OnCreateItemContextMenuListener {
        void onContextMenuCreated(ContextMenu menu, int contextMenuIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnCreateItemContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list instead of failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the row layout must be a TextView, because it is cast and used directly as
        // the title.
        return new TrackViewHolder((TextView) inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // Both styles are set explicitly, because a recycled holder keeps the typeface of the row
        // it showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, which can be
            // RecyclerView.NO_POSITION while the list is being updated.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onContextMenuCreated(menu, getAdapterPosition());
        }
    }
}
