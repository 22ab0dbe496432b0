/*
 * Shows a FriendsFollowingFragment full screen for the user whose id arrives as the selectedUserId
 * intent extra. The action bar gets a following title and an up arrow. The id is set on the
 * fragment's field before the fragment goes into a FrameLayout built in code.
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

public class FollowingActivity extends Activity {

	/**
	 * A fixed id for the frame built in code, so the transaction below has a container to name.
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
		actionBar.setTitle(R.string.header_following);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

			FrameLayout frame = new FrameLayout(this);
			frame.setId(CONTENT_VIEW_ID);
			setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The fragment is added only on first creation. On recreation the fragment manager
			// brings back the one already in the frame, so adding it again would create a
			// duplicate.
			if (savedInstanceState == null) {
				FriendsFollowingFragment newFragment = new FriendsFollowingFragment();		
				newFragment.selectedUserId = selectedUserId;			
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.add(CONTENT_VIEW_ID, newFragment).commit();
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        // The up arrow enabled above finishes this activity.
		        case android.R.id.home:
		        	FollowingActivity.this.finish();
		            return true;
		    }
		    return super.onOptionsItemSelected(item);
		}
	

}
