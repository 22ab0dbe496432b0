/*
 * Lists the users whose search name contains the text in searchString, one row per user with a
 * name, a profile picture and a follow button. The query factory reads the static searchString
 * each time the adapter builds a query, so a caller sets the text first and then reloads. Each row
 * starts an isFollowingUser cloud call and hands the row to a FunctionCallbackWithView; the button
 * stays hidden until that call answers. onClick reads the button's current label and calls
 * followUser or unfollowUser.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class FindFriendsQueryAdapter extends ParseQueryAdapter<ParseUser> implements View.OnClickListener{

	/**
	 * Static, so every instance shares it; null or empty text makes the query return no users.
	 */
	public static String searchString = null;
	
	public FindFriendsQueryAdapter(Context context) {
		super(context, new ParseQueryAdapter.QueryFactory<ParseUser>() {
			public ParseQuery<ParseUser> create() {
				ParseQuery<ParseUser> query = ParseUser.getQuery();
				if (searchString != null && searchString.length() > 0) {
					// The length check runs before trim, so " Ann " becomes "ann", and a value of
					// only spaces passes the check and is searched as the empty string.
					String cleanString = searchString.trim().toLowerCase();
					query.whereContains("displayNameForSearch", cleanString);
					// At most 100 matches, and with pagination off no further page is requested.
					query.setLimit(100);
				} else {
					// no search text: return no users
					query.setLimit(0);
				}
				query.orderByAscending("displayNameForSearch");
				// NETWORK_ONLY skips the local cache, so each search reflects the server at the
				// moment it runs.
				query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
				return query;
			}
		});
		
		setPaginationEnabled(false);

	}

	// Customize the layout by overriding getItemView
	@Override
	public View getItemView(final ParseUser user, View v, ViewGroup parent) {
		// A new row is inflated on every call and the recycled v is ignored, so nothing from an
		// earlier user's row carries over.
		View view = View.inflate(getContext(),R.layout.friends_item, null);
		
		TextView displayNameLabel = (TextView) view.findViewById(R.id.cellShotIndexLabel);
		displayNameLabel.setTextColor(Color.LTGRAY);
		displayNameLabel.setText(user.getString("displayName"));
		
		ParseImageView profileImageView = (ParseImageView) view.findViewById(R.id.profileImage);
		profileImageView.setPlaceholder(view.getResources().getDrawable(R.drawable.defaultavatar));
		
		ParseFile profileFile = (ParseFile)user.get("profilePictureSmall");
		if (profileFile != null) {
			profileImageView.setParseFile(profileFile);
			profileImageView.loadInBackground();
		}
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("user", user.getObjectId());
		FunctionCallbackWithView followingCallback = new FunctionCallbackWithView();
		followingCallback.setView(view);
	
		
		Button followButton = (Button) view.findViewById(R.id.followButton);
		// The tag carries the listed user's objectId so onClick knows whom to follow or unfollow.
		followButton.setVisibility(View.INVISIBLE);
		followButton.setTag(user.getObjectId());
		followButton.setOnClickListener(this);
		
		// The current user's own row makes no cloud call, so its button stays hidden.
		if (!user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){

			ParseCloud.callFunctionInBackground("isFollowingUser", params, followingCallback);
		}
		return view;
	}

	@Override
	public View getNextPageView(View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(getContext(), R.layout.activity_load_more, null);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
	
	Button actionButton = (Button)v;
		
		String originalText = actionButton.getText().toString();
		String followString = v.getResources().getString(R.string.button_follow);
		String unfollowString = v.getResources().getString(R.string.button_unfollow);
		
		// Only the Follow label leads to followUser; any other label, Unfollow included, leads to
		// unfollowUser.
		if (originalText.equals(followString)) {
			Map<String,Object>params = new HashMap<String,Object>();
			params.put("user", v.getTag());
			// The callbacks are empty, so the button changes at once below and keeps that state
			// whatever the call returns.
			ParseCloud.callFunctionInBackground("followUser", params, new FunctionCallback<Object>() {

				@Override
				public void done(Object result, ParseException e) {
				}
			});
			actionButton.setBackground(v.getResources().getDrawable(R.drawable.graybarbutton));
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(unfollowString);
			actionButton.setTextColor(v.getResources().getColor(R.color.kColorLightGray));
		} else { 
			Map<String,Object>params = new HashMap<String,Object>();
			params.put("user", v.getTag());
			ParseCloud.callFunctionInBackground("unfollowUser", params, new FunctionCallback<Object>() {

				@Override
				public void done(Object result, ParseException e) {
				}
			});
			actionButton.setBackground(v.getResources().getDrawable(R.drawable.orangebarbutton));
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(followString);
			actionButton.setTextColor(v.getResources().getColor(R.color.kColorOrange));

		}

	}
	
}
