/*
 * Draws a three-slice pie chart of shot efficiency (yellow, red, green) from one of three sources:
 * the selected event, the totals stored on a card user, or shots in the local database.
 * onActivityCreated resolves which user to show, either the current one or one fetched by objectId
 * in the background, then calls updateInterface on the UI thread. onResume also refreshes and
 * registers on the event bus, so ShotEvents trigger a recount and NumberFormatChangedEvents reload
 * the display mode. updateInterface passes counts to PieChartView.setValues and invalidates the
 * view. The mode button switches between percentages and counts, saves the choice to
 * SharedPreferences and posts it to registered subscribers.
 */
package com.nordetix.fwdsportscard;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ChartEfficiencyFragment extends Fragment implements View.OnClickListener {
	PieChartView pieChartView;
	Button modeButton;
	String efficiencyLabels[];
	
	/**
	 * Set in onActivityCreated, either to the current user or to the result of the objectId query;
	 * it stays null if that query fails.
	 */
	private ParseUser selectedUser = null;
	public String selectedUserId = null;
	public String selectedEventId = null;
	
	/**
	 * updateButtonState reloads this from SharedPreferences, so whatever is stored there
	 * overwrites in-memory changes each time the button state refreshes.
	 */
	public int numberFormat = 0; // 0 = percentage 1 = number of shots

    /**
     * When true and selectedEventId is null, updateInterface reads the totals stored on
     * selectedUser instead of counting local shots.
     */
    public Boolean isCard = false;

	public class PieChartView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintDisabled = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

		/**
		 * Slice order is yellow, red, green. Index i selects COLORS[i], TEXTCOLORS[i] and
		 * efficiencyLabels[i], so values passed to setValues must use the same order and hold at
		 * most three entries.
		 */
		private final int[] COLORS = {
                this.getResources().getColor(R.color.kColorYellow),  // yellow
                this.getResources().getColor(R.color.kColorRed),  // red
                this.getResources().getColor(R.color.kColorGreen),  // green
        };

        private final int[] TEXTCOLORS = {Color.BLACK, Color.WHITE, Color.WHITE};

		/**
		 * Sweep angle in degrees for each slice, parallel to values. When both are null, onDraw
		 * draws a single grey disc.
		 */
		private float[] value_degree;
		private int[] values;
		/**
		 * Canvas arcs start at 3 o'clock and run clockwise, so -90 puts the first slice at 12
		 * o'clock.
		 */
		float startAngle = -90;

		public PieChartView(Context context) {
			super(context);
			
			paintDisabled.setColor(this.getResources().getColor(R.color.kColorDisabled));

		}

		/**
		 * Turns counts into sweep angles proportional to each count's share of the sum, e.g.
		 * {2,1,1} gives total 4 and sweeps 180, 90, 90. Callers pass null when they have nothing
		 * to show.
		 */
		public void setValues(int[] somevalues) {
			if (somevalues != null) {
				value_degree = new float[somevalues.length];
				values = new int[somevalues.length];
	
				float totalValue = 0;
				for (int i = 0; i < somevalues.length; i++) {
					totalValue += (float) somevalues[i];
				}
	
				for (int i = 0; i < somevalues.length; i++) {
					float val = (float) somevalues[i];
					value_degree[i] = 360 * (val / totalValue);
					values[i] = somevalues[i];
				}
			}
			else {
				value_degree = null;
				values = null;
			}

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The chart is centred in the whole canvas, with a radius of 45% of the shorter side.
			// For example, a 400x300 canvas gives centre (200,150), size 300 and radius 135.
			int mLeft = 0;
			int mTop = 0;

			int mWidth = canvas.getWidth();
			int mHeight = canvas.getHeight();

			int mRight = mLeft + mWidth;
			int mBottom = mTop + mHeight;

			// Define our chart area
			int mCenterX = (mRight + mLeft) / 2;
			int mCenterY = (mBottom + mTop) / 2;
			int mSize = Math.min(Math.abs(mRight - mLeft), Math.abs(mBottom - mTop));
			int mRadius = (int) (mSize * 0.45);
			
			RectF rectf = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius, mCenterY + mRadius);  
			
			if (values != null) {
				int totalValue = 0;
				for (int i = 0; i < values.length; i++) {
					totalValue+=values[i];
				}
				
				// Running start offset of the current slice, measured from startAngle.
				float lastValue  = 0;
				
				for (int i = 0; i < values.length; i++) {  // value_degree has as many items as labels
					
					float angle = value_degree[i];
					
					if (i > 0) {
						// Each previous sweep is truncated to whole degrees before it is added, so
						// slices start on integer angles. For example, sweeps 120.6, 119.7, 119.7
						// give starts 0, 120 and 239.
						float lastDegree = (int) value_degree[i-1];
						lastValue = lastValue + lastDegree;
					}

					// last one fills the rest of the circle
					if (i == value_degree.length -1) {
						// The last slice takes whatever is left (360 - 239 = 121 in the example),
						// so the truncation never leaves a gap in the circle.
						angle = 360.0F - lastValue;
					}
					 
					paint.setColor(COLORS[i]); 

					// Now draw the chart area for this one					
					canvas.drawArc(rectf, lastValue + startAngle, angle, true, paint);

					paintText.setColor(TEXTCOLORS[i]);
					

					// Fraction of the radius at which the label sits. Narrow slices push their
					// label further out, where the slice is wider.
					float radiusK = 0.5f;
					// Smaller segments require a larger radius so we dont get overlapping text
					if (angle < 45) {
						radiusK = 0.7f;
					} else if (angle < 90) {
						radiusK = 0.6f;
					}

					// Slices of 29 degrees or less get no text. The slice name is only drawn above
					// 55 degrees, 20 px above the centre point, while the number is drawn 20 px
					// below it.
					if (angle > 29.0f) {   // need a decent slice
						// Subtracting the mid-angle from 90 makes sin give cos(mid) and cos give
						// sin(mid), which matches canvas coordinates, where y grows downward. For
						// example, a first slice of 120 degrees has mid -30, which gives x 0.866
						// and y -0.5, up and to the right of the centre.
						double degreeToPoint = 90 - (startAngle + lastValue + (angle / 2));
						double radianToPoint = Math.toRadians(degreeToPoint);

						double x = Math.sin(radianToPoint);
						double y = Math.cos(radianToPoint);

						int mTextX = Math.round((float) mCenterX + (float) (radiusK * mRadius * x));
						int mTextY = Math.round((float) mCenterY + (float) (radiusK * mRadius * y));
						
						paintText.setTextAlign(Paint.Align.CENTER);
						
						if (angle > 55) {
							paintText.setTextSize(24);
							paintText.setTypeface(Typeface.DEFAULT);
							canvas.drawText(efficiencyLabels[i], mTextX, mTextY - 20, paintText);
						}
						
						paintText.setTextSize(36);
						paintText.setTypeface(Typeface.DEFAULT_BOLD);
						
						if (numberFormat == 0) {
							// Rounds half up with +0.5, e.g. 1 of 3 shots gives 33.33 and then 33,
							// so the shown percentages need not add up to 100.
							canvas.drawText(String.format("%d%%",(int)(100 * ((double)values[i]/totalValue) + 0.5)), mTextX, mTextY + 20, paintText);
						} else {
							canvas.drawText(String.format("%d",values[i]), mTextX, mTextY + 20, paintText);
						}
						
					}
					
				}
			}
			else {
				// Nothing to show for this one
				canvas.drawArc (rectf, 0, 360, true, paintDisabled);
				
				
			}
		}
	}
	
	/**
	 * The labels are built in the same yellow, red, green order as COLORS. The chart view is
	 * created in code and added into the layout's container. updateButtonState runs before the
	 * first draw, so the stored format is already in effect.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(
                R.layout.fragment_piechart, container, false);
        
        LinearLayout lay = (LinearLayout) rootView.findViewById(R.id.dashboard_chart_layout);
    	
        efficiencyLabels = new String[]{ 
                this.getResources().getString(R.string.medium) , 
                this.getResources().getString(R.string.bad),
                this.getResources().getString(R.string.good)
        };   

    	pieChartView = new PieChartView(getActivity());
    	
        lay.addView(pieChartView);
        
        modeButton = (Button) rootView.findViewById(R.id.buttonMode);
        modeButton.setOnClickListener(this);
        updateButtonState();
        return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    	// An event view needs no user. A null selectedUserId means the signed-in user; otherwise
    	// the user is fetched by objectId. Any error or empty result in the callback is caught and
    	// ignored, leaving selectedUser null, so card mode then shows the grey disc.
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
    	  // Wraps updateInterface in runOnUiThread so it touches views on the UI thread no matter
    	  // which thread calls postCreate.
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
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
          	  updateInterface(false);
            }
        });

		// Registration starts in onResume and ends in onPause, so bus events only reach the
		// fragment while it is resumed.
		FWDEventBus.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
        FWDEventBus.getInstance().unregister(this);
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

    @Subscribe
    public void onNumberFormatChangedEvent(NumberFormatChangedEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtonState();
                pieChartView.invalidate();
            }
        });
    }

	@Override
	public void onClick(View v) {
        if (v == modeButton) {
            // Toggles between 0 (percentage) and 1 (shot count).
            numberFormat = numberFormat == 0 ? 1 : 0;

            // save
            SharedPreferences settings = getActivity().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("pieChartViewNumberFormat", numberFormat);
            editor.commit();

            // Because this fragment is registered while resumed, it receives its own event,
            // reloads the saved format and redraws.
            FWDEventBus.getInstance().post(new NumberFormatChangedEvent());
        }
	}

    private void updateButtonState() {
        // load
        SharedPreferences settings = getActivity().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        numberFormat = settings.getInt("pieChartViewNumberFormat", 0);

        if (numberFormat == 0) {
            modeButton.setText("%");
        } else {
            modeButton.setText("#");
        }
    }

	/**
	 * Chooses the source in a fixed priority: event id first, then isCard, then the local
	 * database. All paths end with an invalidate, so onDraw picks up the new values.
	 */
	private void updateInterface(boolean live) {
		if (selectedEventId != null) {
			// Reads the event from EventDetailsFragment's static field, which must hold the event
			// whenever selectedEventId is set.
			ParseObject event = EventDetailsFragment.selectedEvent;
        	
        	int efficiencyGreenShots = event.getInt("efficiencyGreen");
        	int efficiencyYellowShots = event.getInt("efficiencyYellow");
        	int efficiencyRedShots = event.getInt("efficiencyRed");
        	
        	int totalShots = efficiencyGreenShots + efficiencyYellowShots + efficiencyRedShots;

            if (totalShots > 0) {
            	// Yellow, red, green order to match COLORS and efficiencyLabels.
            	int[] values = {efficiencyYellowShots, efficiencyRedShots, efficiencyGreenShots};
				pieChartView.setValues(values);
            } else {
            	pieChartView.setValues(null);
            }
		} else if (isCard) {
        	
        	int efficiencyGreenShots = 0;
        	int efficiencyYellowShots = 0;
        	int efficiencyRedShots = 0;
        	int totalShots = 0;
    		
        	if (selectedUser != null ) {
        		efficiencyGreenShots = selectedUser.getInt("efficiencyGreen");
        		efficiencyYellowShots = selectedUser.getInt("efficiencyYellow");
        		efficiencyRedShots = selectedUser.getInt("efficiencyRed");
        		totalShots = efficiencyGreenShots + efficiencyYellowShots + efficiencyRedShots;        		
        	}

            if (totalShots > 0) {
            	int[] values = {efficiencyYellowShots, efficiencyRedShots, efficiencyGreenShots};
				pieChartView.setValues(values);
            } else {
            	pieChartView.setValues(null);
            }
		} else {
        	// Counts only the shots returned by getAllLiveShots, using cutoffs that depend on the
        	// player category. With a yellow cutoff of 3000 and a green cutoff of 5000, a score of
        	// 5000 counts as green, 4999 as yellow and 1 as red. A score of 0 or below is not
        	// counted at all.
        	DatabaseHelper db = new DatabaseHelper(getActivity());
        	if (db.getShotCount() > 0) {
        		
        		ParseUser user = ParseUser.getCurrentUser();
        		
            	int playerCategory = user.getInt("playerCategory");
				int efficiencyGreenShots = 0;
				int efficiencyYellowShots = 0;
				int efficiencyRedShots = 0;
				
				int yellowCutoff = Utility.yellowScoreForCategory(playerCategory);
				int greenCutoff = Utility.greenScoreForCategory(playerCategory);

	        	List<BTShot> liveShots = db.getAllLiveShots();
				
				for(int i = 0  ; i < liveShots.size() ; i++) {
					BTShot shot = liveShots.get(i);
					int score = shot.powerScore();
					if (score >= greenCutoff) {
						efficiencyGreenShots++;
					}
	        		else if (score >= yellowCutoff) {
	        			efficiencyYellowShots++;
	        		}
	        		else if (score > 0) { // red
	        			efficiencyRedShots++;
	        		}					
				}				
				int[] values = {efficiencyYellowShots, efficiencyRedShots, efficiencyGreenShots};
				pieChartView.setValues(values);
					
        	}
        	else {
        	  	pieChartView.setValues(null);
        	}
		}
		
		pieChartView.invalidate();
	}

}
