/*
 * Hosts LiveSaveFragment in a full-screen container built in code, under an action bar titled with
 * header_save that shows an up arrow and a Save item. Up finishes the activity. The Save item is
 * not handled here and falls through to the default handling, which lets the hosted fragment
 * receive it.
 */
package com.nordetix.fwdsportscard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LiveSaveActivity extends Activity {
	/**
	 * A fixed id for the container, so the fragment manager can find it again when the activity is
	 * recreated.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;
	/**
	 * Menu id given to the Save item in onCreateOptionsMenu.
	 */
	public final static int MENU_ITEM_SAVE = 0x1234;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		Drawable d = getResources().getDrawable(R.drawable.uinavigationbarbackground);
		actionBar.setBackgroundDrawable(d);
		actionBar.setTitle(R.string.header_save);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		// Programmatically create a FrameLayout container
		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// After recreation the fragment manager restores the existing fragment into the container,
		// so a new fragment is added only on first creation.
		if (savedInstanceState == null) {
			LiveSaveFragment newFragment = new LiveSaveFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(CONTENT_VIEW_ID, newFragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}             

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			// Other items, including Save, reach the default handler. It returns false, which lets
			// the framework pass the item on to the fragments.
			return super.onOptionsItemSelected(item);
		}
	}
}
