/*
 * Shows the current user's activity feed as a list filled by ActivityQueryAdapter. The fragment
 * hides the list while a query is loading and shows it again only when the load succeeds. A reload
 * happens on resume only when the shared isDirty flag is set. Tapping an event, like or comment
 * row puts that row's event and toUser into EventDetailsFragment's static fields and then starts
 * EventDetailsActivity, which reads them.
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

import java.util.List;

public class ActivityFragment extends ListFragment
{
    private ActivityQueryAdapter adapter;

    /**
     * Static, so it is shared by every instance. Code elsewhere sets it to true to force a query
     * on the next onResume, and onResume clears it after starting the load.
     */
    public static Boolean isDirty = false;
    /**
     * Kept as a field so that onDestroyView can unregister the same listener instance it added.
     */
    private ParseQueryAdapter.OnQueryLoadListener<ParseObject> listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // set the background for this screen
        rootView.setBackgroundResource(R.drawable.uiviewbackground);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        adapter = new ActivityQueryAdapter(getActivity());
        // On an error, onLoaded leaves the list hidden, so a failed load keeps showing the loading
        // state instead of the empty text.
        listener = new ParseQueryAdapter.OnQueryLoadListener<ParseObject>()
        {
            @Override
            public void onLoading()
            {
                setListShown(false);
            }
            @Override
            public void onLoaded(List<ParseObject> objects, Exception e)
            {
                if (e == null)
                {
                    setListShown(true);
                }
            }
        };

        adapter.addOnQueryLoadListener(listener);
        setListAdapter(adapter);
        setEmptyText(getResources().getString(R.string.no_activity));
        setHasOptionsMenu(true);
        // Hidden until the adapter's first load reports success through the listener.
        setListShown(false);

        // A transparent selector means tapped rows get no highlight.
        getListView().setSelector(android.R.color.transparent);

        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.kColorDisabled)));
        getListView().setDividerHeight(1);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaching the adapter and removing the listener stops load callbacks from calling
        // setListShown after this fragment's view is gone.
        setListAdapter(null);

        if (adapter != null && listener != null) {
            adapter.removeOnQueryLoadListener(listener);
        }
        listener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // don't reload the data every time
        if (isDirty) {
            adapter.loadObjects();
            isDirty = false;
        }
        // When isDirty is false, the rows already loaded are only redrawn and no new query is
        // sent.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        try
        {
            // get the event and display info
            ParseObject activity = adapter.getItem(position);

            String type = activity.getString("type");

            // Rows of any other type do nothing when tapped.
            if (type.equals("event") || type.equals("like") || type.equals("comment"))
            {
                ParseObject matchEvent = activity.getParseObject("event");
                ParseUser eventUser = activity.getParseUser("toUser");

                // These static fields must be set before startActivity, because the details screen
                // reads them when it starts.
                EventDetailsFragment.selectedEvent = matchEvent;
                EventDetailsFragment.selectedToUser = eventUser;

                Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                getActivity().startActivity(intent);
            }
        }
        catch (Exception exeption) {}
    }
}
