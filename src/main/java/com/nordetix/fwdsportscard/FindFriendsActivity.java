/*
 * Lets the user search for other users: the submitted text is written to FindFriendsQueryAdapter's
 * static searchString and the adapter is reloaded, while typing alone runs no query. The action
 * bar's up button closes the activity.
 */
package com.nordetix.fwdsportscard;

import android.app.ActionBar;
import android.app.ListActivity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

public class FindFriendsActivity extends ListActivity implements SearchView.OnQueryTextListener {

  private static final String TAG = "FindFriendsActivity";
  
  private SearchView searchView;
  private FindFriendsQueryAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_find_friends);
    
    getListView().setClickable(false);

    ActionBar actionBar = getActionBar();
    Drawable d = getResources().getDrawable( R.drawable.uinavigationbarbackground );    
    actionBar.setBackgroundDrawable(d);
    actionBar.setTitle(R.string.find_friends);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    
    // searchString is static and shared between instances, so it is reset before the adapter is
    // built, dropping text left from an earlier visit.
    FindFriendsQueryAdapter.searchString = null;
    
    searchView = (SearchView)findViewById(R.id.searchView);
    searchView.setIconifiedByDefault(false);
    searchView.setOnQueryTextListener(this);
    
    adapter = new FindFriendsQueryAdapter(this);
    setListAdapter(adapter);
    
    getListView().setSelector(android.R.color.transparent);
    getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.kColorDisabled)));
    getListView().setDividerHeight(1);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);

      return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Starts true so the home case reports the item as handled; other items take the
      // superclass's answer.
      boolean handled = true;
      
      switch (item.getItemId()) {
      case android.R.id.home:
          finish();
          break;

      default:
          handled = super.onOptionsItemSelected(item);
          break;
      }

      return handled;
  }
  
  public boolean onQueryTextChange(String newText) {
      // Returning false leaves the SearchView's default handling in place and starts no search on
      // each keystroke.
      return false;
  }

  public boolean onQueryTextSubmit(String query) {
      // The static field is assigned before loadObjects is called; returning false keeps the
      // SearchView's default submit behaviour.
      FindFriendsQueryAdapter.searchString = query;
      adapter.loadObjects();
      return false;
  }
}
