/*
 * Copies the selectedUserId extra from the hosting activity's intent into the field inherited from
 * CardFragment, then lets CardFragment build the view.
 */
package com.nordetix.fwdsportscard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FriendsCardFragment extends CardFragment {
	// FUNCTIONS-----------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set before super.onCreateView, so the id is in place while CardFragment builds the view.
		selectedUserId = getActivity().getIntent().getStringExtra(
				"selectedUserId");

		return super.onCreateView(inflater, container, savedInstanceState);
	}
  }
