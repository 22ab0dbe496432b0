/*
 * Shows the users who liked the event held in EventDetailsFragment.selectedEvent. The query
 * fetches up to 1000 like rows for that event, newest first, with the liking user included. Rows
 * come from sortedObjects, which is set outside this adapter; until it is set the list is empty.
 * Each row shows the liker's name and avatar, with the follow button hidden.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class LikesQueryAdapter extends ParseQueryAdapter<ParseObject> {

    /**
     * Null until assigned from outside; getCount then reports 0 and getItem returns null.
     */
    public List<ParseObject> sortedObjects = null;

    public LikesQueryAdapter(final Context context) {
        super(context, new QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {

                // Read each time a query is built, so the list follows whichever event is selected
                // when a load starts.
                ParseObject event = EventDetailsFragment.selectedEvent;
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Activity");

                query.whereEqualTo("event", event);
                query.whereEqualTo("type", "like");
                // Brings the liking user's fields in with each row, so getItemView can read
                // displayName and the picture directly.
                query.include("fromUser");

                query.orderByDescending("createdAt");

                query.setLimit(1000);
                // Uses a cached result when one exists and goes to the network only when it does
                // not.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);


                return query;
            }
        });

        setPaginationEnabled(false);
    }

    @Override
    public int getCount() {
        // We override this method to display the contents of our
        // 'sortedObjects' field instead of the default.
        return sortedObjects != null ? sortedObjects.size() : 0;
    }

    @Override
    public ParseObject getItem(int index) {
        // index must be within sortedObjects, which is the list getCount reports.
        return sortedObjects != null ? sortedObjects.get(index) : null;
    }


    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {

        ParseUser user = object.getParseUser("fromUser");

        // A new row is inflated on every call; the recycled view v is not used.
        View view = View.inflate(getContext(), R.layout.friends_item, null);

        // The liker's name goes into the cellShotIndexLabel view of the friends_item layout.
        TextView displayNameLabel = (TextView) view.findViewById(R.id.cellShotIndexLabel);

        displayNameLabel.setText(user.getString("displayName"));

        ParseImageView profileImage = (ParseImageView) view.findViewById(R.id.profileImage);
        profileImage.setPlaceholder(view.getResources().getDrawable(R.drawable.defaultavatar));
        ParseFile imageFile = (ParseFile) user.get("profilePictureSmall");
        if (imageFile != null) {
            profileImage.setParseFile(imageFile);
            // The placeholder avatar stays until the small profile picture finishes loading.
            profileImage.loadInBackground();
        }

        Button followButton = (Button)view.findViewById(R.id.followButton);
        // INVISIBLE hides the button but keeps its space, so the row layout does not shift.
        followButton.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // Inflates the load-more row only when no view is given to reuse.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.activity_load_more, null);
        }
        return v;
    }
}
