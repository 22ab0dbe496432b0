/*
 * Shows a FriendsFollowersFragment full screen for the user whose id arrives as the selectedUserId
 * intent extra. The action bar gets a followers title and an up arrow. The id is copied onto the
 * fragment's field before the fragment is added to a FrameLayout built in code.
 */
package com.nordetix.fwdsportscard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FollowersActivity extends Activity {

	/**
	 * A fixed id for the frame built in code, so the fragment transaction can name it as its
	 * container.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;
		private String selectedUserId = null;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			selectedUserId = this.getIntent().getStringExtra("selectedUserId");
			
		ActionBar actionBar = getActionBar();
		Drawable background = getResources().getDrawable(R.drawable.uinavigationbarbackground);
		actionBar.setBackgroundDrawable(background);
		actionBar.setTitle(R.string.header_followers);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

			FrameLayout frame = new FrameLayout(this);
			frame.setId(CONTENT_VIEW_ID);
			setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The fragment is added only on first creation. After the activity is recreated, the
			// fragment manager restores the fragment already in the frame, and adding it again
			// would stack a second copy.
			if (savedInstanceState == null) {
				FriendsFollowersFragment newFragment = new FriendsFollowersFragment();	
				newFragment.selectedUserId = selectedUserId;
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.add(CONTENT_VIEW_ID, newFragment).commit();
			}

		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        // The up arrow enabled above closes this screen.
		        case android.R.id.home:
		        	FollowersActivity.this.finish();
		            return true;
		    }
		    return super.onOptionsItemSelected(item);
		}
	

}
