/*
 * Shows one event's shots: a header with event-wide statistics and an averaged shot row, and below
 * it a list with one row per shot. onCreateView inflates the header, and onActivityCreated
 * attaches it, fills it once, sets the unit and category labels, then fetches the event's "shots"
 * file in the background. The callback decodes the file into BTShot records, sorts them, installs
 * the adapter and refills the header with averages. EventDetailsFragment.selectedEvent and the
 * current ParseUser must be set before the fragment starts, and headerView and rawShots are shared
 * by all of these steps.
 */
package com.nordetix.fwdsportscard;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventShotsFragment extends ListFragment {
    /**
     * Inflated in onCreateView and read by every later step; it carries the same row view ids as a
     * list item, so updateStatistics can format the averaged row exactly like a shot row.
     */
    View headerView;
    /**
     * Stays null until the shots file has been decoded; updateStatistics skips the averages while
     * it is null.
     */
    public List<BTShot> rawShots = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout's own root layout parameters are not applied
        // until the ListView adds it as a header.
        headerView = inflater.inflate(R.layout.activity_live_history, null);
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setBackgroundResource(R.drawable.uiviewbackground);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header is added before any adapter is set, and passing false makes it unselectable
        // so taps on it are ignored.
        if (headerView != null) getListView().addHeaderView(headerView, null, false);
        // On this first call rawShots is still null, so the header shows the event's stored
        // figures, zero averages and "---" for speed until the download finishes.
        updateStatistics();

        setEmptyText(getResources().getString(R.string.no_shots));
        setHasOptionsMenu(true);
        // Shows the progress indicator; the fetch callback turns it off.
        setListShown(false);

        getListView().setSelector(android.R.color.transparent);
        getListView().setBackgroundColor(getResources().getColor(R.color.kColorBackground2));
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.kColorDisabled)));
        getListView().setDividerHeight(1);

        /* update units */
        TextView headerUnit1Label = (TextView)headerView.findViewById(R.id.headerUnit1Label);
        TextView headerUnit2Label = (TextView)headerView.findViewById(R.id.headerUnit2Label);
        // Only the metric setting gives km/h; any other value of "units" shows mph.
        int units = ParseUser.getCurrentUser().getInt("units");
        if (units == Constants.kUserUnitsMetric) {
            headerUnit1Label.setText("km/h");
            headerUnit2Label.setText("km/h");
        } else {
            headerUnit1Label.setText("mph");
            headerUnit2Label.setText("mph");
        }

        /* update category */
        ParseObject event = EventDetailsFragment.selectedEvent;
        TextView categoryValueLabel = (TextView)headerView.findViewById(R.id.categoryValueLabel);
        int playerCategory = event.getInt("profileCategory");
        categoryValueLabel.setText(Utility.descriptionForCategory(getActivity(), playerCategory));

        /* fetch shots */
        ParseFile shotsFile = (ParseFile) event.get("shots");
        // The callback receives either the file's bytes or a non-null exception; both paths end by
        // showing the list.
        shotsFile.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, ParseException e) {
                // The list's view is gone when the user left the screen or its tab first.
                if (getView() == null) {
                    return;
                }
                if (e == null) {
                    // Layout read here: one version byte, a little-endian 4-byte shot count, then
                    // that many fixed-size records. For example, version 2 with a count of 3 needs
                    // 1 + 4 + 3 × 16 = 53 bytes. A shorter buffer makes get throw
                    // BufferUnderflowException, which is not caught in this callback.
                    ByteBuffer bb = ByteBuffer.wrap(data);
                    bb.order(ByteOrder.LITTLE_ENDIAN);

                    byte version;
                    int shotsCount;

                    version = bb.get();
                    shotsCount = bb.getInt();

                    int shotSize = 10;
                    // Version 2 records are 16 bytes; every other version byte is read as 10-byte
                    // records.
                    if (version == 2) shotSize = 16;

                    rawShots = new ArrayList<BTShot>();

                    for (int i=0; i<shotsCount; i++) {
                        // Each record gets its own array, so every BTShot keeps separate raw
                        // bytes.
                        byte[] raw = new byte[shotSize];
                        bb.get(raw, 0, shotSize);
                        BTShot btShot = new BTShot();
                        btShot.raw = raw;
                        // The record's position in the file is kept so the list can be reordered
                        // by it.
                        btShot.order = i;
                        rawShots.add(btShot);
                    }
                    Collections.sort(rawShots, new Comparator<BTShot>() {
                        @Override
                        public int compare(BTShot o1, BTShot o2) {
                            // Larger order sorts first, so the last record in the file is shown at
                            // the top; orders 0, 1, 2 become 2, 1, 0. The subtraction cannot
                            // overflow because orders run from 0 to the count minus 1.
                            return o2.order - o1.order;
                        }
                    });
                    MyListAdapter myListAdapter = new MyListAdapter(getActivity(), R.layout.listitem_event_shot, rawShots);
                    setListAdapter(myListAdapter);

                    // Runs again now that rawShots is filled, replacing the zero averages in the
                    // header.
                    updateStatistics();

                }
                // Also runs when the fetch failed; with no adapter set the list then shows the "no
                // shots" empty text.
                setListShown(true);
            }
        });
    }

    /**
     * Fills the header: event-level figures from the Parse object, then an averaged shot row from
     * rawShots formatted the same way as the adapter's rows. It is called before and after the
     * download, so every label is rewritten on each call.
     */
    private void updateStatistics() {
        ParseObject selectedEvent = EventDetailsFragment.selectedEvent;

        /* extract event data */
        int shotCount = selectedEvent.getInt("snapCount") + selectedEvent.getInt("slapCount");
        int maximumScore = selectedEvent.getInt("maximumScore");
        float averagePuckVelocity = (float) selectedEvent.getDouble("averagePuckVelocity");
        int playerCategory = selectedEvent.getInt("profileCategory");

        /* update global stats  */
        int totalShotCount = selectedEvent.getInt("snapCount") + selectedEvent.getInt("slapCount");
        int shotEfficiencyGreen = selectedEvent.getInt("efficiencyGreen");
        int shotEfficiencyYellow = selectedEvent.getInt("efficiencyYellow");
        int shotEfficiencyRed = selectedEvent.getInt("efficiencyRed");

        ShotStatisticsView snapshotStatsView = (ShotStatisticsView)headerView.findViewById(R.id.snapshotStatsView);
        snapshotStatsView.setMaximumScore(maximumScore);

        // Below the minimum shot count the view is given -1.0 instead of an average velocity.
        if (totalShotCount >= Constants.kMinimumShotsForAverage) {
            snapshotStatsView.setAveragePuckVelocity(Utility.adjustedAveragePuckVelocity(averagePuckVelocity, playerCategory));
        } else {
            snapshotStatsView.setAveragePuckVelocity(-1.0F);
        }

        ShotStatistics2View slapshotStatsView = (ShotStatistics2View)headerView.findViewById(R.id.slapshotStatsView);
        slapshotStatsView.setCount(shotEfficiencyGreen, shotEfficiencyYellow, shotEfficiencyRed);

        /* build view holder */
        ViewHolder holder = new ViewHolder();
        holder.cellShotTypeLabel = (TextView)headerView.findViewById(R.id.cellShotTypeLabel);
        holder.cellPuckSpeedLabel = (TextView)headerView.findViewById(R.id.cellPuckSpeedLabel);
        holder.cellPuckSpeedFractionLabel = (TextView)headerView.findViewById(R.id.cellPuckSpeedFractionLabel);
        holder.cellFlexGainLabel = (TextView)headerView.findViewById(R.id.cellFlexGainLabel);
        holder.cellFlexGainFractionLabel = (TextView)headerView.findViewById(R.id.cellFlexGainFractionLabel);
        holder.cellShotTimeLabel = (TextView)headerView.findViewById(R.id.cellShotTimeLabel);
        holder.cellShotTimeMSLabel = (TextView)headerView.findViewById(R.id.cellShotTimeFractionLabel);
        holder.cellShotAngleLabel = (TextView)headerView.findViewById(R.id.cellShotAngleLabel);
        holder.cellShotAccelerationLabel = (TextView)headerView.findViewById(R.id.cellShotAccelerationLabel);
        holder.cellShotAccelerationFractionLabel = (TextView)headerView.findViewById(R.id.cellShotAccelerationFractionLabel);
        holder.cellShotAngularRateLabel = (TextView)headerView.findViewById(R.id.cellShotAngularRateLabel);
        holder.cellShotScoreLabel = (TextView)headerView.findViewById(R.id.cellShotScoreLabel);
        holder.ledView1 = headerView.findViewById(R.id.ledView1);
        holder.ledView2 = headerView.findViewById(R.id.ledView2);
        holder.ledView3 = headerView.findViewById(R.id.ledView3);
        holder.ledView4 = headerView.findViewById(R.id.ledView4);
        holder.ledView5 = headerView.findViewById(R.id.ledView5);
        holder.ledView6 = headerView.findViewById(R.id.ledView6);
        holder.ledView7 = headerView.findViewById(R.id.ledView7);

        /* calcola la media delle caratteristiche dei tiri */
        float shotSpeed = 0.0F;
        float flexGain = 0.0F;
        float shotDuration = 0;
        float shotAcceleration = 0.0F;
        int shotAngle = 0;
        int shotAngularRate = 0;
        int shotScore = 0;

        // Averaging needs decoded shots and a positive event count, which also rules out division
        // by zero.
        if (rawShots != null && shotCount > 0) {
            // Sums are kept in double and each raw field is divided by 100 before adding, matching
            // the scaling used for single-shot rows.
            double shotSpeedTotal = 0.0F;
            double flexGainTotal = 0.0F;
            double shotDurationTotal = 0;
            double shotAccelerationTotal = 0.0F;
            double shotAngleTotal = 0.0F;
            double shotAngularRateTotal = 0.0F;
            // Power scores are summed as a long and integer-divided, so the average truncates:
            // scores 250 and 251 over 2 shots give 250.
            long powerScoreTotal = 0;

            for (BTShot btShot : this.rawShots) {

                shotSpeedTotal += (btShot.velocity() / 100.0);
                flexGainTotal += (btShot.flexGainValue() / 100.0);
                shotDurationTotal += (btShot.duration());
                shotAccelerationTotal += (btShot.acceleration() / 100.0);
                shotAngleTotal += (btShot.angle() / 100.0);
                shotAngularRateTotal += (btShot.angularRate() / 100.0);
                powerScoreTotal += (long)(btShot.powerScore());
            }
            shotSpeed = (float)(shotSpeedTotal / shotCount);
            flexGain = (float)(flexGainTotal / shotCount);
            shotDuration = (float)(shotDurationTotal / shotCount);
            shotAcceleration = (float)(shotAccelerationTotal / shotCount);
            // Casting to int truncates toward zero, so an average angle of 12.9 shows as 12.
            shotAngle = (int)(shotAngleTotal / shotCount);
            shotAngularRate = (int)(shotAngularRateTotal / shotCount);
            shotScore = (int)(powerScoreTotal / shotCount);
            Log.d("EVENTSHOT", "shotAngularRate:" + shotAngularRate + "   " + shotAngularRateTotal + "/" + shotCount);
        }

        /* aggiorna i led */
        holder.ledView1.setBackgroundColor(getResources().getColor(Utility.ledColorForShotSpeed(shotSpeed, playerCategory)));
        holder.ledView2.setBackgroundColor(getResources().getColor(Utility.ledColorForFlex(flexGain, playerCategory)));
        holder.ledView3.setBackgroundColor(getResources().getColor(Utility.ledColorForTime(shotDuration, playerCategory)));
        holder.ledView4.setBackgroundColor(getResources().getColor(Utility.ledColorForAngle(shotAngle, playerCategory)));
        holder.ledView5.setBackgroundColor(getResources().getColor(Utility.ledColorForAcceleration(shotAcceleration, playerCategory)));
        holder.ledView6.setBackgroundColor(getResources().getColor(Utility.ledColorForAngularRate(shotAngularRate, playerCategory)));
        holder.ledView7.setBackgroundColor(getResources().getColor(Utility.ledColorForScore(shotScore, playerCategory)));

        /* aggiorna i parametri del tiro */
        ParseUser currentUser = ParseUser.getCurrentUser();
        int units = currentUser.getInt("units");
        // Only speed and flex are converted; time, angle, acceleration, angular rate and score are
        // shown unchanged.
        if (units != Constants.kUserUnitsMetric) { // miglia
            shotSpeed *= Constants.kMetricToImperialRatio;
            flexGain *= Constants.kMetricToImperialRatio;
        }

        int whole;
        int decimal;

        if (shotSpeed > 0) {

            // Example: 87.46 gives whole 87 and floor(4.6) = 4, shown as "087" and "4".
            whole = (int) Math.floor(shotSpeed);
            decimal = (int) Math.floor(10.0 * (shotSpeed - whole));

            holder.cellPuckSpeedLabel.setText(String.format("%03d", whole));
            holder.cellPuckSpeedFractionLabel.setText(String.format("%1d", decimal));
        }
        else {

            // A speed of zero or less, as with no averages, is shown as dashes.
            holder.cellPuckSpeedLabel.setText("---");
            holder.cellPuckSpeedFractionLabel.setText("");
        }

        // Duration is padded to four digits and split as d.dd plus a last digit: 1234 shows "1.23"
        // and "4", and 56 becomes "0056" and shows "0.05" and "6". A five-digit value such as
        // 12345 still shows only its first four digits.
        String shotDurationString = String.format("%04d", (int) shotDuration);
        holder.cellShotTimeLabel.setText(shotDurationString.substring(0,1) + "." + shotDurationString.substring(1,3));
        holder.cellShotTimeMSLabel.setText(shotDurationString.substring(3,4));

        // Same whole and tenths split as speed, without the dash case: 12.5 shows "012" and "5".
        whole = (int) Math.floor(shotAcceleration);
        decimal = (int) Math.floor(10.0 * (shotAcceleration - whole));

        holder.cellShotAccelerationLabel.setText(String.format("%03d", whole));
        holder.cellShotAccelerationFractionLabel.setText(String.format("%1d", decimal));
        // Angle and angular rate are already truncated ints, padded to three and four digits.
        holder.cellShotAngleLabel.setText(String.format("%03d", shotAngle));
        holder.cellShotAngularRateLabel.setText(String.format("%04d", shotAngularRate));

        // The whole part is cut toward zero and the tenths come from the magnitude, so -12.56
        // gives "-12" and "5" as 12.56 gives "+12" and "5".
        whole = (int) flexGain;
        decimal = (int) Math.floor(10.0 * Math.abs(flexGain - whole));
        // The sign is written by hand because %02d with a plus flag would not give the same width.
        if (flexGain >= 0) {
            holder.cellFlexGainLabel.setText(String.format("+%02d", whole));
        }
        else {

            holder.cellFlexGainLabel.setText(String.format("-%02d", -whole));
        }
        holder.cellFlexGainFractionLabel.setText(String.format("%1d", decimal));
        // Score is padded to four digits, so 87 shows "0087".
        holder.cellShotScoreLabel.setText(String.format("%04d", shotScore));
    }

    /**
     * An inner class so it can reach the fragment's getResources and colours; each row also reads
     * selectedEvent and the current user every time it is bound.
     */
    public class MyListAdapter extends ArrayAdapter<BTShot> {
        /**
         * Used only to get the layout inflater for new rows.
         */
        Context myContext = null;

        public MyListAdapter(Context context, int textViewResourceId, List<BTShot> rawShots) {
            super(context, textViewResourceId, rawShots);
            this.myContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the tag, which avoids repeated findViewById
            // calls; every label is rewritten below, so no value from a row's earlier shot
            // survives.
            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) this.myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.listitem_event_shot, parent, false);
                holder = new ViewHolder();
                holder.cellShotTypeLabel = (TextView)v.findViewById(R.id.cellShotTypeLabel);
                holder.cellPuckSpeedLabel = (TextView)v.findViewById(R.id.cellPuckSpeedLabel);
                holder.cellPuckSpeedFractionLabel = (TextView)v.findViewById(R.id.cellPuckSpeedFractionLabel);
                holder.cellFlexGainLabel = (TextView)v.findViewById(R.id.cellFlexGainLabel);
                holder.cellFlexGainFractionLabel = (TextView)v.findViewById(R.id.cellFlexGainFractionLabel);
                holder.cellShotTimeLabel = (TextView)v.findViewById(R.id.cellShotTimeLabel);
                holder.cellShotTimeMSLabel = (TextView)v.findViewById(R.id.cellShotTimeFractionLabel);
                holder.cellShotAngleLabel = (TextView)v.findViewById(R.id.cellShotAngleLabel);
                holder.cellShotAccelerationLabel = (TextView)v.findViewById(R.id.cellShotAccelerationLabel);
                holder.cellShotAccelerationFractionLabel = (TextView)v.findViewById(R.id.cellShotAccelerationFractionLabel);
                holder.cellShotAngularRateLabel = (TextView)v.findViewById(R.id.cellShotAngularRateLabel);
                holder.cellShotScoreLabel = (TextView)v.findViewById(R.id.cellShotScoreLabel);
                holder.ledView1 = v.findViewById(R.id.ledView1);
                holder.ledView2 = v.findViewById(R.id.ledView2);
                holder.ledView3 = v.findViewById(R.id.ledView3);
                holder.ledView4 = v.findViewById(R.id.ledView4);
                holder.ledView5 = v.findViewById(R.id.ledView5);
                holder.ledView6 = v.findViewById(R.id.ledView6);
                holder.ledView7 = v.findViewById(R.id.ledView7);
                v.setTag(holder);
            }
            else {

                holder = (ViewHolder)v.getTag();
            }

            // The ListView hides the header from the adapter, so position 0 here is the first
            // shot, which after sorting is the last one in the file.
            BTShot btShot = this.getItem(position);

            // Any type other than the snapshot constant is labelled as a slapshot.
            if (btShot.type() == Constants.kShotTypeSnapshot) {

                holder.cellShotTypeLabel.setText(v.getResources().getString(R.string.snapshot_short));
                // getResources here resolves to the enclosing fragment, so it needs the fragment
                // to be attached.
                holder.cellShotTypeLabel.setTextColor(getResources().getColor(R.color.kColorSnapshot));
            }
            else {

                holder.cellShotTypeLabel.setText(v.getResources().getString(R.string.slapshot_short));
                holder.cellShotTypeLabel.setTextColor(getResources().getColor(R.color.kColorSlapshot));
            }
            // Same divide-by-100 scaling as the header averages, but applied to one shot.
            float shotSpeed = (float) (btShot.velocity() / 100.0);
            float flexGain = (float) (btShot.flexGainValue() / 100.0);
            float shotAcceleration = (float) (btShot.acceleration() / 100.0);
            float shotDuration = btShot.duration();
            int shotAngle = (int) (btShot.angle() / 100.0);
            int shotAngularRate = (int) (btShot.angularRate() / 100.0);
            int shotScore = btShot.powerScore();


            /* update led */
            ParseObject event = EventDetailsFragment.selectedEvent;
            int playerCategory = event.getInt("profileCategory");
            // As in the header, LED colours use the values before conversion to imperial units.
            holder.ledView1.setBackgroundColor(getResources().getColor(Utility.ledColorForShotSpeed(shotSpeed, playerCategory)));
            holder.ledView2.setBackgroundColor(getResources().getColor(Utility.ledColorForFlex(flexGain, playerCategory)));
            holder.ledView3.setBackgroundColor(getResources().getColor(Utility.ledColorForTime(shotDuration, playerCategory)));
            holder.ledView4.setBackgroundColor(getResources().getColor(Utility.ledColorForAngle(shotAngle, playerCategory)));
            holder.ledView5.setBackgroundColor(getResources().getColor(Utility.ledColorForAcceleration(shotAcceleration, playerCategory)));
            holder.ledView6.setBackgroundColor(getResources().getColor(Utility.ledColorForAngularRate(shotAngularRate, playerCategory)));
            holder.ledView7.setBackgroundColor(getResources().getColor(Utility.ledColorForScore(shotScore, playerCategory)));

            /* aggiorna i parametri del tiro */
            ParseUser currentUser = ParseUser.getCurrentUser();
            int units = currentUser.getInt("units");
            // Converted per row, after the LEDs are set, so only the displayed numbers change.
            if (units != Constants.kUserUnitsMetric) { // miglia
                shotSpeed *= Constants.kMetricToImperialRatio;
                flexGain *= Constants.kMetricToImperialRatio;
            }
            int whole;
            int decimal;

            if (shotSpeed > 0) {
                whole = (int)Math.floor(shotSpeed);
                decimal = (int)Math.floor(10.0 * (shotSpeed - whole));
                holder.cellPuckSpeedLabel.setText(String.format("%03d", whole));
                holder.cellPuckSpeedFractionLabel.setText(String.format("%1d", decimal));
            } else {
                holder.cellPuckSpeedLabel.setText("---");
                holder.cellPuckSpeedFractionLabel.setText("");
            }
            // Same four-digit split as the header: 987 shows "0.98" and "7".
            String shotDurationString = String.format("%04d", (int)shotDuration);
            holder.cellShotTimeLabel.setText(shotDurationString.substring(0, 1) + "." + shotDurationString.substring(1, 3));
            holder.cellShotTimeMSLabel.setText(shotDurationString.substring(3, 4));
            whole = (int)Math.floor(shotAcceleration);
            decimal = (int)Math.floor(10.0 * (shotAcceleration - whole));
            holder.cellShotAccelerationLabel.setText(String.format("%03d", whole));
            holder.cellShotAccelerationFractionLabel.setText(String.format("%1d", decimal));
            holder.cellShotAngleLabel.setText(String.format("%03d", shotAngle));
            holder.cellShotAngularRateLabel.setText(String.format("%04d", shotAngularRate));
            // Flex uses the same sign-aware split as the header: -3.45 shows "-03" and "4".
            whole = (int)flexGain;
            decimal = (int)Math.floor(10.0 * Math.abs(flexGain - whole));
            if (flexGain >= 0) {
                holder.cellFlexGainLabel.setText(String.format("+%02d", whole));
            }
            else {
                holder.cellFlexGainLabel.setText(String.format("-%02d", -whole));
            }
            holder.cellFlexGainFractionLabel.setText(String.format("%1d", decimal));
            holder.cellShotScoreLabel.setText(String.format("%04d", shotScore));
            return v;
        }
    }

    /**
     * Holds one row's labels and seven LED views; it serves as the tag of list rows and as a
     * temporary wrapper over the header's views.
     */
    static class ViewHolder {
        TextView cellShotTypeLabel;
        TextView cellPuckSpeedLabel;
        TextView cellPuckSpeedFractionLabel;
        TextView cellFlexGainLabel;
        TextView cellFlexGainFractionLabel;
        TextView cellShotTimeLabel;
        TextView cellShotTimeMSLabel;
        TextView cellShotAngleLabel;
        TextView cellShotAccelerationLabel;
        TextView cellShotAccelerationFractionLabel;
        TextView cellShotAngularRateLabel;
        TextView cellShotScoreLabel;
        View ledView1;
        View ledView2;
        View ledView3;
        View ledView4;
        View ledView5;
        View ledView6;
        View ledView7;
    }
}
