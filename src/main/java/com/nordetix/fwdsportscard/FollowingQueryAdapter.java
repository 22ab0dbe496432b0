/*
 * Loads the "follow" Activity records whose fromUser is the given user and fetches each record's
 * toUser with it, showing each followed user as a row. Like the followers adapter, it draws rows
 * only from the public sortedObjects list, so the list is empty until a caller fills it. The
 * button depends on whose list it is. On the current user's own list it starts visible as
 * Unfollow; on anyone else's list it is hidden until isFollowingUser answers. onClick toggles
 * between followUser and unfollowUser by the button's label.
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

public class FollowingQueryAdapter extends ParseQueryAdapter<ParseObject> implements View.OnClickListener{
	
		public List<ParseObject>sortedObjects = null;
		/**
		 * Set to the constructor's user. getItemView compares its objectId with the current
		 * user's, so it must be non-null once rows are drawn.
		 */
		private ParseUser selectedUser = null;

	public FollowingQueryAdapter(Context context, final ParseUser aUser) {
		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Activity");
				query.whereEqualTo("fromUser", aUser);
				query.whereEqualTo("type", "follow");
				// include brings each followed user's fields along, so names and pictures need no
				// extra fetch.
				query.include("toUser");
				query.setLimit(1000);
				query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
				return query;
			}
		});
		setPaginationEnabled(false);
		selectedUser = aUser;
	}

	@Override
	public int getCount() {
		int count = 0; 
		// Zero while sortedObjects is null.
		if (sortedObjects != null) {
			count = sortedObjects.size(); 
		}
		return count;
	}

	@Override
	public ParseObject getItem(int index) {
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
		
		// This is null when the record has no toUser, which leads to the else branch below.
		ParseUser followedUser = object.getParseUser("toUser");
		
		View view = View.inflate(getContext(),
				R.layout.friends_item, null);

		TextView displayNameLabel = (TextView) view
				.findViewById(R.id.cellShotIndexLabel);
		
		
		// Worked cases, with A as the current user. On A's own list, a row for B shows a visible
		// Unfollow. On C's list, a row for B is hidden and then asks isFollowingUser about B. On
		// C's list, a row for A is hidden and makes no call.
		if (followedUser != null) {
			displayNameLabel.setText(followedUser.getString("displayName"));
			ParseImageView profileImageView = (ParseImageView) view.findViewById(R.id.profileImage);
			profileImageView.setPlaceholder(view.getResources().getDrawable(R.drawable.defaultavatar));
			
			ParseFile profileFile = (ParseFile)followedUser.get("profilePictureSmall");
			if (profileFile != null) {
				profileImageView.setParseFile(profileFile);
				profileImageView.loadInBackground();
			}
			
			Button followButton = (Button) view.findViewById(R.id.followButton);
			// On the current user's own list every listed user is already followed, so the button
			// starts as Unfollow and no isFollowingUser call is made.
			followButton.setBackground(view.getResources().getDrawable(R.drawable.graybarbutton));
			followButton.setVisibility(View.VISIBLE);
			followButton.setText(view.getResources().getString(R.string.button_unfollow));
			followButton.setTextColor(view.getResources().getColor(R.color.kColorLightGray));
			// The tag holds the followed user's objectId, which onClick sends as the "user"
			// parameter.
			followButton.setTag(followedUser.getObjectId());
			followButton.setOnClickListener(this);
			// On another user's list the button waits for isFollowingUser, as in the followers
			// list, and the current user's own row gets none.
			String currentUserId = ParseUser.getCurrentUser().getObjectId();
			if (!selectedUser.getObjectId().equals(currentUserId)) {
				followButton.setVisibility(View.INVISIBLE);
				if (!followedUser.getObjectId().equals(currentUserId)) {
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("user", followedUser.getObjectId());
					FunctionCallbackWithView followingCallback = new FunctionCallbackWithView();
					followingCallback.setView(view);
					ParseCloud.callFunctionInBackground("isFollowingUser", params, followingCallback);
				}
			}
		} else {
			// With no followed user, the row keeps the placeholder avatar and an empty name. The
			// hidden button gets no tag or listener.
			ParseImageView profileImageView = (ParseImageView) view.findViewById(R.id.profileImage);
			profileImageView.setPlaceholder(view.getResources().getDrawable(R.drawable.defaultavatar));
			
			Button followButton = (Button) view.findViewById(R.id.followButton);
			followButton.setVisibility(View.INVISIBLE);

			followButton.setTextColor(view.getResources().getColor(R.color.kColorOrange));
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
		
		// Only the Follow label calls followUser; any other label calls unfollowUser.
		if (originalText.equals(followString)) {
			Map<String,Object>params = new HashMap<String,Object>();
			params.put("user", v.getTag());
			// The callbacks are empty, so the button switches at once and stays switched whatever
			// the server returns.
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
