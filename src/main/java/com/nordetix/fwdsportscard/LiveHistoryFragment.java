/*
 * Shows the stored live shots as a list under a header that sums them up, with new shots from
 * events going to the top. Shots are loaded from DatabaseHelper into rawShots, which is the same
 * list object MyListAdapter wraps, so changing rawShots and then calling notifyDataSetChanged
 * redraws the rows. onResume reloads the list and registers for ShotEvent posts until onPause.
 * Each event adds a shot or clears the list. After every load or change, updateStatistics
 * recomputes the header's best score, average speed, colour counts and average cells from the
 * database, using the current user's category and units.
 */
package com.nordetix.fwdsportscard;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LiveHistoryFragment extends ListFragment {
	/**
	 * Built in onActivityCreated over rawShots. onResume and onShotEvent call notifyDataSetChanged
	 * on it, so they rely on onActivityCreated having run first.
	 */
	private MyListAdapter adapter = null;
	/**
	 * Inflated in onCreateView and attached as the list header. It holds the summary views and the
	 * average cells that updateStatistics fills in on every refresh.
	 */
	View headerView = null;
	/**
	 * Backing list of the adapter. ArrayAdapter keeps this list object rather than a copy, so
	 * edits made here are what the rows show after notifyDataSetChanged.
	 */
	public List<BTShot> rawShots = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent because onActivityCreated attaches it to the list as a header
		// view.
		headerView = inflater.inflate(R.layout.activity_live_history, null);
		View rootView = super.onCreateView(inflater,container,savedInstanceState);
		rootView.setBackgroundResource(R.drawable.uiviewbackground);
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		DatabaseHelper db = new DatabaseHelper(getActivity());
		// The list starts as every stored live shot, and the header statistics are filled before
		// the adapter is built.
		rawShots = db.getAllLiveShots();
		updateStatistics();
		adapter = new MyListAdapter(getActivity(), R.layout.listitem_shot, rawShots);
		// The header is added before setListAdapter because on older platform versions adding a
		// header after the adapter is set throws. Passing false makes the header row unselectable.
		if (headerView != null)
			getListView().addHeaderView(headerView, null, false);
		
		setListAdapter(adapter);

		setEmptyText(getResources().getString(R.string.no_shots));

		setHasOptionsMenu(true);
		
		// A transparent selector means touching a row draws no highlight.
		getListView().setSelector(android.R.color.transparent);
		getListView().setBackgroundColor(getResources().getColor(R.color.kColorBackground2));
		getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.kColorDisabled)));
		getListView().setDividerHeight(1);
		
		TextView headerUnit1Label = (TextView)headerView.findViewById(R.id.headerUnit1Label);
		TextView headerUnit2Label = (TextView)headerView.findViewById(R.id.headerUnit2Label);
		// Both header unit labels follow the user's units setting, so they match the converted
		// values that updateStatistics writes into the header cells.
		ParseUser currentUser = ParseUser.getCurrentUser();
		int units = currentUser.getInt("units"); // 1 for km/h, anything else for mph
		if (units==Constants.kUserUnitsMetric) {
			headerUnit1Label.setText("km/h");
			headerUnit2Label.setText("km/h");
		} else {
			headerUnit1Label.setText("mph");
			headerUnit2Label.setText("mph");
		}
		TextView categoryValueLabel = (TextView)headerView.findViewById(R.id.categoryValueLabel);
		// The category label uses the same user field that the LED and bucket thresholds are
		// chosen by.
		int playerCategory = currentUser.getInt("playerCategory");
		categoryValueLabel.setText(Utility.descriptionForCategory(getActivity(), playerCategory));
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the adapter along with the view. If the view is rebuilt, onActivityCreated creates
		// a new adapter and adds the header again.
		setListAdapter(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		DatabaseHelper db = new DatabaseHelper(getActivity());
		// Reloads in place rather than assigning a new list, because the adapter holds this same
		// list object. clear followed by addAll keeps that link.
		rawShots.clear();
		rawShots.addAll(db.getAllLiveShots());
		adapter.notifyDataSetChanged();
		updateStatistics();
		// Registering only while resumed keeps shot events from reaching the fragment while it is
		// paused.
		FWDEventBus.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		FWDEventBus.getInstance().unregister(this);
	}

    /**
     * Caches a row's child views, so getView looks them up only when it inflates a row.
     * updateStatistics reuses it to address the matching cells inside the header.
     */
    static class ViewHolder {
        TextView cellShotIndexLabel;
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

    /**
     * Adapter over rawShots that binds one BTShot per row: the timestamp, the type label, seven
     * LED colours and the formatted measurements.
     */
    public class MyListAdapter extends ArrayAdapter<BTShot> {
        Context myContext;
    	public MyListAdapter(Context context, int textViewResourceId, List<BTShot> rawShots) {
    		super(context, textViewResourceId, rawShots);
            myContext = context;
    	}
    
	    @Override
	    public View getView(int position, View v, ViewGroup parent) {
	    	ViewHolder holder = null;
	        // A new row is inflated and its views are cached only when the list passes no recycled
	        // row. A recycled row brings its ViewHolder back through its tag.
	        if (v == null) {
	            LayoutInflater inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = inflater.inflate(R.layout.listitem_shot, parent, false);
	            holder = new ViewHolder();
	            holder.cellShotIndexLabel = (TextView)v.findViewById(R.id.cellShotIndexLabel);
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
	        } else {
	            holder = (ViewHolder) v.getTag();
	        }

	        // getItem reads from rawShots, so the position follows whatever order that list
	        // currently has.
	        BTShot rowItem = getItem(position);
	    	String timestampString = Utility.timestampStringFromDate(getContext(), rowItem.timestamp());
	    	holder.cellShotIndexLabel.setText(timestampString);
	        // Any type other than kShotTypeSnapshot is shown as a slapshot, with that label and
	        // colour.
	        if (rowItem.type() == Constants.kShotTypeSnapshot) {
	        	holder.cellShotTypeLabel.setText(getResources().getString(R.string.snapshot_short));
	        	holder.cellShotTypeLabel.setTextColor(getResources().getColor(R.color.kColorSnapshot));
	        } else {
	        	holder.cellShotTypeLabel.setText(getResources().getString(R.string.slapshot_short));
	        	holder.cellShotTypeLabel.setTextColor(getResources().getColor(R.color.kColorSlapshot));
	        }
	    	
	        ParseUser currentUser = ParseUser.getCurrentUser();
	        
	        // colour the LEDs
	        int playerCategory = currentUser.getInt("playerCategory");
	        // Speed, flex gain and acceleration are stored in hundredths, so a velocity of 8523
	        // becomes 85.23. Duration is used as stored, and angle and angular rate are cut to
	        // whole numbers after dividing by 100.
	        float shotSpeed = (float)(rowItem.velocity() / 100.0); // kilometres per hour
	    	float flexGain = (float)(rowItem.flexGainValue() / 100.0);
	    	float shotAcceleration = (float)(rowItem.acceleration() / 100.0);
	    	float shotDuration = (float)(rowItem.duration());
	    	int shotAngle = (int)(rowItem.angle() / 100.0);
	    	int shotAngularRate = (int)(rowItem.angularRate() / 100.0);
	    	int shotScore = rowItem.powerScore();
			// The LED colours are chosen from the metric values before the units branch below, so
			// a shot's colours do not change with the display units.
			holder.ledView1.setBackgroundColor(getResources().getColor(Utility.ledColorForShotSpeed(shotSpeed,playerCategory)));
			holder.ledView2.setBackgroundColor(getResources().getColor(Utility.ledColorForFlex(flexGain,playerCategory)));
			holder.ledView3.setBackgroundColor(getResources().getColor(Utility.ledColorForTime(shotDuration,playerCategory)));
			holder.ledView4.setBackgroundColor(getResources().getColor(Utility.ledColorForAngle(shotAngle,playerCategory)));
			holder.ledView5.setBackgroundColor(getResources().getColor(Utility.ledColorForAcceleration(shotAcceleration,playerCategory)));
			holder.ledView6.setBackgroundColor(getResources().getColor(Utility.ledColorForAngularRate(shotAngularRate,playerCategory)));
			holder.ledView7.setBackgroundColor(getResources().getColor(Utility.ledColorForScore(shotScore,playerCategory)));

			// get the values to represent
	        int units = currentUser.getInt("units"); // 1 for km/h, anything else for mph
	        if (units!=Constants.kUserUnitsMetric) {
	        	// kMetricToImperialRatio converts km/h to mph, so 100 km/h becomes 62.1 mph. Flex
	        	// gain is converted the same way.
	        	shotSpeed = (float)(shotSpeed*Constants.kMetricToImperialRatio);
	        	flexGain = (float)(flexGain*Constants.kMetricToImperialRatio);
	        }
	        
	        // Zero or negative speed shows "---" with an empty fraction. Otherwise the whole part
	        // and the tenths are shown separately: 85.23 gives "085" and "2" (the floor of 10 ×
	        // 0.23).
	        if (shotSpeed > 0) {
	        	int i = (int)Math.floor(shotSpeed);
	        	int f = (int)Math.floor(10 * (shotSpeed-i));
		        holder.cellPuckSpeedLabel.setText(String.format("%03d", i));
		        holder.cellPuckSpeedFractionLabel.setText(String.format("%1d", f));
	        } else {
		        holder.cellPuckSpeedLabel.setText("---");
		        holder.cellPuckSpeedFractionLabel.setText("");
	        }
	        
	        // Duration is padded to four digits and split into one digit, a point, two digits, and
	        // a last digit in its own label. So 1234 gives "1.23" and "4", and 87 becomes "0087",
	        // which gives "0.08" and "7".
	        String shotDurationString = String.format("%04d", (int)shotDuration);
	        holder.cellShotTimeLabel.setText(shotDurationString.substring(0,1)+"."+shotDurationString.substring(1,3));
	        holder.cellShotTimeMSLabel.setText(shotDurationString.substring(3,4));
	        
	        // Acceleration uses the same whole and tenths split as speed but has no zero check, so
	        // 12.37 gives "012" and "3".
	        int i = (int)Math.floor(shotAcceleration);
        	int f = (int)Math.floor(10 * (shotAcceleration-i));
	        holder.cellShotAccelerationLabel.setText(String.format("%03d", i));        
	        holder.cellShotAccelerationFractionLabel.setText(String.format("%1d", f));
	        // Angle is padded to three digits and angular rate to four, so 45 gives "045" and 320
	        // gives "0320".
	        holder.cellShotAngleLabel.setText(String.format("%03d", shotAngle));
	        holder.cellShotAngularRateLabel.setText(String.format("%04d", shotAngularRate));
	        
        	// Flex gain always carries an explicit sign. For example, 3.45 gives "+03" and "4", and
        	// -3.45 gives "-03" and "4".
        	i = (int)flexGain;
        	// The fraction uses the absolute remainder, so it is never negative, and the sign
        	// comes only from the branch below.
        	f = (int)Math.floor(10 * Math.abs(flexGain-i));
	        if (flexGain>=0)	
				holder.cellFlexGainLabel.setText(String.format("+%02d", i));
	        else
				holder.cellFlexGainLabel.setText(String.format("-%02d", -i));
	        holder.cellFlexGainFractionLabel.setText(String.format("%1d", f));
	        
	        // The score is padded to four digits, so 87 gives "0087".
	        holder.cellShotScoreLabel.setText(String.format("%04d", shotScore));
	        
			return v;
		}
    }
	
	// Registered with the event bus in onResume, unregistered in onPause
	@Subscribe
	public void onShotEvent(final ShotEvent e) {
		// The list, adapter and view updates must run on the UI thread. The event may be posted
		// from another thread.
		getActivity().runOnUiThread(new Runnable() {
		     public void run() {
		         // A non-null shot goes to the top of the list, and a null shot empties the shown
		         // list. The header is then recomputed from the database, not from rawShots.
		         if (e.getBTShot()!=null)
		             rawShots.add(0, e.getBTShot());
		         else
		             rawShots.clear();
		         adapter.notifyDataSetChanged();
		         updateStatistics();
		     }
		});
	}
	
	// add the dbhelper reported statistics to the cells
	private void updateStatistics() {
        // Every value here is read from the database on each call, so the header reflects all
        // stored live shots whatever rawShots holds at the time.
        DatabaseHelper db = new DatabaseHelper(getActivity());
		ParseUser currentUser = ParseUser.getCurrentUser();
        int playerCategory = currentUser.getInt("playerCategory");

        // header
        int maxScore = db.getMaximumPowerScore();
        float avgPuckVelocity = db.getAveragePuckVelocity();
        ShotStatisticsView statsView = (ShotStatisticsView) headerView.findViewById(R.id.snapshotStatsView);
        statsView.setMaximumScore(maxScore);
    	// With fewer than kMinimumShotsForAverage stored shots, the category-adjusted average is
    	// withheld and -1 is passed in its place.
    	if (db.getShotCount()>=Constants.kMinimumShotsForAverage)
    		statsView.setAveragePuckVelocity(Utility.adjustedAveragePuckVelocity(avgPuckVelocity,playerCategory));
    	else
    		statsView.setAveragePuckVelocity(-1);
    	
    	ShotStatistics2View stats2View = (ShotStatistics2View)headerView.findViewById(R.id.slapshotStatsView);
    	int count = db.getShotCount();
		int greenCount = 0;
		int yellowCount = 0;
		int redCount = 0;
    	// Each power score goes into one bucket by the category thresholds: at or above the green
    	// score counts as green, otherwise at or above the yellow score counts as yellow,
    	// otherwise 1 or more counts as red. Scores of 0 or less are not counted, and with no
    	// shots all three counts stay 0.
    	if (count>0) {
    		int mid = Utility.yellowScoreForCategory(playerCategory);
    		int high = Utility.greenScoreForCategory(playerCategory);
	    	List<BTShot> shots = db.getAllLiveShots();
	    	for (int i = 0; i < shots.size(); i++) {
	        	BTShot rowItem = shots.get(i);
	        	int powerScore = rowItem.powerScore();
	            if (powerScore>=high)
	            	greenCount++;
	            else if (powerScore>=mid)
	            	yellowCount++;
	            else if (powerScore>=1)
	            	redCount++;
	        }
    	}
		stats2View.setCount(greenCount, yellowCount, redCount);

        // A throwaway ViewHolder that points at the header's cells, so the averages below go
        // through the same formatting steps as a row in getView.
        ViewHolder holder = new ViewHolder();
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
		// The averages are used as the database returns them. As in getView, they are coloured
		// before any unit conversion.
		float shotSpeed = db.getAverageShotVelocity(); // kilometres per hour
		float flexGain = db.getAverageFlexGain();
		float shotDuration = db.getAverageShotDuration();
		float shotAcceleration = db.getAverageAcceleration();
		int shotAngle = db.getAverageAngularValue();
		int shotAngularRate = db.getAverageAngularRate();
		int shotScore = db.getPowerScore();
		holder.ledView1.setBackgroundColor(getResources().getColor(Utility.ledColorForShotSpeed(shotSpeed,playerCategory)));
		holder.ledView2.setBackgroundColor(getResources().getColor(Utility.ledColorForFlex(flexGain,playerCategory)));
		holder.ledView3.setBackgroundColor(getResources().getColor(Utility.ledColorForTime(shotDuration,playerCategory)));
		holder.ledView4.setBackgroundColor(getResources().getColor(Utility.ledColorForAngle(shotAngle,playerCategory)));
		holder.ledView5.setBackgroundColor(getResources().getColor(Utility.ledColorForAcceleration(shotAcceleration,playerCategory)));
		holder.ledView6.setBackgroundColor(getResources().getColor(Utility.ledColorForAngularRate(shotAngularRate,playerCategory)));
		holder.ledView7.setBackgroundColor(getResources().getColor(Utility.ledColorForScore(shotScore,playerCategory)));

        int units = currentUser.getInt("units"); // 1 for km/h, anything else for mph
        // Like the rows, speed and flex gain are scaled by kMetricToImperialRatio only for
        // non-metric users.
        if (units!=Constants.kUserUnitsMetric) {
        	shotSpeed = (float)(shotSpeed*Constants.kMetricToImperialRatio);
        	flexGain = (float)(flexGain*Constants.kMetricToImperialRatio);
        }
        
        // The formatting matches getView: zero or negative speed shows "---", the duration splits
        // as "1.23" and "4", and acceleration and speed split into whole and tenths.
        if (shotSpeed > 0) {
        	int i = (int)Math.floor(shotSpeed);
        	int f = (int)Math.floor(10 * (shotSpeed-i));
	        holder.cellPuckSpeedLabel.setText(String.format("%03d", i));
	        holder.cellPuckSpeedFractionLabel.setText(String.format("%1d", f));
        } else {
	        holder.cellPuckSpeedLabel.setText("---");
	        holder.cellPuckSpeedFractionLabel.setText("");
        }
        
        String shotDurationString = String.format("%04d", (int)shotDuration);
        holder.cellShotTimeLabel.setText(shotDurationString.substring(0,1)+"."+shotDurationString.substring(1,3));
        holder.cellShotTimeMSLabel.setText(shotDurationString.substring(3,4));
        
        int i = (int)Math.floor(shotAcceleration);
    	int f = (int)Math.floor(10 * (shotAcceleration-i));
        holder.cellShotAccelerationLabel.setText(String.format("%03d", i));        
        holder.cellShotAccelerationFractionLabel.setText(String.format("%1d", f));
        holder.cellShotAngleLabel.setText(String.format("%03d", shotAngle));
        holder.cellShotAngularRateLabel.setText(String.format("%04d", shotAngularRate));
        
    	// Flex gain carries an explicit sign exactly as in the rows, with the tenths taken from
    	// the absolute remainder.
    	i = (int)flexGain;
    	f = (int)Math.floor(10 * Math.abs(flexGain-i));
        if (flexGain>=0)	
			holder.cellFlexGainLabel.setText(String.format("+%02d", i));
        else
			holder.cellFlexGainLabel.setText(String.format("-%02d", -i));
        holder.cellFlexGainFractionLabel.setText(String.format("%1d", f));
        
        holder.cellShotScoreLabel.setText(String.format("%04d", shotScore));

	}
}
