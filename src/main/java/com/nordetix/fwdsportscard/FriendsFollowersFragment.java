/*
 * Shows the follow rows that point at one user, each naming a follower in fromUser, sorted by that
 * follower's displayName. The user is the signed-in one when selectedUserId is null; otherwise it
 * is fetched by objectId in the background. postCreate runs only once selectedUser is known,
 * because the adapter is built from it. The load listener hides the list while loading, then sorts
 * the rows, stores them in the adapter's sortedObjects and shows the list. Tapping a row opens
 * FriendsCardActivity for that follower.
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

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsFollowersFragment extends ListFragment
{
    private FollowersQueryAdapter adapter;
    private ParseUser selectedUser = null;
    /**
     * Must be set by the caller before onActivityCreated runs; null means the signed-in user's
     * followers are shown.
     */
    public String selectedUserId = null;

    /**
     * Kept in a field so onDestroyView can remove the same listener instance that postCreate
     * added.
     */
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

        // The list stays hidden while the user lookup and the first query run, so the fragment
        // shows its progress state instead of an empty list.
        setListShown(false);

        if (selectedUserId == null) {
            selectedUser = ParseUser.getCurrentUser();
            postCreate();
        } else {

            // The callback takes the first match; when the lookup fails or finds nothing,
            // objects.get(0) throws, the exception is caught, postCreate is skipped and the list
            // stays hidden.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", selectedUserId);
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    try {
                        selectedUser = objects.get(0);
                        postCreate();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    private void postCreate()
    {
        // Needs selectedUser to be set already, which is why both branches of onActivityCreated
        // call postCreate only after assigning it.
        adapter = new FollowersQueryAdapter(getActivity(), selectedUser);

        listener = new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            public void onLoading() {
                setListShown(false);
            }

            public void onLoaded(List<ParseObject> objects, Exception e) {
                // On an error the list stays hidden. On success the rows are sorted
                // case-insensitively by the follower's displayName, rows without one last.
                if (e == null) {

                    // The loaded list is sorted in place and then handed to the adapter as
                    // sortedObjects.
                    Collections.sort(objects, new Comparator<ParseObject>() {
                        @Override
                        public int compare(ParseObject lhs, ParseObject rhs) {
                            ParseUser lUser = lhs.getParseUser("fromUser");
                            ParseUser rUser = rhs.getParseUser("fromUser");
                            // Rows without a follower or a displayName sort last, as in the
                            // following list.
                            return FriendsFollowingFragment.compareByDisplayName(lUser, rUser);
                        }

                    });

                    adapter.sortedObjects = objects;
                    // Tells the list to redraw with the newly sorted rows.
                    adapter.notifyDataSetChanged();

                    setListShown(true);
                }
            }
        };
        // Without this listener the rows are never sorted and the list is never shown again after
        // loading.
        adapter.addOnQueryLoadListener(listener);
        setListAdapter(adapter);
        // ListFragment shows this text when the adapter reports no rows.
        setEmptyText(getResources().getString(R.string.no_followers));

        setHasOptionsMenu(true);

        // Hidden again after the adapter is attached, so only onLoaded reveals the list.
        setListShown(false);

        getListView().setSelector(android.R.color.transparent);
        // Rows are separated by one-pixel dividers in the disabled color, with no highlight on
        // touch.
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
        // In a follow row, fromUser is the follower, so that user's id is passed on. A row
        // without one opens no card.
        ParseUser user = object == null ? null : object.getParseUser("fromUser");
        if (user != null) {
            Intent intent = new Intent(getActivity(), FriendsCardActivity.class);
            intent.putExtra("selectedUserId", user.getObjectId());
            getActivity().startActivity(intent);
        }
    }
}
