/*
 * Shows the leaderboard screen: a scrolling list of every stored entry plus a pinned row for the
 * current player. The pinned row is first filled from locally stored state. Whenever the observed
 * table holds the player's own entry, that entry replaces it, and otherwise the local figures are
 * used. The list follows Room LiveData, and onStart queues a game-report sync through the Playfab
 * client each time the screen starts.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briritra.ctrl.popoff.App;
import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.playfab.Playfab;
import com.briritra.ctrl.popoff.playfab.PlayfabSyncGameReports;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;

import ix.Ix;

import java.util.Collections;

public class LeaderBoardFragment extends BaseFragment {

    /**
     * The RecyclerView does not own this pinned row; the adapter's public bind method fills it.
     */
    private LeaderBoardAdapter.Holder currentUserHolder;

    public LeaderBoardFragment() {
    }

    public static LeaderBoardFragment newInstance() {
        Bundle args = new Bundle();

        LeaderBoardFragment fragment = new LeaderBoardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.app_bar_home).setOnClickListener((v) -> getActivity().onBackPressed());

        Context context = getContext();

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that content changes do not resize it, which avoids extra layout
        // passes.
        recyclerView.setHasFixedSize(true);

        // Used both to mark the player's row in the list and to pick the player's entry out of it.
        final String fabId = Playfab.instance(context).userId();

        final LeaderBoardAdapter adapter = new LeaderBoardAdapter(context);
        // Set before any binding so that the first rows and the pinned row already use it.
        adapter.setCurrentUserId(fabId);
        recyclerView.setAdapter(adapter);
        currentUserHolder = new LeaderBoardAdapter.Holder(view.findViewById(R.id.adapter_leader_board_current_user));
        // Bound right away so the pinned row has content before the first query result arrives.
        adapter.onBindViewHolder(currentUserHolder, createCurrentUserLocalItem(fabId));

        ((App) getContext().getApplicationContext()).database().create().getAll().observe(this, list -> {
            // A null list skips the pinned-row update, but setItems below still runs and leaves
            // the list empty.
            if (list != null) {
                // Takes the first entry with the player's id; first(null) gives null when no entry
                // matches.
                LeaderBoardEntry current = Ix.from(list)
                        .filter((entry) -> TextUtils.equals(fabId, entry.getPlayerId()))
                        .take(1)
                        .first(null);
                if (current != null) {
                    adapter.onBindViewHolder(currentUserHolder, current);
                } else {
                    // If the player is not in the stored list, the pinned row shows the local
                    // figures again.
                    adapter.onBindViewHolder(currentUserHolder, createCurrentUserLocalItem(fabId));
                }
            }
            adapter.setItems(list);
        });
    }

    private LeaderBoardEntry createCurrentUserLocalItem(String fabId) {
        State state = StateFactory.create(getContext());
        LeaderBoardEntry item = new LeaderBoardEntry();
        // Rank and score are numbers in local state and are turned into Strings to fit the entry's
        // text fields.
        item.setRank(String.valueOf(state.leaderBoardPosition()));
        item.setPlayerDisplayName(state.name());
        item.setScore(String.valueOf(state.totalScore()));
        item.setPlayerId(fabId);
        return item;
    }

    @Override
    public void onStart() {
        // Runs on every start, so each return to this screen queues another sync request.
        super.onStart();

        PlayfabSyncGameReports gameReports = new PlayfabSyncGameReports(null);
        Playfab.instance(getContext())
                .enqueue(Collections.singletonList(gameReports), Playfab.NO_OP);
    }

}
