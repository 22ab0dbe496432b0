/*
 * Builds a leaderboard of the signed-in user and the users they follow, ranked by averageScore
 * from highest to lowest. The adapter's query loads the signed-in user's follow rows, and the load
 * listener turns them into a new list of ParseUser objects in the adapter's sortedObjects.
 * Followed users are kept only when their score is above zero, while the signed-in user is always
 * added when one is signed in. The list is hidden during a load and shown once sorting is done,
 * and tapping a row opens that user's card.
 */
package com.nordetix.fwdsportscard;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsLeaderboardFragment extends ListFragment
{
    private static final String TAG = FriendsLeaderboardFragment.class.getSimpleName();

    private LeaderboardQueryAdapter adapter;
    private ParseQueryAdapter.OnQueryLoadListener<ParseObject> listener = null;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setBackgroundResource(R.drawable.uiviewbackground);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        adapter = new LeaderboardQueryAdapter(getActivity());
        // With pagination off, all rows arrive in a single load, so one onLoaded call sees the
        // whole set to rank.
        adapter.setPaginationEnabled(false);

        listener = new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            public void onLoading() {
                setListShown(false);
            }

            public void onLoaded(List<ParseObject> objects, Exception e) {
                if (e == null) {

                    // Rebuilt from scratch on every load, so users from an earlier load never
                    // linger.
                    adapter.sortedObjects = new ArrayList<ParseObject>();
                    if (objects.size() > 0) {

                        for (ParseObject object : objects) {

                            ParseUser user = object.getParseUser("toUser");

                            if (user != null) {
                                int averageScore = user.getInt("averageScore");
                                // Followed users whose averageScore reads 0 or less are left off
                                // the board.
                                if (averageScore > 0) {
                                    adapter.sortedObjects.add(user);
                                }
                            }
                        }
                    }

                    if (ParseUser.getCurrentUser() != null) {
                        // Added whatever its score, so the signed-in user always appears on the
                        // board.
                        adapter.sortedObjects.add(ParseUser.getCurrentUser());
                    }

                    // Higher scores come first. Example: 80 against 65 gives -1, so 80 ranks above
                    // 65. Ties give 0, and because Collections.sort keeps the order of equal
                    // elements, the signed-in user, added last, comes after followed users with
                    // the same score.
                    Collections.sort(adapter.sortedObjects, new Comparator<ParseObject>() {
                        @Override
                        public int compare(ParseObject fst, ParseObject snd) {
                            int fstAverage = fst.getInt("averageScore");
                            int sndAverage = snd.getInt("averageScore");


                            int result = 0;
                            if (fstAverage < sndAverage) {
                                result = 1;
                            } else if (fstAverage > sndAverage) {
                                result = -1;
                            } else {
                                result = 0;
                            }
                            return result;
                        }

                    });

                    adapter.notifyDataSetChanged();

                    // On an error the list stays hidden and sortedObjects is left as it was.
                    setListShown(true);
                }
            }
        };
        adapter.addOnQueryLoadListener(listener);
        setListAdapter(adapter);
        setEmptyText(getResources().getString(R.string.no_leaderboard));

        setHasOptionsMenu(true);

        setListShown(false);

        getListView().setSelector(android.R.color.transparent);
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.kColorDisabled)));
        getListView().setDividerHeight(1);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        setListAdapter(null);

        // Remove the listener we added
        if (adapter != null && listener != null) {
            // Once removed, a load that finishes after the view is gone no longer calls back into
            // this fragment.
            adapter.removeOnQueryLoadListener(listener);
        }

        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No item ids are handled here, so every selection goes on to the superclass.
        switch (item.getItemId()) {
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        ParseObject object = adapter.getItem(position);
        if (object != null) {

            // The cast holds because onLoaded puts only ParseUser objects into sortedObjects.
            ParseUser user = (ParseUser)object;
            Intent intent = new Intent(getActivity(), FriendsCardActivity.class);
            intent.putExtra("selectedUserId", user.getObjectId());
            getActivity().startActivity(intent);
        }
    }
}
