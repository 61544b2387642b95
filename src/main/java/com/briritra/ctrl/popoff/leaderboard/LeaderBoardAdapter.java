/*
 * Binds leaderboard entries to RecyclerView rows, and its public bind method can also fill a
 * standalone Holder outside the list. setItems replaces the list and redraws every row.
 * setCurrentUserId only decides which row shows the current-player marker, so it has to be called
 * before rows are bound. Row ids come from the player id's hash, and stable ids are turned on in
 * the constructor.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briritra.ctrl.popoff.R;

import java.util.List;

class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.Holder> {

    private final LayoutInflater inflater;

    private List<LeaderBoardEntry> items;

    private String currentUserId;

    LeaderBoardAdapter(@NonNull Context context) {
        this.inflater = LayoutInflater.from(context);
        // With stable ids, RecyclerView matches rows across notifyDataSetChanged by getItemId
        // instead of treating every row as new.
        setHasStableIds(true);
    }

    public void setItems(@Nullable List<LeaderBoardEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setCurrentUserId(@Nullable String userId) {
        // The id is only stored, so rows that are already bound keep their old marker until they
        // are rebound.
        this.currentUserId = userId;
    }

    @Override
    public LeaderBoardAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.adapter_leader_board_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(LeaderBoardAdapter.Holder holder, int position) {
        onBindViewHolder(holder, items.get(position));
    }

    /**
     * Public so a caller can bind an entry into any Holder, including one the RecyclerView never
     * created.
     */
    public void onBindViewHolder(@NonNull Holder holder, @NonNull LeaderBoardEntry entry) {
        // INVISIBLE rather than GONE keeps the marker's space, so every row lines up.
        // TextUtils.equals treats two nulls as equal, so a null user id matches entries whose
        // player id is null.
        int currentVisibility = TextUtils.equals(currentUserId, entry.getPlayerId()) ? View.VISIBLE : View.INVISIBLE;
        holder.current.setVisibility(currentVisibility);

        String name = entry.getPlayerDisplayName();
        // A null or empty display name shows the anonymous string resource instead.
        if (TextUtils.isEmpty(name)) {
            holder.name.setText(R.string.identity_anonymous);
        } else {
            holder.name.setText(name);
        }

        // Score and rank are Strings, so this uses the CharSequence overload of setText, not the
        // resource-id one.
        holder.score.setText(entry.getScore());
        holder.rank.setText(entry.getRank());
    }

    @Override
    public int getItemCount() {
        // Until setItems gives a non-null list, the list shows no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Two players whose ids have the same hash get the same item id.
        return items.get(position).getPlayerId().hashCode();
    }

    static class Holder extends RecyclerView.ViewHolder {

        final View current;
        final TextView name;
        final TextView score;
        final TextView rank;

        Holder(View itemView) {
            super(itemView);
            this.current = itemView.findViewById(R.id.adapter_leader_board_entry_current);
            this.name = itemView.findViewById(R.id.adapter_leader_board_entry_name);
            this.score = itemView.findViewById(R.id.adapter_leader_board_entry_score);
            this.rank = itemView.findViewById(R.id.adapter_leader_board_entry_rank);
        }
    }

}
