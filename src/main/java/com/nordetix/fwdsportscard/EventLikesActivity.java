/*
 * Shows the likes list in a list activity with a back-arrow action bar. Rows come from
 * LikesQueryAdapter, and its load listener hands each successful result back to that same adapter
 * and then redraws. The home button closes the screen.
 */
package com.nordetix.fwdsportscard;

import android.app.ActionBar;
import android.app.ListActivity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import java.util.List;

public class EventLikesActivity extends ListActivity {
    private LikesQueryAdapter adapter;
    private ParseQueryAdapter.OnQueryLoadListener<ParseObject> listener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
	ActionBar actionBar = getActionBar();
        Drawable background = this.getResources().getDrawable(R.drawable.uinavigationbarbackground);
        actionBar.setBackgroundDrawable(background);
        actionBar.setTitle(R.string.likes);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        
        adapter = new LikesQueryAdapter(this);
	listener = new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
		// Nothing is shown while loading, so the list keeps its current contents until onLoaded
		// runs.
		public void onLoading() {
			// Trigger any "loading" UI
		}

		public void onLoaded(List<ParseObject> events, Exception ex) {
			// Handle the response
			if (ex == null) {
        			// The loaded results are stored on the adapter's sortedObjects field before the
        			// redraw.
        			adapter.sortedObjects = events;
        			adapter.notifyDataSetChanged();
			}
		}
	};
        adapter.addOnQueryLoadListener(listener);
        setListAdapter(adapter);
        getListView().setSelector(android.R.color.transparent);
        // Rows are separated by 1-pixel lines in the disabled color, and the transparent selector
        // above stops any row from being highlighted.
        getListView().setDivider(new ColorDrawable(this.getResources().getColor(R.color.kColorDisabled)));
        getListView().setDividerHeight(1);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The action bar's up arrow simply finishes this activity.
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
