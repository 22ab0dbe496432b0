/*
 * Builds a three-tab screen (leaderboard, followers, following) in a FragmentTabHost created in
 * code. Each tab's fragment is managed by this fragment's child fragment manager. It also adds a +
 * action to the action bar that opens FindFriendsActivity. The tab host field holds a value only
 * between onCreateView and onDestroyView.
 */
package com.nordetix.fwdsportscard;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class FriendsContainerFragment extends Fragment {

	// ALLOCATIONS--------------------------------------------------

	private FragmentTabHost tabHost;
	private MenuItem findFriendsItem; // menu plus

	// FUNCTIONS-----------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the framework never calls this fragment's onCreateOptionsMenu or
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		tabHost = new FragmentTabHost(getActivity());
		// setup must run before any addTab. Tab contents are placed in the view with id pager.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.pager);

		tabHost.addTab(
				tabHost.newTabSpec("leaderboard").setIndicator(
						getResources().getString(R.string.leaderboard)),
				FriendsLeaderboardFragment.class, null);

		tabHost.addTab(
				tabHost.newTabSpec("followers").setIndicator(
						getResources().getString(R.string.followers)),
				FriendsFollowersFragment.class, null);

		tabHost.addTab(
				tabHost.newTabSpec("following").setIndicator(
						getResources().getString(R.string.following)),
				FriendsFollowingFragment.class, null);

		return tabHost;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops the reference so the destroyed view is not kept alive; the next onCreateView
		// builds a new tab host.
		tabHost = null;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// Add the + to the action bar
	findFriendsItem = menu.add("");			// Create a menu item that opens the friend search
	findFriendsItem.setIcon(R.drawable.ic_action_new);
	findFriendsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	

	super.onCreateOptionsMenu(menu, inflater);

	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
 	// menu.add with only a title gives the item id Menu.NONE, which is 0, so this case matches
 	// that item.
 	case 0:							// the + icon
		Intent intent = new Intent(this.getActivity(), FindFriendsActivity.class);
	    getActivity().startActivity(intent);
	
	return true;

	// Any other item goes to the default handling.
	default:
	return super.onOptionsItemSelected(item);
	}
	}	

}
