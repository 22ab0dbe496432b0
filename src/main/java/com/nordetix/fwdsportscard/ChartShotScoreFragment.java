/*
 * Plots power scores as a line chart, with a thinner orange line at the average score. The source
 * is chosen in a fixed priority: first a selected event's packed shots file, then one point per
 * event for a card user (that event's averageScore), otherwise the local live shots. The event and
 * card sources clear the chart and then fill it in Parse background callbacks, while the local
 * source fills it at once. Scores are clamped to 0..8000 before plotting. Only in non-card mode
 * does onResume refresh the chart and register for ShotEvents.
 */
package com.nordetix.fwdsportscard;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fima.chartview.ChartView;
import com.fima.chartview.LabelAdapter;
import com.fima.chartview.LinearSeries;
import com.fima.chartview.SmoothLinearSeries;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ChartShotScoreFragment extends Fragment {
	ChartView chartView;
	
    public Boolean isCard = false;
    private ParseUser selectedUser = null;
    public String selectedUserId = null;
	public String selectedEventId = null;


    /**
     * Left-axis label adapter that reuses the TextView it is given. Only indexes 1 through 8 get a
     * value, formatted with no decimals; index 0 and index 9 and above are left blank.
     */
    public class ValueLabelAdapter extends LabelAdapter {

		private final Context mContext;

		public ValueLabelAdapter(Context context,
				LabelOrientation orientation) {
			mContext = context;
		}

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
        	 if (convertView == null) {
                 convertView = new TextView(mContext);
             }
        	 TextView labelTextView = (TextView) convertView;
             labelTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
             labelTextView.setPadding(8, 0, 8, 0);
             if (index > 0 && index < 9){   // just skip the extremes
                 labelTextView.setText(String.format("%.0f", this.getItem(index)));
             } else {
            	 labelTextView.setText("");
             }
             
             return convertView;
        }

	}

    public enum LabelOrientation {
        HORIZONTAL,
        VERTICAL
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_linechart, container, false);

        chartView = (ChartView) rootView.findViewById(R.id.chart_view);

        // Adds an empty placeholder series. Every updateInterface branch clears the series before
        // adding its own.
        LinearSeries series = new LinearSeries();
        series.setLineColor(0xFF259FDC);
        series.setLineWidth(6);
        chartView.addSeries(series);

        chartView.setLeftLabelAdapter(new ValueLabelAdapter(getActivity(), LabelOrientation.VERTICAL));

        // In card mode each x step is one event, otherwise one shot. The label is fixed when the
        // view is created, based on isCard at that moment.
        if (isCard) {
            chartView.xLabel = this.getResources().getString(R.string.header_events);
        } else {
            chartView.xLabel = this.getResources().getString(R.string.shots);
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    	// Same user resolution as the efficiency chart. A failed or empty query is caught and
    	// ignored, leaving selectedUser null and the card chart empty.
    	if (selectedEventId != null) {
    		postCreate();
    	} else if (selectedUserId == null) {
            selectedUser = ParseUser.getCurrentUser();
            postCreate();
        }
        else {
        	ParseQuery<ParseUser> query = ParseUser.getQuery();
			query.whereEqualTo("objectId", selectedUserId);
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> users, ParseException e) {
                	try {
		                selectedUser = users.get(0);
		                postCreate();
                	} catch (Exception ex) {
                	}
                }
            });
        }
    }
    
    private void postCreate() {
  	  getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
          	  updateInterface(false);
            }
        });
    }

	@Override
	public void onResume() {
		super.onResume();
        // Card mode skips both the refresh and the bus registration. onPause applies the same
        // check, so registering and unregistering stay paired.
        if (!isCard) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInterface(false);
                }
            });
            FWDEventBus.getInstance().register(this);
        }
	}

	@Override
	public void onPause() {
		super.onPause();

        if (!isCard) {
            FWDEventBus.getInstance().unregister(this);
        }
	}

	@Subscribe
	public void onShotEvent(final ShotEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
          	  updateInterface(true);
            }
        });
	}

	private void updateInterface(boolean live) {
		
		if (selectedEventId != null) {
			
			// Clears the chart right away so the old lines vanish while the shots file downloads.
			chartView.clearSeries();
			chartView.invalidate();
			ParseObject event =  EventDetailsFragment.selectedEvent;

			chartView.playerCategory = event.getInt("profileCategory");		

			ParseFile shotsFile = (ParseFile) event.get("shots");
			
			shotsFile.getDataInBackground(new GetDataCallback() {
			    @Override
			    public void done(byte[] data, ParseException e) {
			    	if (e == null) {

			    	// Layout: a 1-byte version, a 4-byte little-endian shot count, then count
			    	// records of 10 bytes each, or 16 bytes when the version is 2. For example,
			    	// version 2 with count 3 takes 1 + 4 + 48 = 53 bytes.
			    	ByteBuffer bb = ByteBuffer.wrap(data);
			    	bb.order(ByteOrder.LITTLE_ENDIAN);
			    	byte version = bb.get();
			    	int count = bb.getInt();
			    	int shotSize = 10;
			    	int index = 0;
			    	if (version == 2) {
			    		shotSize = 16;
			    	} 
			    	List<BTShot> shots = new ArrayList<BTShot>();
			    	for(int i = 0 ; i < count; i++) {	  
			    		byte[] raw = new byte[shotSize];
			    		bb.get(raw, 0, shotSize);
			    		BTShot shot = new BTShot();
			    		// Each BTShot keeps its raw record, which powerScore reads.
			    		shot.raw = raw;
			    		shots.add(shot);
			    	}

		            LinearSeries dashseries = new LinearSeries();
		            dashseries.setLineColor(0xFFF04E29);
		            dashseries.setLineWidth(3);

		            SmoothLinearSeries series = new SmoothLinearSeries();
		            series.setLineColor(0xFF259FDC);
		            series.setLineWidth(6);
		            
			    	for (BTShot shot : shots) {
			    		
			    		int powerScore = shot.powerScore();
			    		// Clamps the score to 0..8000, so the values stay within that range on the
			    		// chart.
			    		powerScore = Math.min(powerScore, 8000);
		        		powerScore = Math.max(powerScore, 0);
		        		
		        		series.addPoint(new LinearSeries.LinearPoint(index, powerScore));
		        		index++;
			    	}

		            int averageScore = event.getInt("averageScore");
		            
		            // The average line runs from x 0 to the last shot index at the event's stored
		            // averageScore. With a single shot, both points sit at x 0.
		            dashseries.addPoint(new LinearSeries.LinearPoint(0, averageScore));
		            dashseries.addPoint(new LinearSeries.LinearPoint(shots.size() - 1, averageScore));

		            chartView.addSeries(series);
		            chartView.addSeries(dashseries);
		            chartView.invalidate();
			    	}
			    }
			});
			
		} else if (isCard) {

            chartView.clearSeries();
            chartView.invalidate();

            if (selectedUser != null ) {

            	chartView.playerCategory = selectedUser.getInt("playerCategory");

                // fetch all their events

    			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Event");
    			// Fetches every Event object for the user. Points follow the order the query
    			// returns them in.
    			query.whereEqualTo("user", selectedUser);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> events, ParseException e) {
                    		if (e == null) {

    				            LinearSeries dashseries = new LinearSeries();
    				            dashseries.setLineColor(0xFFF04E29);
    				            dashseries.setLineWidth(3);

    				            SmoothLinearSeries series = new SmoothLinearSeries();
    				            series.setLineColor(0xFF259FDC);
    				            series.setLineWidth(6);
    				            
    					    	int index = 0;
    					        for (ParseObject eventObject : events) {	        	
    					    		int powerScore = eventObject.getInt("averageScore");
    					    		powerScore = Math.min(powerScore, 8000);
    				        		powerScore = Math.max(powerScore, 0);
    				        		series.addPoint(new LinearSeries.LinearPoint(index, powerScore));
    				        		index++;
    					        }
    					        
    					        // The average line uses the user's stored averageScore, not the
    					        // mean of the plotted event averages.
    					        int averageScore = selectedUser.getInt("averageScore");			            
    				            dashseries.addPoint(new LinearSeries.LinearPoint(0, averageScore));
    				            dashseries.addPoint(new LinearSeries.LinearPoint(events.size() - 1, averageScore));

    				            chartView.addSeries(series);
    				            chartView.addSeries(dashseries);
    				            chartView.invalidate();
    				            
                    		}
                    }
                });
                
            }
		} else {
        	
        	
        	ParseUser user = ParseUser.getCurrentUser();

            // set default
            chartView.playerCategory = user.getInt("playerCategory");
            
        	DatabaseHelper db = new DatabaseHelper(getActivity());

			if (db.getShotCount() > 0) {
				
	            LinearSeries dashseries = new LinearSeries();
	            dashseries.setLineColor(0xFFF04E29);
	            dashseries.setLineWidth(3);

	            SmoothLinearSeries series = new SmoothLinearSeries();
	            series.setLineColor(0xFF259FDC);
	            series.setLineWidth(6);
	            

				List<BTShot> liveShots = db.getAllLiveShots();

				int total = liveShots.size();

		    	for(int i = 0 ; i < total ; i++) {	    		
		    		BTShot shot = liveShots.get(i);
		    		
		    		int score = shot.powerScore();
	        		score = Math.min(score, 8000);
	        		score = Math.max(score, 0);
		    		// Plots the list in reverse, so with 5 shots list index 0 lands at x 4 and
		    		// index 4 at x 0.
		    		series.addPoint(new LinearSeries.LinearPoint((total - 1) - i, score));
		    	}				
				
				// The average line comes from the database's power score, not from the clamped
				// values plotted above.
				int avgPowerScore = db.getPowerScore();

	            dashseries.addPoint(new LinearSeries.LinearPoint(0, avgPowerScore));
	            dashseries.addPoint(new LinearSeries.LinearPoint(liveShots.size() - 1, avgPowerScore));
				
	            // Clears only after the new series are built, replacing the placeholder or the
	            // previous lines.
	            chartView.clearSeries();
				chartView.addSeries(series);	            
				chartView.addSeries(dashseries);	        	    				            
			} 
			else {
            	chartView.clearSeries();
	        }		
			
			chartView.invalidate();
		}
	}

	
}
