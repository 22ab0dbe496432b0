/*
 * Loads the "follow" Activity records whose toUser is the given user and fetches each record's
 * fromUser with it. Each follower is shown as a row with a name, an avatar and a follow button.
 * getCount and getItem read only the public sortedObjects list, not the query results directly, so
 * the list shows nothing until a caller fills that list. As in the search list, the button stays
 * hidden until isFollowingUser answers through FunctionCallbackWithView, and onClick toggles it by
 * its label.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowersQueryAdapter extends ParseQueryAdapter<ParseObject> implements View.OnClickListener{

		/**
		 * The rows getCount and getItem report; null means no rows.
		 */
		public List<ParseObject>sortedObjects = null;
		/**
		 * Set to the constructor's user.
		 */
		private ParseUser selectedUser = null;

	public FollowersQueryAdapter(Context context, final ParseUser aUser) {
		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Activity");
				query.whereEqualTo("toUser", aUser);
				query.whereEqualTo("type", "follow");
				// include fetches each follower's user object along with the record, so
				// getItemView can read displayName and profilePictureSmall without a separate
				// fetch.
				query.include("fromUser");
				// Up to 1000 follow records arrive in one load, since pagination is off.
				query.setLimit(1000);
				// CACHE_THEN_NETWORK shows a cached result first, then the network's, so follows
				// made or removed since the last load show up.
				query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
				return query;
			}
		});
		setPaginationEnabled(false);
		selectedUser = aUser;
	}

	@Override
	public int getCount() {
		// Zero while sortedObjects is null.
		int count = 0; 
		if (sortedObjects != null) {
			count = sortedObjects.size(); 
		}
		return count;
	}

	@Override
	public ParseObject getItem(int index) {
		// Stays null when sortedObjects is null.
		ParseObject object = null;
		if (sortedObjects != null) {
			// The index must be below sortedObjects.size(), or get throws.
			object = sortedObjects.get(index); 
		}
		return object;
	}

	// Customize the layout by overriding getItemView
	@Override
	public View getItemView(ParseObject object, View v, ViewGroup parent) {
		
		final ParseUser follower = object.getParseUser("fromUser");
		
		// A fresh row is inflated on every call; the recycled v is not reused.
		View view = View.inflate(getContext(),
				R.layout.friends_item, null);
		// A row without a fromUser stays as inflated: the placeholder avatar, no name, no button.
		if (follower == null) {
			return view;
		}

		TextView displayNameLabel = (TextView) view
				.findViewById(R.id.cellShotIndexLabel);
		displayNameLabel.setText(follower.getString("displayName"));
		
		
		
		ParseImageView profileImageView = (ParseImageView) view.findViewById(R.id.profileImage);
		profileImageView.setPlaceholder(view.getResources().getDrawable(R.drawable.defaultavatar));
		
		// Without a profilePictureSmall file, the default avatar placeholder stays.
		ParseFile profileFile = (ParseFile)follower.get("profilePictureSmall");
		if (profileFile != null) {
			profileImageView.setParseFile(profileFile);
			profileImageView.loadInBackground();
		}

		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("user", follower.getObjectId());
		FunctionCallbackWithView followingCallback = new FunctionCallbackWithView();
		followingCallback.setView(view);
	
		
		Button followButton = (Button) view.findViewById(R.id.followButton);
		// The button is hidden until isFollowingUser answers, and its tag holds the follower's
		// objectId for onClick.
		followButton.setVisibility(View.INVISIBLE);
		followButton.setTag(follower.getObjectId());
		followButton.setOnClickListener(this);
		
		// The current user's own row makes no cloud call, so its button stays hidden.
		if (!follower.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){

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
		
		// The label picks the action: Follow calls followUser, and any other label calls
		// unfollowUser. The callbacks are empty, so the button's new look is set at once whatever
		// the call returns.
		if (originalText.equals(followString)) {
			Map<String,Object>params = new HashMap<String,Object>();
			params.put("user", v.getTag());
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
