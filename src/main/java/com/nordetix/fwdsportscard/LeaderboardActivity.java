/*
 * Hosts FriendsLeaderboardFragment in a FrameLayout built in code, under an action bar with a
 * custom background and the leaderboard title. The Up button closes the activity.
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

public class LeaderboardActivity extends Activity {

    /**
     * Given to the frame built in code so the fragment transaction can name it as the container.
     */
    private static final int CONTENT_VIEW_ID = 10101010;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();

        Drawable d = getResources().getDrawable(R.drawable.uinavigationbarbackground);
        actionBar.setBackgroundDrawable(d);

        actionBar.setTitle(R.string.title_leaderboard);
        // Shows the Up arrow that onOptionsItemSelected handles as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only on first creation; after a recreation the FragmentManager restores the fragment it
        // already had, and adding another would stack a second list in the frame.
        if (savedInstanceState == null) {
            // add the fragment to the FrameLayout
            FriendsLeaderboardFragment newFragment = new FriendsLeaderboardFragment();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(CONTENT_VIEW_ID, newFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes this activity and returns to the one below it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
