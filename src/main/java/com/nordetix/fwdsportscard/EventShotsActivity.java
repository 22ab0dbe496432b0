/*
 * Hosts a LiveContainerFragment for one event inside a frame built in code. The event id comes
 * from the selectedEventId intent extra, and the action bar is titled "shots" with a back arrow
 * that finishes the activity.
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

public class EventShotsActivity extends Activity {
	private String selectedEventId = null;
	/**
	 * The id given to the frame built in code, so the fragment transaction can target it and a
	 * restored fragment can find its container again.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;

	@Override
        protected void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);

		// Stays null if the starting intent has no selectedEventId extra.
		selectedEventId = getIntent().getStringExtra("selectedEventId");

                ActionBar actionBar = getActionBar();
                Drawable background = this.getResources().getDrawable(R.drawable.uinavigationbarbackground);
                actionBar.setBackgroundDrawable(background);
                actionBar.setTitle(R.string.shots);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);

		FrameLayout frame = new FrameLayout(this);
                frame.setId(CONTENT_VIEW_ID);
                setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The fragment is added only on first creation. After the activity is recreated,
                // the fragment manager restores it, and adding it again would create a second
                // copy.
                if (savedInstanceState == null) {
                    	LiveContainerFragment newFragment = new LiveContainerFragment();
                    	// Both fields are set on the new fragment before the transaction is
                    	// committed.
                    	newFragment.isCard = false;
                    	newFragment.selectedEventId = selectedEventId;
                    	FragmentTransaction ft = getFragmentManager().beginTransaction();
                    	ft.add(CONTENT_VIEW_ID, newFragment).commit();
                }
	}

	@Override
        public boolean onOptionsItemSelected(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                // The action bar's back arrow finishes the activity.
                case android.R.id.home:
                        finish();
                    handled = true;
                        break;

                default:
                    handled = super.onOptionsItemSelected(item);
                }

                return handled;
        }
}
