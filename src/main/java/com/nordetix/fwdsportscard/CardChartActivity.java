/*
 * Shows the career summary chart for the user whose card opened it. onCreate reads the optional
 * selectedUserId extra, styles the action bar, and builds a full-screen FrameLayout in code. On a
 * fresh start it adds a LiveContainerFragment with isCard set and the user id copied in. The up
 * arrow closes the activity.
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

public class CardChartActivity extends Activity
{
    private String selectedUserId = null;

    /**
     * The value matches CardActivity's constant. Each activity has its own content view, so the
     * two never meet in one hierarchy.
     */
    private static final int CONTENT_VIEW_ID = 10101010;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is null when the extra is missing or null, as CardFragment sends it for the
        // signed-in user's own card. It is passed on unchanged.
        selectedUserId = getIntent().getStringExtra("selectedUserId");

        final ActionBar actionBar = getActionBar();
        
        Drawable d = getResources().getDrawable(R.drawable.uinavigationbarbackground);
        actionBar.setBackgroundDrawable(d);
        
        actionBar.setTitle(R.string.title_career_summary);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (savedInstanceState == null)
        {
            // Add the fragment on initial activity setup
        	LiveContainerFragment newFragment = new LiveContainerFragment();
        	// Both fields are set on the instance before the commit, so they are in place by the
        	// time the fragment is attached and starts its lifecycle.
        	newFragment.isCard = true;
        	newFragment.selectedUserId = selectedUserId;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(CONTENT_VIEW_ID, newFragment).commit();
        }
    }

    /**
     * The only item handled is the up arrow. Everything else falls through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
