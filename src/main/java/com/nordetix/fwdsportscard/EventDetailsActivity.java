/*
 * Shows event details by hosting EventDetailsFragment inside a full-screen frame built in code,
 * under an action bar with a custom background and an up arrow that closes the screen.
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

public class EventDetailsActivity extends Activity {

	/**
	 * Fixed ID for the code-built frame, so the fragment transaction can target it and the
	 * fragment can be re-attached to it after recreation.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		Drawable bg = getResources().getDrawable(R.drawable.uinavigationbarbackground);
		actionBar.setBackgroundDrawable(bg);
		actionBar.setTitle(R.string.title_event);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Adds the fragment only on a fresh start; after recreation the fragment manager restores
		// the earlier fragment, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			EventDetailsFragment newFragment = new EventDetailsFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(CONTENT_VIEW_ID, newFragment).commit();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The up arrow is handled by finishing this activity; every other item goes to the
			// default handling.
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
}
