/*
 * Shows a tabbed live view with a power score and a total shot count, read from one of three
 * sources chosen by the public fields: a Parse event object, a Parse user in card mode, or the
 * local database. Callers set isCard, selectedUserId and selectedEventId before the view is
 * created, because onCreateView copies them into the tab arguments and uses them to decide which
 * tabs and buttons appear. onActivityCreated resolves the user, possibly through a background
 * query, and then refreshes the labels. onResume refreshes again and subscribes to shot events,
 * and onPause unsubscribes.
 */
package com.nordetix.fwdsportscard;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LiveContainerFragment extends Fragment implements View.OnClickListener {

    private FragmentTabHost tabHost;
    /**
     * Assigned only in onActivityCreated, so it stays null in event mode and until the background
     * query returns; card mode shows empty labels while it is null.
     */
    private ParseUser selectedUser = null;

    public String selectedUserId = null;
    public String selectedEventId = null;
    private Button saveButton = null;
    private Button clearButton = null;

    public Boolean isCard = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live, null);

        this.tabHost = (FragmentTabHost)v.findViewById(android.R.id.tabhost);
        this.tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        Bundle b = new Bundle();
        // One Bundle is shared by every tab, so all tabs receive the three values as they stood
        // when the view was created.
        b.putBoolean("isCard", isCard);
        b.putString("selectedUserId", selectedUserId);
        b.putString("selectedEventId", selectedEventId);

        this.tabHost.addTab(this.tabHost.newTabSpec("live").setIndicator(getResources().getString(R.string.tab_live)), LiveSlidePageFragment.class, b);

        // An event always gets the event history tab. Without an event, a history tab is added
        // only outside card mode, so a card with no event shows just the live tab.
        if (selectedEventId != null) {
            this.tabHost.addTab(this.tabHost.newTabSpec("shots2").setIndicator(getResources().getString(R.string.tab_history)), EventShotsFragment.class, b);
        } else {
            if (!isCard) {
                this.tabHost.addTab(this.tabHost.newTabSpec("shots").setIndicator(getResources().getString(R.string.tab_history)), LiveHistoryFragment.class, b);
            }
        }

        this.saveButton = (Button)v.findViewById(R.id.buttonSave);
        this.saveButton.setOnClickListener(this);

        this.clearButton = (Button)v.findViewById(R.id.buttonClear);
        this.clearButton.setOnClickListener(this);

        // Save and clear act on local live shots, so both are hidden when viewing a card or an
        // event.
        if (isCard || selectedEventId != null) {
            this.saveButton.setVisibility(View.GONE);
            this.clearButton.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.tabHost = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Event mode needs no user, since updateInterface reads the event object. With no user id,
        // the currently logged-in user is used.
        if (selectedEventId != null) {
            postCreate();
        } else if (selectedUserId == null) {
            this.selectedUser = ParseUser.getCurrentUser();
            this.postCreate();

        } else {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", selectedUserId);
            query.findInBackground(new FindCallback<ParseUser>() {

                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    // The first match becomes the selected user. Any exception here, such as from
                    // an empty result list, is swallowed, leaving selectedUser null and the labels
                    // unrefreshed until the next onResume.
                    try {
                        selectedUser = objects.get(0);
                        postCreate();
                    } catch (Exception ee) {

                    }
                }
            });
        }
    }

    private void postCreate() {
        // The refresh is moved to the UI thread because postCreate can be called from the query
        // callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInterface(false);
            }
        });
    }

    public void onResume() {
        super.onResume();

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateInterface(false);
            }
        });

        // Registering in onResume and unregistering in onPause limits shot-event refreshes to the
        // period while the fragment is resumed.
        FWDEventBus.getInstance().register(this);
    }

    public void onPause() {
        super.onPause();
        FWDEventBus.getInstance().unregister(this);
    }

    @Subscribe public void onShotEvent(ShotEvent event) {
        // Update the interface on the UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInterface(true);
            }
        });
    }

    private void updateInterface(boolean animated) {

        TextView powerScoreLabel = (TextView)this.getView().findViewById(R.id.powerScoreLabel);
        TextView totalShotsLabel = (TextView)this.getView().findViewById(R.id.totalShotsLabel);

        if (selectedEventId != null) {

            // Event figures come from a static field on EventDetailsFragment rather than from
            // selectedEventId, so that field must already hold the event. The shot count is the
            // sum of slap and snap counts.
            ParseObject selectedEvent = EventDetailsFragment.selectedEvent;
            int powerScore = selectedEvent.getInt("averageScore");
            int shotCount = selectedEvent.getInt("slapCount") + selectedEvent.getInt("snapCount");

            // %04d zero-pads to four digits, so 37 shows as "0037"; values above 9999 print in
            // full.
            powerScoreLabel.setText(String.format("%04d", powerScore));
            totalShotsLabel.setText(String.format("%04d", shotCount));
        } else if (isCard) {

            if (selectedUser != null) {

                int powerScore = selectedUser.getInt("averageScore");
                int greenShots = selectedUser.getInt("efficiencyGreen");
                int yellowShots = selectedUser.getInt("efficiencyYellow");
                int redShots = selectedUser.getInt("efficiencyRed");
                // In card mode the total is the sum of the three efficiency counts; for example, 5
                // green, 3 yellow and 2 red give "0010".
                int shotCount = greenShots + yellowShots + redShots;

                powerScoreLabel.setText(String.format("%04d", powerScore));
                totalShotsLabel.setText(String.format("%04d", shotCount));
            } else {
                powerScoreLabel.setText("");
                totalShotsLabel.setText("");
            }
        } else {
            // Outside event and card modes, the figures are read from the local database on every
            // refresh.
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            powerScoreLabel.setText(String.format("%04d", dbHelper.getPowerScore()));
            totalShotsLabel.setText(String.format("%04d", dbHelper.getShotCount()));
        }
    }

    @Override
    public void onClick(View v) {

        // Buttons are matched by reference against the stored fields.
        if (v == this.saveButton) {

            Intent intent = new Intent(getActivity(), LiveSaveActivity.class);
            getActivity().startActivity(intent);
        } else if (v == this.clearButton) {

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.discard_title)
                    .setMessage(R.string.discard_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                            dbHelper.deleteAllLiveShots();

                            // Posting a ShotEvent after the delete makes registered subscribers
                            // refresh, including this fragment, whose labels then show the
                            // database values read after the deletion.
                            FWDEventBus.getInstance().post(new ShotEvent(null, false));
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }
}
