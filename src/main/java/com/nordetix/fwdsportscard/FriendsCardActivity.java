/*
 * Shows a FriendsCardFragment full screen, with a profile title and an up arrow in the action bar.
 * Unlike the followers and following screens, it passes no user id to its fragment; the fragment
 * reads selectedUserId from this activity's intent itself.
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

public class FriendsCardActivity extends Activity {
	
	/**
	 * A fixed id for the frame built in code, used as the transaction's container.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
		ActionBar actionBar = getActionBar();
		Drawable background = getResources().getDrawable(R.drawable.uinavigationbarbackground);
		actionBar.setBackgroundDrawable(background);
		actionBar.setTitle(R.string.title_profile);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);


		
			FrameLayout frame = new FrameLayout(this);
			frame.setId(CONTENT_VIEW_ID);
			setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The fragment is added only on first creation, so a restored fragment is not doubled
			// after recreation.
			if (savedInstanceState == null) {
				FriendsCardFragment newFragment = new FriendsCardFragment();	
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.add(CONTENT_VIEW_ID, newFragment).commit();
			}

		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        case android.R.id.home:
		        	// The up arrow, enabled above, closes this screen.
		        	FriendsCardActivity.this.finish();
		            return true;
		    }
		    return super.onOptionsItemSelected(item);
		}
	

}
