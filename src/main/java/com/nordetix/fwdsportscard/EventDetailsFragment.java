/*
 * Shows one event: a header with the owner's name, avatar, date, location and shot statistics, and
 * below it a paged list of comments loaded by EventDetailsQueryAdapter. The event and its owner
 * come from the static selectedEvent and selectedToUser. Both this fragment and the adapter read
 * them, and onResume writes this screen's copies back into them. Buttons in the header start the
 * like or unlike cloud calls, open the comment dialog, or open the shots and likes screens. The
 * options menu lets the owner delete the event.
 */
package com.nordetix.fwdsportscard;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lcsky.SVProgressHUD;

/**
 * A list fragment whose list header is the event's header view. The fragment itself receives every
 * button click in that header.
 */
public class EventDetailsFragment extends ListFragment implements View.OnClickListener {
	/**
	 * selectedEvent and selectedToUser must be set before this fragment is constructed, because
	 * the instance field initializers below copy them at that moment. The adapter's query and row
	 * views also read selectedEvent directly.
	 */
	public static ParseObject selectedEvent = null;
	public static ParseUser selectedToUser = null;
	/**
	 * This screen's event and owner. An event screen opened on top of it (through a commenter's
	 * card) sets the statics to its own, so onResume puts these back.
	 */
	private ParseObject shownEvent = selectedEvent;
	private ParseUser shownToUser = selectedToUser;
	/**
	 * Inflated in onCreateView and attached as a non-selectable list header in onActivityCreated.
	 * Every header lookup, in onViewCreated, the click handlers and the cloud callbacks, goes
	 * through this reference.
	 */
	View headerView;
	/**
	 * Seeded from the event's likesCount in onViewCreated. After that the like and unlike clicks
	 * change it locally, without reading it back from the server.
	 */
	private int likersCount = 0;
	/**
	 * Kept as a field so that onDestroyView can remove the same listener instance from the
	 * adapter.
	 */
	private ParseQueryAdapter.OnQueryLoadListener<ParseObject> listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        	// Inflated with no parent because the list view adopts it later, as a header.
        	headerView = inflater.inflate(R.layout.fragment_event_details, null);

		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		rootView.setBackgroundColor(getResources().getColor(R.color.kColorBackground2));

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new EventDetailsQueryAdapter(getActivity());
		listener = new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
			public void onLoading() {
				// Trigger any "loading" UI
				setListShown(false);
			}

			// The list is only revealed on a successful load. On an error the progress indicator
			// stays up.
			public void onLoaded(List<ParseObject> events, Exception ex) {
				// Handle the response
				if (ex == null) {
					setListShown(true);
				}
			}
		};
		adapter.addOnQueryLoadListener(listener);
		if (headerView != null) {
	                // The header is added before setListAdapter, which older platform versions
	                // require. Passing false makes it unselectable, so it takes list position 0
	                // but never reaches onListItemClick.
	                getListView().addHeaderView(headerView, null, false);
		}
		setListAdapter(adapter);
		setHasOptionsMenu(true);
		// Hides the list behind the progress indicator until the first query finishes and onLoaded
		// reveals it.
		setListShown(false);
		getListView().setClickable(false);
		getListView().setSelector(android.R.color.transparent);

		// The header already exists here, because onCreateView and onViewCreated both run before
		// onActivityCreated.
		Button buttonWriteComment = (Button) headerView.findViewById(R.id.buttonWriteComment);
        	buttonWriteComment.setOnClickListener(this);
		Button buttonLike = (Button) headerView.findViewById(R.id.buttonLike);
                buttonLike.setOnClickListener(this);

		// Does the user like this post?
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Asks the server whether the current user likes this event. The button text set from the
		// answer is the only like state that onClick reads later. A result value of 1 shows
		// "unlike" and any other value shows "like". Any exception, for example from the casts, is
		// swallowed, and the layout's default text is left in place.
		parameters.put("event", selectedEvent.getObjectId());
		ParseCloud.callFunctionInBackground("isLikingEvent", parameters, new FunctionCallback<Object>() {
			public void done(Object data, ParseException e) {
				try {
					if (e == null) {
						HashMap<String, Object> result = (HashMap<String, Object>)data;
						int isLikingEvent = (Integer)result.get("isLikingEvent");
						Button buttonLike = (Button) headerView.findViewById(R.id.buttonLike);
			
						if (isLikingEvent == 1) {
							buttonLike.setText(R.string.unlike);
						} else {
							buttonLike.setText(R.string.like);
						}
					}
				}
				catch (Exception ex) {			
				} 
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter from the list that is being torn down.
		setListAdapter(null);
		if (adapter != null && listener != null) {
			// Removing the listener keeps a late query result from calling setListShown on a
			// destroyed view.
			adapter.removeOnQueryLoadListener(listener);
		}
		listener = null;		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores this screen's event and owner in case a screen opened on top of it replaced
		// them. The redraw then rebuilds the rows with getItemView, which reads selectedEvent's
		// owner. The query is not re-run here.
		selectedEvent = shownEvent;
		selectedToUser = shownToUser;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onViewCreated runs before onActivityCreated, so the statics still hold the values copied
		// into shownEvent and shownToUser.
		ParseObject event = selectedEvent;
		ParseUser toUser = selectedToUser;
		TextView displayNameView = (TextView) headerView.findViewById(R.id.displayNameLabel);
        	TextView timestampView = (TextView) headerView.findViewById(R.id.timestamp);
	        TextView locationView = (TextView) headerView.findViewById(R.id.locationLabel);
        	Button shotsButton = (Button) headerView.findViewById(R.id.buttonShots);
	        shotsButton.setOnClickListener(this);
        	Button  likesButton = (Button) headerView.findViewById(R.id.buttonLikes);
	        likesButton.setOnClickListener(this);
		displayNameView.setTextColor(Color.LTGRAY);
        	timestampView.setTextColor(Color.LTGRAY);
		locationView.setTextColor(Color.LTGRAY);

		String locationString = event.getString("location");
						
		// A non-empty location is HTML-encoded and shown in bold white. A null or empty one shows
		// the italic "somewhere" text in dark gray instead.
		if (locationString != null && locationString.length() != 0) {
		        locationView.setTextColor(Color.WHITE);
			locationView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(locationString) + "</b>"));
        	} else {
			locationView.setTextColor(Color.DKGRAY);
	                locationView.setText(Html.fromHtml("<i>" + getResources().getString(R.string.somewhere) + "</i>"));
	        }
		// String.valueOf turns a missing displayName into the text "null", so htmlEncode never
		// gets a null.
		displayNameView.setText(Html.fromHtml("<font color=#F04E29><b>" + TextUtils.htmlEncode(String.valueOf(toUser.getString("displayName"))) + "</b></font>"));
		// Shows the creation date only, as year-month-day. The US locale keeps the digits ASCII
		// whatever the device language.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		timestampView.setText(df.format(event.getCreatedAt()));
		
		int playerCategory = event.getInt("profileCategory");
		// Snap and slap shots are added together, for example 12 snaps + 8 slaps = 20. This total
		// is used for the average-velocity threshold and for the Shots button label.
		int totalShotCount = event.getInt("snapCount") + event.getInt("slapCount");
		int maximumScore = event.getInt("maximumScore");
		float averagePuckVelocity = (float)event.getDouble("averagePuckVelocity");
		int shotEfficiencyGreen = event.getInt("efficiencyGreen");
		int shotEfficiencyYellow = event.getInt("efficiencyYellow");
		int shotEfficiencyRed = event.getInt("efficiencyRed");

		ShotStatisticsView snapshotStatsView = (ShotStatisticsView) headerView.findViewById(R.id.snapshotStatsView);
		snapshotStatsView.setMaximumScore(maximumScore);
		// The average velocity is shown only once the total reaches
		// Constants.kMinimumShotsForAverage. Below that, -1.0f is passed to the view instead of a
		// speed.
		if (totalShotCount >= Constants.kMinimumShotsForAverage) {
        		// The stored average goes through Utility.adjustedAveragePuckVelocity together
        		// with the event's profileCategory before display.
        		snapshotStatsView.setAveragePuckVelocity(Utility.adjustedAveragePuckVelocity(averagePuckVelocity, playerCategory));
		} else {
			snapshotStatsView.setAveragePuckVelocity(-1.0f);
		}
		ShotStatistics2View slapshotStatsView =
        		(ShotStatistics2View) headerView.findViewById(R.id.slapshotStatsView);
		// The three efficiency counts go to the second statistics view as one call.
		slapshotStatsView.setCount(shotEfficiencyGreen, shotEfficiencyYellow,
                        shotEfficiencyRed);

		// Produces labels such as "20 shots", using the combined count from above.
		shotsButton.setText(totalShotCount + " " + getResources().getString(R.string.shots));
	
		likersCount = event.getInt("likesCount");
		likesButton.setText(likersCount + " " + getResources().getString(R.string.likes));

		RelativeLayout relativeLayout2 = (RelativeLayout) headerView.findViewById(R.id.relativeLayout2);
		RelativeLayout relativeLayout3 = (RelativeLayout) headerView.findViewById(R.id.relativeLayout3);
		RelativeLayout relativeLayout4 = (RelativeLayout) headerView.findViewById(R.id.relativeLayout4);
		
		int gameType = event.getInt("type");
		// Game events show goals and assists in relativeLayout2 and relativeLayout3 and hide
		// relativeLayout4. Every other type shows only relativeLayout4.
		if (gameType == Constants.kEventTypeGame) {
			int goalCount = event.getInt("goalCount");
			int assistCount = event.getInt("assistCount");

			TextView goalsLabel = (TextView) headerView.findViewById(R.id.goalsLabel);
			goalsLabel.setText(""+goalCount);	
			TextView assistsLabel = (TextView) headerView.findViewById(R.id.assistsLabel);
			assistsLabel.setText(""+assistCount);
			relativeLayout2.setVisibility(View.VISIBLE);
			relativeLayout3.setVisibility(View.VISIBLE);
			relativeLayout4.setVisibility(View.GONE);
		} else {
			relativeLayout2.setVisibility(View.GONE);
			relativeLayout3.setVisibility(View.GONE);
			relativeLayout4.setVisibility(View.VISIBLE);
		}

		TextView averageScoreLabel = (TextView) headerView.findViewById(R.id.averageScoreLabel);
		averageScoreLabel.setText(""+event.getInt("averageScore"));

		ParseImageView imageView = (ParseImageView) headerView.findViewById(R.id.profileImage);
		// The placeholder is set first, so the default avatar stays when the owner has no
		// profilePictureMedium file or while the file is still loading.
		imageView.setPlaceholder(getResources().getDrawable(R.drawable.defaultavatar));
		ParseFile imageFile = (ParseFile) toUser.get("profilePictureMedium");
		if (imageFile != null) {
			imageView.setParseFile(imageFile);
			imageView.loadInBackground();
		}
	}

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                ParseUser currentUser = ParseUser.getCurrentUser();
		ParseUser toUser = selectedToUser;
		// The delete item is added only when the event's owner has the same objectId as the
		// logged-in user. Its id is the one onOptionsItemSelected matches.
		if (toUser.getObjectId().equals(currentUser.getObjectId())) {
	                String deleteString = getResources().getString(R.string.menu_delete);
        	        MenuItem deleteItem = menu.add(Menu.NONE, 0x1234, Menu.NONE, deleteString);
	                deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
                super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                boolean handled = false;

                switch (item.getItemId()) {
                case 0x1234:
                        // Deletion starts only from the dialog's positive button. The negative
                        // button has no listener, so it just closes the dialog.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.delete_event_title)
                                .setMessage(R.string.delete_event_message)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                deleteEvent();
                                        }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    handled = true;
                        break;

                default:
                    handled = super.onOptionsItemSelected(item);
                }

                return handled;
        }

	/**
	 * Runs a network-only query for every Activity row that points at this event. Inside the
	 * callback it then makes blocking calls: it deletes each row, then the event, then calls
	 * updateUserScore for the current user and refetches that user. If any of these throws a
	 * ParseException, the remaining steps are skipped, the error message is shown and the activity
	 * stays open.
	 */
	private void deleteEvent() {
		SVProgressHUD.showInView(getActivity(), getResources().getString(R.string.deletingevent), true);
                ParseQuery<ParseObject> queryEventActivities = ParseQuery.getQuery("Activity");
                queryEventActivities.whereEqualTo("event", selectedEvent);
                queryEventActivities.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                queryEventActivities.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> activities, ParseException e) {
                        if (e == null) {
				try {
	                                for (ParseObject activity : activities) {
						activity.delete();
					}    
					selectedEvent.delete();
					// Cleared once the event no longer exists on the server.
					selectedEvent = null;

					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("user", ParseUser.getCurrentUser().getObjectId());
					ParseCloud.callFunction("updateUserScore", parameters);
					// The card reads the totals from the current user.
					ParseUser.getCurrentUser().fetch();

					// Flags the card and activity screens as dirty, since the deleted event and
					// its activities affected both.
					CardFragment.isDirty = true;
		                        ActivityFragment.isDirty = true;

		                	SVProgressHUD.showInViewWithoutIndicator(getActivity(), getResources().getString(R.string.eventdeleted), 2.0f);
					// Closes the hosting activity. The return skips the error message below.
					getActivity().finish();
		                	return;
				}
				catch (ParseException ex) {
					ex.printStackTrace();
				}
                        }

			SVProgressHUD.showInViewWithoutIndicator(getActivity(), getResources().getString(R.string.eventdeleted_error), 2.0f);
                }
                });
        }

	@Override
        public void onClick(View v) {
                // Each check compares the id on its own, so the clicked view's id alone decides
                // which action runs.
                if (v.getId() == R.id.buttonWriteComment) {
                         writeComment();
                }

		if (v.getId() == R.id.buttonShots) {
			Intent intent = new Intent(getActivity(), EventShotsActivity.class);
			// The shots screen gets the event as an id string in the intent extra.
			intent.putExtra("selectedEventId", selectedEvent.getObjectId());
			getActivity().startActivity(intent);
		}

                if (v.getId() == R.id.buttonLikes) {
                      	Intent intent = new Intent(getActivity(), EventLikesActivity.class);
	                // Starts EventLikesActivity with no extras.
	                getActivity().startActivity(intent);
                }

		if (v.getId() == R.id.buttonLike) {
			Button button = (Button) v;
			// The like state comes from the button's current label. Only an exact match with the
			// "like" string likes the event, and any other label unlikes it. For example, after
			// isLikingEvent returned 1 the label reads "unlike", so a click sends unlikeEvent.
			final String buttonText = button.getText().toString();
			String likeString = v.getResources().getString(R.string.like);
			String unlikeString = v.getResources().getString(R.string.unlike);
	
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("event", selectedEvent.getObjectId());
			if (buttonText.equals(likeString)) {
				ParseCloud.callFunctionInBackground("likeEvent", parameters, new FunctionCallback<Object>() {
                                	public void done(Object data, ParseException e) {
	                               		if (e == null) {
        	                       			// Once the server confirms, the event is refreshed in
        	                       			// the background and the other screens are flagged to
        	                       			// reload.
        	                       			selectedEvent.refreshInBackground(null);
							CardFragment.isDirty = true;
                                                	ActivityFragment.isDirty = true;
                                        	}
                                	}
                        	});
		
                        	// The label and the count change at once, without waiting for the
                        	// cloud call. For example, 5 likes becomes "6 likes" and the button
                        	// then reads "unlike".
                        	button.setText(unlikeString);
				likersCount++;
	                	Button  likesButton = (Button) headerView.findViewById(R.id.buttonLikes);
        	        	likesButton.setText(likersCount + " " + getResources().getString(R.string.likes));
			} else {
				ParseCloud.callFunctionInBackground("unlikeEvent", parameters, new FunctionCallback<Object>() {
                                	public void done(Object data, ParseException e) {
                                	       	if (e == null) {
                                	        	selectedEvent.refreshInBackground(null);
							CardFragment.isDirty = true;
                               	        		ActivityFragment.isDirty = true;
                                        	}
	                                }
        	                 });
	
        	                 // This mirrors the like branch: the count goes down by one and the
        	                 // label switches back to "like" straight away.
        	                 button.setText(likeString);
				 likersCount--;
		                 Button likesButton = (Button) headerView.findViewById(R.id.buttonLikes);
                		 likesButton.setText(likersCount + " " + getResources().getString(R.string.likes));
			} 
        	}
	}

        /**
         * Shows a dialog with a single text field. Save trims the text and ignores it if nothing
         * is left. Otherwise it saves a new Activity of type "comment" and reloads the comment
         * list.
         */
        private void writeComment() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.comment);
                final EditText input = new EditText(getActivity());
                builder.setView(input);
                final AlertDialog alert = builder.create();
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                                String commentString = input.getText().toString();
                                String trimmedComment = commentString.trim();
                                if (trimmedComment.length() > 0) {
                                        ParseObject comment = new ParseObject("Activity");
                                        comment.put("content", trimmedComment);
                                        // The comment is addressed to the event's owner, read from
                                        // the event's user pointer, and comes from the logged-in
                                        // user.
                                        comment.put("toUser", selectedEvent.getParseUser("user"));
                                        comment.put("fromUser", ParseUser.getCurrentUser());
                                        // The type "comment" is what EventDetailsQueryAdapter
                                        // filters on, so this row shows up in the list.
                                        comment.put("type", "comment");
                                        comment.put("event", selectedEvent);
                                        // The ACL gives everyone read access, and write access
                                        // only to the author.
                                        ParseACL postACL = new ParseACL(ParseUser.getCurrentUser());
                                        postACL.setPublicReadAccess(true);
                                        postACL.setWriteAccess(ParseUser.getCurrentUser(), true);
                                        comment.setACL(postACL);
                                        SVProgressHUD.showInView(getActivity(), getResources().getString(R.string.savingcomment), true);
                                        comment.saveInBackground(new SaveCallback() {
                                                public void done(ParseException e) {
                                                        if (e == null) {
                                                                // Reloads the comments from page one. Because the
                                                                // adapter sorts by newest first, the new comment
                                                                // appears at the top.
                                                                adapter.loadObjects();
                                                                adapter.notifyDataSetChanged();
                                                                CardFragment.isDirty = true;
                                                                ActivityFragment.isDirty = true;
                                                                SVProgressHUD.dismiss(getActivity());
                                                                dialog.dismiss();
								return;
                                                        }
							// Only reached on a save error; the success path returns above.
							SVProgressHUD.showInViewWithoutIndicator(getActivity(), getResources().getString(R.string.commentsaved_error), 2.0f);
                                                }
                                        });
                                }
                        }
                });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                        }
                });
                alert.show();
                input.requestFocus();
                // The keyboard request is delayed by 200 ms so the dialog's window is already
                // showing when showSoftInput runs.
                input.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                keyboard.showSoftInput(input, 0);
                        }
                }, 200);
        }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions are shifted by one because of the header view
		ParseObject object = adapter.getItem(position - 1);
		if (object != null) {
			ParseUser fromUser = object.getParseUser("fromUser");
			Intent intent = new Intent(getActivity(), FriendsCardActivity.class);
			// Opens the commenter's card, passing the user's id as selectedUserId.
			intent.putExtra("selectedUserId", fromUser.getObjectId());
			getActivity().startActivity(intent);
		}
	}

    	/**
    	 * Created in onActivityCreated. onResume, the comment save callback and onListItemClick
    	 * all use it afterwards.
    	 */
    	private EventDetailsQueryAdapter adapter;    	
    }
