/*
 * Draws a two-slice pie chart of slapshot versus snapshot counts and lets the user switch its
 * labels between percentages and raw counts. updateInterface takes the counts from one of three
 * sources: the event held by EventDetailsFragment, a Parse user's stored counts, or the local
 * DatabaseHelper. It hands them to the inner PieChartView, which turns them into degrees and
 * paints them. onActivityCreated works out which user to show, possibly through a background
 * query, before the first refresh; onResume refreshes again and subscribes to FWDEventBus until
 * onPause. The percent/count mode is kept in SharedPreferences and mirrored in numberFormat, which
 * onDraw reads directly.
 */
package com.nordetix.fwdsportscard;

import android.annotation.SuppressLint;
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

/**
 * updateInterface reads the public fields below, so they must be set before the fragment reaches
 * onActivityCreated; selectedEventId takes precedence over isCard, and isCard over the local
 * database.
 */
public class ChartShotTypeFragment extends Fragment implements View.OnClickListener {

    PieChartView pieChartView;
    Button modeButton;
    /**
     * Filled from the current user or from the query result; it stays null in event mode and until
     * the query returns, and card mode draws a grey disc while it is null.
     */
    private ParseUser selectedUser = null;

    public String selectedUserId = null;
    public String selectedEventId = null;
    /**
     * A value of 0 shows percentages and 1 shows counts; updateButtonState overwrites it from the
     * stored preference.
     */
    public int numberFormat = 0;
    public Boolean isCard = false;

    /**
     * Index 0 labels the slapshot slice and index 1 the snapshot slice, the same order as the
     * values arrays built in updateInterface.
     */
    String[] shotTypeLabels;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_piechart, container, false);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.dashboard_chart_layout);
        shotTypeLabels = new String[]{getResources().getString(R.string.slapshot_pie),
                getResources().getString(R.string.snapshot_pie)};

        pieChartView = new PieChartView(getActivity());
        layout.addView(pieChartView);

        // Calling updateButtonState here makes the button text and numberFormat match the saved
        // mode before the chart first draws.
        modeButton = (Button) rootView.findViewById(R.id.buttonMode);
        modeButton.setOnClickListener(this);
        updateButtonState();

        return rootView;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (selectedEventId != null) {
            // events don't require a user, show the interface
            postCreate();
        } else if (selectedUserId == null) {
            // With no explicit user id, the signed-in user is charted.
            selectedUser = ParseUser.getCurrentUser();
            postCreate();
        } else {
            // Fetches the one user whose objectId matches; onResume may already have drawn the
            // chart with selectedUser still null before this returns.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", selectedUserId);

            query.findInBackground(new FindCallback<ParseUser>() {
                public void done(List<ParseUser> objects, ParseException e) {
                    try {
                        // A null list, an empty result or any exception raised during the refresh
                        // is caught and dropped, so the chart stays as last drawn.
                        selectedUser = objects.get(0);
                        postCreate();
                    } catch (Exception ee) {
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread because it is also reached from the Parse query callback.
     */
    private void postCreate() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateInterface(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // interface
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateInterface(false);
            }
        });

        // Registering here and unregistering in onPause means bus events reach the fragment only
        // while it is resumed.
        FWDEventBus.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        FWDEventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onShotEvent(ShotEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Any new shot reloads the counts from whichever source is active.
                updateInterface(true);
            }
        });
    }

    @Subscribe
    public void onNumberFormatChangedEvent(NumberFormatChangedEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The preference is re-read instead of the local field being trusted, so every
                // subscribed chart picks up a change made from any one of them.
                updateButtonState();
                pieChartView.invalidate();
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        if (v == modeButton) {
            // Flips between 0 and 1; the new value is saved and then broadcast, and this
            // fragment's own subscriber redraws it.
            numberFormat = (numberFormat == 0) ? 1 : 0;
            // preferences
            SharedPreferences settings = getActivity().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("pieChartViewNumberFormat", numberFormat);
            // commit writes synchronously, so the value is stored before subscribers re-read it in
            // updateButtonState.
            editor.commit();
            // event
            FWDEventBus.getInstance().post(new NumberFormatChangedEvent());
        }
    }

    private void updateButtonState() {
        // preferences
        SharedPreferences settings = getActivity().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        numberFormat = settings.getInt("pieChartViewNumberFormat", 0);
        // format
        if (numberFormat == 0) {
            modeButton.setText("%");
        } else {
            modeButton.setText("#");
        }
    }

    /**
     * Each branch passes either two counts in slap-then-snap order or null. A zero total chooses
     * null, which paints a grey disc and keeps setValues from dividing by zero.
     */
    private void updateInterface(boolean animated) {
        if (selectedEventId != null) {
            // Read from a static field on EventDetailsFragment, so in event mode that field must
            // be set before this refresh runs.
            ParseObject selectedEvent = EventDetailsFragment.selectedEvent;
            int slapshotCount = selectedEvent.getInt("slapCount");
            int snapshotCount = selectedEvent.getInt("snapCount");
            int shotCount = slapshotCount + snapshotCount;

            if (shotCount > 0) {
                int[] values = { slapshotCount, snapshotCount };
                pieChartView.setValues(values);
            } else {
                pieChartView.setValues(null);
            }
        } else if (isCard) {
            int slapshotCount = 0;
            int snapshotCount = 0;
            int shotCount = 0;

            if (selectedUser != null) {
                // These are the Event count key names, read here from the user object.
                slapshotCount = selectedUser.getInt(Constants.kPAPEventSlapCountKey);
                snapshotCount = selectedUser.getInt(Constants.kPAPEventSnapCountKey);
                shotCount = slapshotCount + snapshotCount;
            }

            if (shotCount > 0) {
                int[] values = { slapshotCount, snapshotCount };
                pieChartView.setValues(values);
            } else {
                pieChartView.setValues(null);
            }
        } else {
            // Without an event or card user, counts come from the on-device shot database.
            DatabaseHelper db = new DatabaseHelper(getActivity());
            if (db.getShotCount() > 0) {
                int[] values = { db.getSlapshotCount(), db.getSnapshotCount() };
                pieChartView.setValues(values);
            } else {
                pieChartView.setValues(null);
            }
        }

        pieChartView.invalidate();
    }

    // PIE CHART CLASS DEFINITION
    public class PieChartView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintDisabled = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Degrees per slice, parallel to values; setValues replaces both together, and both are
         * null when there is nothing to chart.
         */
        private float[] value_degree;
        private int[] values;
        /**
         * Colours are indexed by slice position, so the values passed in must keep slap-then-snap
         * order and have at most two entries.
         */
        private final int[] COLORS = new int[] { Color.rgb(208, 125, 77), Color.rgb(220, 88, 43) };  // slap, snap
        private final int[] TEXTCOLORS = new int[] { Color.WHITE, Color.WHITE };

        /**
         * Canvas angles run clockwise from three o'clock, so -90 starts the first slice at twelve
         * o'clock.
         */
        float startAngle = -90;

        public PieChartView(Context context) {
            super(context);

            paintDisabled.setColor(getResources().getColor(R.color.kColorDisabled));
        }

        public void setValues(int[] somevalues) {
        /*
         * Store the values and convert each value's share of the total
         * into degrees.
         */
            if (somevalues != null) {
                // New arrays are allocated on each call, so later changes to the caller's array do
                // not reach the view; for {3, 1} the total is 4 and the degrees come out as 270
                // and 90.
                value_degree = new float[somevalues.length];
                values = new int[somevalues.length];
                float total = 0;

                for (int i = 0; i < somevalues.length; i++) {
                    total += somevalues[i];
                }

                for (int i = 0; i < somevalues.length; i++) {
                    value_degree[i] = 360 * (somevalues[i] / total);
                    values[i] = somevalues[i];
                }
            } else {
                value_degree = null;
                values = null;
            }
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // circle definitions
            int x = 0;
            int y = 0;
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int right = x + width;
            int bottom = y + height;
            int mCenterX = (right + x)/2;
            int mCenterY = (bottom + y)/2;
            int mRadius = Math.min(Math.abs(right-x), Math.abs(bottom-y));
            // The radius is 45% of the shorter side: a 400 by 300 canvas gives radius 135 around
            // centre (200, 150).
            mRadius = (int) (mRadius * 0.45);
            RectF rectf = new RectF(mCenterX-mRadius, mCenterY-mRadius, mCenterX+mRadius, mCenterY+mRadius);

            if (values != null) {
                // total
                float total = 0;
                for (int i = 0; i < values.length; i++) {
                    total += values[i];
                }
                // colours and lines
                float currentAngle = 0;
                for (int i = 0; i < value_degree.length; i++) {
                    float angle = value_degree[i];

                    if (i > 0) {
                        // Each start advances by the previous slice's truncated degrees, and the
                        // last slice takes what remains of 360, so the slices always close the
                        // circle. For counts {1, 6} the degrees are 51.43 and 308.57, so the
                        // second slice starts at 51 and spans 309.
                        currentAngle += (int) value_degree[i-1];
                    }

                    if (i == value_degree.length - 1) {
                        angle = 360 - currentAngle;
                    }

                    paint.setColor(COLORS[i]);
                    canvas.drawArc(rectf, startAngle + currentAngle, angle, true, paint);

                    paintText.setColor(TEXTCOLORS[i]);

                    // text
                    float radiusK = 0.5f;
                    // Narrower slices push their text further out from the centre, where the slice
                    // is wider.
                    if (angle < 45.0) {
                        radiusK = 0.7f;
                    } else if (angle < 90.0) {
                        radiusK = 0.6f;
                    }

                    // Slices of 29 degrees or less get no text, and only slices over 55 degrees
                    // also get their name.
                    if (angle > 29.0) {
                        // The text sits on the slice's middle angle. Because sin(90 - a) equals
                        // cos(a), x1 and y1 are plain polar coordinates in Canvas's clockwise,
                        // y-down system. For {3, 1} the first slice's middle is at 45 degrees,
                        // below and to the right of the centre.
                        double rAngle = Math.toRadians(90.0f - (startAngle + currentAngle + angle / 2));
                        double sinValue = Math.sin(rAngle);
                        double cosValue = Math.cos(rAngle);
                        int x1 = Math.round(mCenterX + (float)(mRadius * radiusK * sinValue));
                        int y1 = Math.round(mCenterY + (float)(mRadius * radiusK * cosValue));
                        paintText.setTextAlign(Paint.Align.CENTER);
                        if (angle > 55.0) {
                            paintText.setTextSize(24);
                            paintText.setTypeface(Typeface.DEFAULT);
                            // The name is drawn 20 pixels above the point and the number 20 pixels
                            // below it.
                            canvas.drawText(shotTypeLabels[i], x1, y1 - 20, paintText);
                        }
                        paintText.setTextSize(36);
                        paintText.setTypeface(Typeface.DEFAULT_BOLD);
                        if (numberFormat == 0) {
                            // Adding 0.5 before truncating rounds to the nearest percent: {1, 6}
                            // shows 14% and 86%.
                            canvas.drawText(String.format("%d%%", (int) (100.0 * values[i] / total + 0.5)), x1, y1 + 20, paintText);
                        } else {
                            canvas.drawText(String.format("%d", values[i]), x1, y1 + 20, paintText);
                        }
                    }
                }
            } else {
                // With no data, a full disc is painted in the disabled colour.
                canvas.drawArc(rectf, 0, 360, true, paintDisabled);
            }
        }
    }
}
