/*
 * Draws the leaderboard rows from sortedObjects, which FriendsLeaderboardFragment fills with
 * ranked users after each load. Its query fetches up to 1000 follow rows made by the signed-in
 * user, always from the network. Each row shows the user's rank, name, average score and avatar,
 * and the signed-in user's row is tinted orange.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

/**
 * Its query loads the current user's follow rows. The rows it displays come from sortedObjects, a
 * list of ParseUser filled by FriendsLeaderboardFragment.
 */
public class LeaderboardQueryAdapter extends ParseQueryAdapter<ParseObject> {

    public List<ParseObject> sortedObjects = null;

    public LeaderboardQueryAdapter(final Context context) {
        super(context, new QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {

                ParseUser currentUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Activity");

                query.whereEqualTo("fromUser", currentUser);

                query.whereEqualTo("type", "follow");
                // Fetches each followed user in full with the row, so the fragment can read
                // averageScore and displayName without another request.
                query.include("toUser");

                query.setLimit(1000);
                // Skips the cache so scores are read fresh on every load.
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);


                return query;
            }
        });

        setPaginationEnabled(false);
    }

    @Override
    public int getCount() {
        // Count and items come from sortedObjects, not the query results. Before the first load it
        // is null, so the list is empty.
        return sortedObjects != null ? sortedObjects.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }

    @Override
    public ParseObject getItem(int index) {
        // index must be within sortedObjects, which is the list getCount reports.
        return sortedObjects != null ? sortedObjects.get(index) : null;
    }


    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {

        // Every item in sortedObjects is a ParseUser, so the cast holds.
        ParseUser user = (ParseUser)object;

        // A new row is inflated on every call; the recycled view v is not used.
        View view = View.inflate(getContext(), R.layout.leaderboard_item, null);

        TextView displayNameLabel = (TextView) view.findViewById(R.id.displayNameLabel);
        TextView rankLabel = (TextView) view.findViewById(R.id.rankLabel);
        TextView scoreLabel = (TextView) view.findViewById(R.id.scoreLabel);

        if (user != null) {

            ParseUser currentUser = ParseUser.getCurrentUser();
            // Matched by objectId, so the signed-in user's row is tinted orange.
            if (user.getObjectId().equals(currentUser.getObjectId())) {
                view.setBackgroundColor(view.getResources().getColor(R.color.kColorOrange));
            }

            displayNameLabel.setText(user.getString("displayName"));

            ParseImageView profileImage = (ParseImageView) view.findViewById(R.id.profileImage);
            profileImage.setPlaceholder(view.getResources().getDrawable(R.drawable.defaultavatar));
            // The placeholder avatar stays until the small profile picture finishes loading.
            ParseFile imageFile = (ParseFile) user.get("profilePictureSmall");
            if (imageFile != null) {
                profileImage.setParseFile(imageFile);
                profileImage.loadInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        // data is null when the download failed
                        if (data != null) {
                            Log.i("ParseImageView", "Fetched! Data length: " + data.length);
                        }
                    }
                });
            }

            // Rank comes from the user's position in the sorted list: index 0 shows "1", index 4
            // shows "5".
            rankLabel.setText("" + (sortedObjects.indexOf(object) + 1));

            scoreLabel.setText("" + user.getInt("averageScore"));

        } else {
            // With no user, the row keeps empty labels and only the placeholder avatar.
            ParseImageView profileImage = (ParseImageView) view.findViewById(R.id.profileImage);
            profileImage.setPlaceholder(view.getResources().getDrawable(R.drawable.defaultavatar));
        }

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
