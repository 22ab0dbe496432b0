/*
 * Lets the user pick game or training, enter a location and, for a game, goals and assists, then
 * on the save menu item builds a Parse "Event" from those fields, the shot statistics held by
 * DatabaseHelper, the user's profile and calibration, and a binary replay file of the live shots.
 * The two toggle buttons' selected state is the shared record of game versus training that
 * isTraining reads, and isSaving stops a second save from starting while one is pending. On server
 * success the callback clears the local live shots, adds an "Activity" entry, requests a cloud
 * score update, marks the card and activity screens dirty and closes the activity. On failure it
 * shows an error and keeps the shots for another try.
 */
package com.nordetix.fwdsportscard;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lcsky.SVProgressHUD;

public class LiveSaveFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "LiveSaveFragment";
    /**
     * Assigned in onCreateView; together with trainingButton its selected flag is the only record
     * of whether the event is a game or a training.
     */
    private Button gameButton = null;
    private Button trainingButton = null;
    /**
     * True from the start of saveEvent until the save callback runs, on success or failure; while
     * true, further save requests do nothing.
     */
    private Boolean isSaving = false;

    public LiveSaveFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        // The initial state below selects game, as in onClick's game branch, except that the goals
        // and assists views keep whatever visibility the layout gives them.
        View v = inflater.inflate(R.layout.activity_live_save, null);
        gameButton = (Button) v.findViewById(R.id.gameButton);
        gameButton.setOnClickListener(this);
        trainingButton = (Button) v.findViewById(R.id.trainingButton);
        trainingButton.setOnClickListener(this);

        gameButton.setBackground(getResources().getDrawable(R.drawable.segmentedleftorangeselected));
        gameButton.setSelected(true);
        trainingButton.setBackground(getResources().getDrawable(R.drawable.segmentedrightselected));
        trainingButton.setSelected(false);

        // Without this the fragment is not asked about menu items, so the save item would never
        // reach onOptionsItemSelected.
        this.setHasOptionsMenu(true);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item triggers work here; every item, saving or not, is still passed to the
        // superclass and its result is returned.
        switch (item.getItemId()) {
            // Save menu item
            case LiveSaveActivity.MENU_ITEM_SAVE:
                saveEvent();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Will select one of both buttons(game or training), deselect the other one and change fragment view accordingly
    @Override
    public void onClick(View v) {
        if (v == this.gameButton) {
            gameButton.setBackground(getResources().getDrawable(R.drawable.segmentedleftorangeselected));
            gameButton.setSelected(true);
            trainingButton.setBackground(getResources().getDrawable(R.drawable.segmentedrightselected));
            trainingButton.setSelected(false);

            TextView goalsLabel = (TextView)getView().findViewById(R.id.goalsLabel);
            RelativeLayout goalsGroupView = (RelativeLayout)getView().findViewById(R.id.goalsGroupView);
            TextView assistsLabel = (TextView)getView().findViewById(R.id.assistsLabel);
            RelativeLayout assistsGroupView = (RelativeLayout)getView().findViewById(R.id.assistsGroupView);
            EditText goalsField = (EditText)getView().findViewById(R.id.editTextGoals);
            EditText assistsField = (EditText)getView().findViewById(R.id.editTextAssists);

            goalsLabel.setVisibility(View.VISIBLE);
            goalsGroupView.setVisibility(View.VISIBLE);
            goalsField.setVisibility(View.VISIBLE);
            assistsLabel.setVisibility(View.VISIBLE);
            assistsGroupView.setVisibility(View.VISIBLE);
            assistsField.setVisibility(View.VISIBLE);

        } else if (v == this.trainingButton) {

            trainingButton.setBackground(getResources().getDrawable(R.drawable.segmentedrightorangeselected));
            trainingButton.setSelected(true);
            gameButton.setBackground(getResources().getDrawable(R.drawable.segmentedleftselected));
            gameButton.setSelected(false);

            TextView goalsLabel = (TextView)getView().findViewById(R.id.goalsLabel);
            RelativeLayout goalsGroupView = (RelativeLayout)getView().findViewById(R.id.goalsGroupView);
            TextView assistsLabel = (TextView)getView().findViewById(R.id.assistsLabel);
            RelativeLayout assistsGroupView = (RelativeLayout)getView().findViewById(R.id.assistsGroupView);
            EditText goalsField = (EditText)getView().findViewById(R.id.editTextGoals);
            EditText assistsField = (EditText)getView().findViewById(R.id.editTextAssists);

            // INVISIBLE keeps the hidden views' space in the layout, so the screen does not shift
            // when switching. Text already typed stays in the fields, but saveEvent leaves goals
            // and assists out of training events.
            goalsLabel.setVisibility(View.INVISIBLE);
            goalsGroupView.setVisibility(View.INVISIBLE);
            goalsField.setVisibility(View.INVISIBLE);
            assistsLabel.setVisibility(View.INVISIBLE);
            assistsGroupView.setVisibility(View.INVISIBLE);
            assistsField.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the training button rather than a separate flag, so it always agrees with the last
     * onClick or the game default set in onCreateView.
     */
    private boolean isTraining() {
        return this.trainingButton.isSelected();
    }

    private void saveEvent() {
        // The flag is set right after this check and before any database or network work, so a
        // second tap on save while the first is in flight is ignored until the callback resets it.
        if (!this.isSaving) {
            SVProgressHUD.showInView(getActivity(), getResources().getString(R.string.savingshots), true);
            this.isSaving = true;

            EditText editTextLocation = (EditText) getView().findViewById(R.id.editTextLocation);
            EditText editTextGoals = (EditText) getView().findViewById(R.id.editTextGoals);
            EditText editTextAssists = (EditText) getView().findViewById(R.id.editTextAssists);
            int goalCount = 0;
            int assistCount = 0;
            int greenCount;
            int yellowCount;
            int redCount;
            
            greenCount = yellowCount = redCount = 0;
            String stickBrandString;
            String stickModelString;

            String location = editTextLocation.getText().toString();

            // Empty or non-numeric text, such as "" or "3a", is saved as 0 rather than stopping
            // the save.
            try {
                goalCount = Integer.parseInt(editTextGoals.getText().toString());
            } catch (NumberFormatException e) {
                goalCount = 0;
            }

            try {
                assistCount = Integer.parseInt(editTextAssists.getText().toString());
            } catch (NumberFormatException e) {
                assistCount = 0;
            }

            int type = isTraining() ? Constants.kEventTypeTraining : Constants.kEventTypeGame;
            final ParseObject event = new ParseObject("Event");
            event.put("user", ParseUser.getCurrentUser());

            DatabaseHelper databaseStore = new DatabaseHelper(getActivity());

            // All statistics come from the local store at save time, before the callback deletes
            // the live shots, so they describe the same shots that go into the replay file.
            int snapshotCount = databaseStore.getSnapshotCount();
            float snapshotAverageSpeed = databaseStore.getSnapshotAverageSpeed();
            float snapshotMaximumSpeed = databaseStore.getSnapshotMaximumSpeed();
            int slapshotCount = databaseStore.getSlapshotCount();
            float slapshotAverageSpeed = databaseStore.getSlapshotAverageSpeed();
            float slapshotMaximumSpeed = databaseStore.getSlapshotMaximumSpeed();
            int powerScore = databaseStore.getPowerScore();
            int maximumPowerScore = databaseStore.getMaximumPowerScore();
            float averagePuckVelocity = databaseStore.getAveragePuckVelocity();
            float maximumPuckVelocity = databaseStore.getMaximumPuckVelocity();

            event.put("location", location);
            event.put("type", type);

            // Training events get no goalCount or assistCount column at all, rather than zeros.
            if (!isTraining()) {
                event.put("goalCount", goalCount);
                event.put("assistCount", assistCount);
            }
            
            event.put("snapCount", snapshotCount);
            event.put("snapMaximumSpeed", snapshotMaximumSpeed);
            event.put("snapAverageSpeed", snapshotAverageSpeed);
            event.put("slapCount", slapshotCount);
            event.put("slapMaximumSpeed", slapshotMaximumSpeed);
            event.put("slapAverageSpeed", slapshotAverageSpeed);
            event.put("averageScore", powerScore);
            event.put("maximumScore", maximumPowerScore);
            event.put("averagePuckVelocity", averagePuckVelocity);
            event.put("maximumPuckVelocity", maximumPuckVelocity);
            event.put("commentsCount", 0);
            event.put("likesCount", 0);

            // The current user owns the event, and anyone may read it.
            ParseACL postACL = new ParseACL(ParseUser.getCurrentUser());
            postACL.setPublicReadAccess(true);
            event.setACL(postACL);

            int totalShotsCount = databaseStore.getShotCount();
            // Sized for a five-byte header plus 16 bytes per shot counted by getShotCount, so
            // three shots give 53 bytes. Each shot's raw bytes are expected to be 16 long and the
            // live shot list to match that count, because ByteBuffer.put throws
            // BufferOverflowException on any write past the end.
            byte[] parseDataArray = new byte[16*totalShotsCount+5];
            ByteBuffer replayBuffer = ByteBuffer.wrap(parseDataArray);

            List<BTShot> liveShots = databaseStore.getAllLiveShots();

            // Header: format version followed by the little-endian shot count
            replayBuffer.put((byte) 2);
            // Lowest byte first: 300 shots (0x12C) are written as 0x2C, 0x01, 0x00, 0x00.
            replayBuffer.put((byte) (totalShotsCount & 0xFF));
            replayBuffer.put((byte) ((totalShotsCount >> 8) & 0xFF));
            replayBuffer.put((byte) ((totalShotsCount >> 16) & 0xFF));
            replayBuffer.put((byte) ((totalShotsCount >> 24) & 0xFF));

            ParseUser user = ParseUser.getCurrentUser();

            // The player's category chooses the green and yellow score thresholds used to grade
            // every shot below.
            int profileCategory = user.getInt("playerCategory");
            int YellowScoreForProfileCategory = Utility.yellowScoreForCategory(profileCategory);
            int GreenScoreForProfileCategory = Utility.greenScoreForCategory(profileCategory);

            // The shots come newest first; the file holds them oldest first, as its readers
            // (EventShotsFragment, ChartShotScoreFragment) expect.
            for(int i = liveShots.size() - 1;i >= 0;--i) {
                BTShot shot = liveShots.get(i);
                replayBuffer.put(shot.raw);

                // Compute Green/Yellow/Red score
                int powerScoreTemp = shot.powerScore();
                // Checks run from the green threshold down, so each shot lands in at most one
                // bucket. With thresholds of 80 and 50, scores 85, 60, 30 and 0 give one green,
                // one yellow, one red, and the zero score is counted nowhere.
                if (powerScoreTemp >= GreenScoreForProfileCategory) {
                    greenCount += 1;
                } else if (powerScoreTemp >= YellowScoreForProfileCategory) {
                    yellowCount += 1;
                } else if (powerScoreTemp > 0) {
                    redCount += 1;
                }
            }

            // The upload is started without a callback; the event itself is saved separately
            // further down.
            ParseFile actualFile = new ParseFile("shots.bin", parseDataArray);
            actualFile.saveInBackground();
            event.put("shots", actualFile);
            event.put("efficiencyGreen", greenCount);
            event.put("efficiencyYellow", yellowCount);
            event.put("efficiencyRed", redCount);

            // Profile and calibration values are copied onto the event, so it keeps the settings
            // in force when it was recorded even if the user changes them later.
            double height = user.getDouble("height");
            double weight = user.getDouble("weight");
            int gender = user.getInt("gender");
            int number = user.getInt("playerNumber");
            int position = user.getInt("playerPosition");
            int shoots = user.getInt("playerShoots");

            int calibrationGameType = user.getInt("calibrationGameType");
            int calibrationStickLength = user.getInt("calibrationStickLength");
            int calibrationStickFlex = user.getInt("calibrationStickFlex");
            stickBrandString = user.getString("calibrationStickBrand");
            stickModelString = user.getString("calibrationStickModel");
            // Unset means automatic, as in SensorCalibrationFragment and the sensor config.
            Boolean calibrationAutomaticThreshold = user.get("calibrationAutomaticThreshold") == null || user.getBoolean("calibrationAutomaticThreshold");
            int calibrationImpactThreshold = user.getInt("calibrationImpactThreshold");
            int calibrationShotThreshold = user.getInt("calibrationShotThreshold");

            // Brand and model are stored as empty strings instead of null, so these columns always
            // receive a string.
            if (stickBrandString == null) {
                stickBrandString = "";
            }

            if (stickModelString == null) {
                stickModelString = "";
            }

            // Save data into event columns
            event.put("calibrationGameType", calibrationGameType);
            event.put("calibrationStickLength", calibrationStickLength);
            event.put("calibrationStickFlex", calibrationStickFlex);
            event.put("calibrationStickBrand", stickBrandString);
            event.put("calibrationStickModel", stickModelString);
            event.put("calibrationAutomaticThreshold", calibrationAutomaticThreshold);
            event.put("calibrationImpactThreshold",calibrationImpactThreshold);
            event.put("calibrationShotThreshold", calibrationShotThreshold);

            // Save data into event profile columns
            event.put("profileHeight", height);
            event.put("profileWeight", weight);
            event.put("profileGender", gender);
            event.put("profileNumber", number);
            event.put("profilePosition", position);
            event.put("profileShoots", shoots);
            event.put("profileCategory", profileCategory);

            // The callback may come after the user has left this screen, so the shots are
            // cleared through the application's context.
            final Context context = getActivity().getApplicationContext();
            // The fragment's own state, such as isSaving and isAdded, is read when this callback
            // runs, not when the save starts.
            event.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {

                        // Live shots are deleted only after the server confirms the event, so a
                        // failed save leaves them in place for a retry.
                        DatabaseHelper databaseStore = new DatabaseHelper(context);
                        databaseStore.deleteAllLiveShots();

                        ParseObject activity = new ParseObject("Activity");
                        activity.put("type", "event");
                        activity.put("event", event);
                        activity.put("fromUser", ParseUser.getCurrentUser());
                        activity.put("toUser", ParseUser.getCurrentUser());

                        ParseACL postACL = new ParseACL(ParseUser.getCurrentUser());
                        postACL.setPublicReadAccess(true);
                        activity.setACL(postACL);
                        // saveEventually queues the activity entry, so it is stored once the
                        // connection allows, and nothing here waits for it.
                        activity.saveEventually();

                        // Compute user score
                        Map<String, Object> params = new HashMap<String, Object>();
                        // Pass the current user's object id.
                        params.put("user", ParseUser.getCurrentUser().getObjectId());
                        // The screen closes without waiting for the score update; once it is done
                        // the user is fetched so the card shows the new totals.
                        ParseCloud.callFunctionInBackground("updateUserScore", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                ParseUser.getCurrentUser().fetchInBackground();
                            }
                        });

                        // These static flags are set whether or not this screen is still shown, so
                        // the card and activity screens reload their data when next displayed.
                        CardFragment.isDirty = true;
                        ActivityFragment.isDirty = true;
                        // Reset before the isAdded check so a later save is not blocked even when
                        // the screen is gone.
                        isSaving = false;
                        // Left while saving: there is no screen to tell or close.
                        if (!isAdded()) {
                            return;
                        }

                        SVProgressHUD.showInViewWithoutIndicator(getActivity(), getResources().getString(R.string.eventsaved), 2.0f);
                        getActivity().finish();
                    }
                    else {
                        // The local shots and form fields are left untouched, so the user can
                        // press save again with the same data.
                        isSaving = false;
                        if (!isAdded()) {
                            return;
                        }
                        SVProgressHUD.showInViewWithoutIndicator(getActivity(), getResources().getString(R.string.eventsaved_error), 2.0f);
                    }
                }
            });
        }
    }
}
