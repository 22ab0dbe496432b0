/*
 * Shows the profile card screen. onCreate styles the action bar with the navigation background and
 * the profile title, and builds a full-screen FrameLayout in code. On a fresh start only, it adds
 * a CardFragment into that frame. The action bar's up arrow closes the activity.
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

public class CardActivity extends Activity {

    /**
     * The same value is set as the frame's id and passed to transaction.add, which is how the
     * fragment transaction finds its container.
     */
    private static final int CONTENT_VIEW_ID = 10101010;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    final ActionBar actionBar = getActionBar();
        
        Drawable d = getResources().getDrawable(R.drawable.uinavigationbarbackground);
        actionBar.setBackgroundDrawable(d);

	    actionBar.setTitle(R.string.title_profile);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayUseLogoEnabled(false);
	    // Hiding the home icon leaves only the up arrow and the title on the bar.
	    actionBar.setDisplayShowHomeEnabled(false);

	    FrameLayout frame = new FrameLayout(this);
	    frame.setId(CONTENT_VIEW_ID);
	    setContentView(frame, new ViewGroup.LayoutParams(
	        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    // After recreation the fragment manager restores the earlier CardFragment into the frame
	    // with this id, so adding another would stack a second copy.
	    if (savedInstanceState == null) {
	        // Add the fragment on initial activity setup
	        CardFragment newFragment = new CardFragment();
	        FragmentTransaction transaction = getFragmentManager()
	                .beginTransaction();
	        transaction.add(CONTENT_VIEW_ID, newFragment).commit();
	    }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
		{
			// This is the up arrow turned on above. Finishing goes back to whichever screen
			// started this one.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
    }
}
