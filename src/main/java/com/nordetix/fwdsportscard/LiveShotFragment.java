/*
 * Shows the most recent shot's readings as numbers, six colored LEDs and a 32-segment power meter,
 * and opens a help screen when a reading's area or the improve button is tapped. The shot is
 * loaded from the local database when the activity is created and on each resume. After that it
 * comes from ShotEvent or ShotInvalidEvent on the event bus, which this fragment hears only
 * between onResume and onPause. Each path stores the shot in btLatestShot, sets isInvalid, and
 * then redraws through updateInterface on the UI thread. That method reads the view tree, so
 * onCreateView must have run first.
 */
package com.nordetix.fwdsportscard;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

public class LiveShotFragment extends Fragment implements View.OnClickListener {
    private final String TAG = LiveShotFragment.class.getSimpleName();

    /**
     * Tapping it opens help page 1. onClick compares the clicked view with these fields by
     * reference, so they must hold the exact views that were given this listener.
     */
    private ImageButton howToImproveButton = null;
    /**
     * The six tappable areas around the readings; onClick maps each one to a help page by object
     * identity.
     */
    private RelativeLayout relativeLayout1 = null;
    private RelativeLayout relativeLayout2 = null;
    private RelativeLayout relativeLayout3 = null;
    private RelativeLayout relativeLayout4 = null;
    private RelativeLayout relativeLayout5 = null;
    private RelativeLayout relativeLayout6 = null;

    /**
     * Null means no shot is known; updateInterface then shows every reading as zero and leaves the
     * power meter unlit.
     */
    private BTShot btLatestShot = null;

    /**
     * Drives only the visibility of the invalid label. It is cleared on resume and by each valid
     * shot event, and set by each invalid shot event.
     */
    private Boolean isInvalid = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the inflater does not apply the root's XML layout
        // parameters; the fragment framework attaches the returned view itself.
        final View v = inflater.inflate(R.layout.activity_live_shot, null);
        howToImproveButton = (ImageButton)v.findViewById(R.id.imageButtonHowToImprove);
        howToImproveButton.setOnClickListener(this);

        relativeLayout1 = (RelativeLayout)v.findViewById(R.id.relativeLayout1);
        relativeLayout1.setOnClickListener(this);
        relativeLayout2 = (RelativeLayout)v.findViewById(R.id.relativeLayout2);
        relativeLayout2.setOnClickListener(this);
        relativeLayout3 = (RelativeLayout)v.findViewById(R.id.relativeLayout3);
        relativeLayout3.setOnClickListener(this);
        relativeLayout4 = (RelativeLayout)v.findViewById(R.id.relativeLayout4);
        relativeLayout4.setOnClickListener(this);
        relativeLayout5 = (RelativeLayout)v.findViewById(R.id.relativeLayout5);
        relativeLayout5.setOnClickListener(this);
        relativeLayout6 = (RelativeLayout)v.findViewById(R.id.relativeLayout6);
        relativeLayout6.setOnClickListener(this);

        // The help button artwork has a French variant, chosen when the app_language string
        // resource equals "fr"; any other value gets the default image.
        if (getResources().getString(R.string.app_language).equals("fr"))
            howToImproveButton.setImageDrawable(getResources().getDrawable(R.drawable.button_howtoimprove_fr));
        else
            howToImproveButton.setImageDrawable(getResources().getDrawable(R.drawable.button_howtoimprove));

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the stored latest shot before the first draw, so the screen shows the previous
        // shot rather than zeros when one exists.
        DatabaseHelper db = new DatabaseHelper(getActivity());
        btLatestShot = db.getLatestShot();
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
        // Reloads on each resume because shots that arrived while paused were not delivered here,
        // and clears any invalid marker left from before.
        DatabaseHelper db = new DatabaseHelper(getActivity());
        btLatestShot = db.getLatestShot();
        isInvalid = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInterface(false);
            }
        });
        // Registered after the reload, so no bus event can redraw before the stored shot is in
        // place; paired with the unregister in onPause.
        FWDEventBus.getInstance().register(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Without this the bus would keep calling the subscriber methods while the fragment is
        // paused.
        FWDEventBus.getInstance().unregister(this);
    }


    /**
     * Called by the bus for each ShotEvent; a null shot clears the display to zeros. Otto calls
     * subscribers on the posting thread, so the redraw is moved to the UI thread before it touches
     * views.
     */
    @Subscribe
    public void onShotEvent(ShotEvent event) {
        isInvalid = false;
        if(event.getBTShot() != null) {
            btLatestShot = event.getBTShot();
        } else {
            btLatestShot = null;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInterface(true);
            }
        });
    }


    @Subscribe
    public void onShotInvalidEvent(ShotInvalidEvent event) {
        isInvalid = true;
        // The invalid shot is shown under the invalid label. If the event carries no shot, the
        // previous shot stays on screen.
        if(event.getBTShot() != null) {
            btLatestShot = event.getBTShot();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInterface(true);
            }
        });
    }


    /**
     * Recomputes every label, LED and meter segment from btLatestShot, isInvalid, and the current
     * user's playerCategory and units.
     */
    private void updateInterface(boolean animated) {
        float shotSpeed = 0;
        int shotAngle = 0;
        int shotDuration = 0;
        float puckSpeed = 0;
        float shotAcceleration = 0;
        int shotAngularRate = 0;
        float flexGain = 0;
        int powershotScore = 0;
        if (null != btLatestShot) {
            // Raw readings are fixed-point hundredths: a velocity of 12345 becomes 123.45. Angle
            // and angular rate are cast to int, which cuts the fraction, so 4567 gives 45.
            // Duration and power score are used as stored.
            shotSpeed = (float)((double)btLatestShot.velocity() / 100);
            shotAngle = (int)((double)btLatestShot.angle() / 100);
            shotDuration = btLatestShot.duration();
            puckSpeed = (float)((double)btLatestShot.puckVelocity() / 100);
            shotAcceleration = (float)((double)btLatestShot.acceleration() / 100);
            shotAngularRate = (int)((double)btLatestShot.angularRate() / 100);
            flexGain = (float)((double)btLatestShot.flexGainValue() / 100);
            powershotScore = btLatestShot.powerScore();
        }

        TextView invalidLabel = (TextView)getView().findViewById(R.id.invalidLabel);
        if (isInvalid) {
            invalidLabel.setVisibility(View.VISIBLE);
        } else {
            invalidLabel.setVisibility(View.INVISIBLE);
        }

        TextView shotSpeedLabel = (TextView)getView().findViewById(R.id.shotSpeedLabel);
        TextView shotSpeedFractionLabel = (TextView)getView().findViewById(R.id.shotSpeedDecimalLabel);
        TextView shotSpeedUnitLabel = (TextView)getView().findViewById(R.id.shotSpeedUnitLabel);
        TextView puckSpeedLabel = (TextView)getView().findViewById(R.id.puckSpeedLabel);
        TextView puckSpeedFractionLabel = (TextView)getView().findViewById(R.id.puckSpeedDecimalLabel);
        TextView puckSpeedUnitLabel = (TextView)getView().findViewById(R.id.puckSpeedUnitLabel);
        TextView shotTimeLabel = (TextView)getView().findViewById(R.id.shotTimeLabel);
        TextView shotTimeMSLabel = (TextView)getView().findViewById(R.id.shotTimeDecimalLabel);
        TextView shotAngleLabel = (TextView)getView().findViewById(R.id.shotAngleLabel);
        TextView shotAccelerationLabel = (TextView)getView().findViewById(R.id.shotAccelerationLabel);
        TextView shotAccelerationFractionLabel = (TextView)getView().findViewById(R.id.shotAccelerationDecimalLabel);
        TextView shotAngularRateLabel = (TextView)getView().findViewById(R.id.shotAngularRateLabel);
        TextView shotPowerScoreLabel = (TextView)getView().findViewById(R.id.shotPowerScoreLabel);

        View ledView1 = getView().findViewById(R.id.ledView1);
        View ledView2 = getView().findViewById(R.id.ledView2);
        View ledView3 = getView().findViewById(R.id.ledView3);
        View ledView4 = getView().findViewById(R.id.ledView4);
        View ledView5 = getView().findViewById(R.id.ledView5);
        View ledView6 = getView().findViewById(R.id.ledView6);

        ParseUser currentUser = ParseUser.getCurrentUser();
        // The category selects the thresholds that each LED color and the power meter colors are
        // compared against.
        int playerCategory = currentUser.getInt("playerCategory");

        // All six LEDs are colored here, before the imperial conversion further down, so the
        // thresholds always receive the unconverted values.
        ledView1.setBackgroundColor(getResources().getColor(Utility.ledColorForShotSpeed(shotSpeed, playerCategory)));

        // Both speeds at exactly zero, as when no shot is loaded, grey out the flex LED instead of
        // rating a flex of 0.
        if (puckSpeed == 0.0 && shotSpeed == 0.0) {
            // No speed was detected - disable the flex gain LED
            ledView2.setBackgroundColor(getResources().getColor(R.color.kColorDisabled));
        } else {
            ledView2.setBackgroundColor(getResources().getColor(Utility.ledColorForFlex(flexGain, playerCategory)));
        }

        ledView3.setBackgroundColor(getResources().getColor(Utility.ledColorForTime(shotDuration, playerCategory)));
        ledView4.setBackgroundColor(getResources().getColor(Utility.ledColorForAngle(shotAngle, playerCategory)));
        ledView5.setBackgroundColor(getResources().getColor(Utility.ledColorForAcceleration(shotAcceleration, playerCategory)));
        ledView6.setBackgroundColor(getResources().getColor(Utility.ledColorForAngularRate(shotAngularRate, playerCategory)));


        // Adjust labels with correct unit
        int units = currentUser.getInt("units");
        if (units == Constants.kUserUnitsMetric) {
            shotSpeedUnitLabel.setText("km/h");
            puckSpeedUnitLabel.setText("km/h");
        } else {
            shotSpeedUnitLabel.setText("mph");
            puckSpeedUnitLabel.setText("mph");

            // Converted after the LEDs and only for display. Angle, duration, acceleration and
            // angular rate are shown unchanged under either unit setting.
            shotSpeed *= Constants.kMetricToImperialRatio;
            puckSpeed *= Constants.kMetricToImperialRatio;
            flexGain *= Constants.kMetricToImperialRatio;
        }

        // Flex gain, shown in the shot speed labels
        // Split 00.0 into 00 + '.' + 0
        int wholeNumber = (int)flexGain; //  integer value, cut toward zero
        // For example, 12.37 shows "+12" and "3", and -12.37 "-12" and "3". The tenths digit is
        // floored, not rounded.
        int decimalPart = (int)Math.floor(10 * Math.abs(flexGain - wholeNumber)); // decimal value - only first value after the decimal
        if (flexGain >= 0) {
            // %02d pads to two digits, so 5.4 shows "+05" and "4". For -0.5 the cast gives 0, so
            // the sign has to come from flexGain itself: "-00" and "5".
            shotSpeedLabel.setText(String.format("+%02d", wholeNumber));
        } else {
            shotSpeedLabel.setText(String.format("-%02d", -wholeNumber));
        }
        shotSpeedFractionLabel.setText(String.format("%1d", decimalPart));


        // Shot speed, shown in the puck speed labels
        // Split 000.0 into 000 + '.' + 0
        if (shotSpeed > 0.0) {
            // Example: 123.45 shows "123" and "4". A value of 1000 or more prints four digits,
            // since %03d only pads. The > 0 check means the floor split never sees a negative
            // number.
            wholeNumber = (int)Math.floor(shotSpeed); //  integer value
            decimalPart = (int)Math.floor(10 * (shotSpeed - wholeNumber)); // decimal value - only first value after the decimal
            puckSpeedLabel.setText(String.format("%03d", wholeNumber));
            puckSpeedFractionLabel.setText(String.format("%1d", decimalPart));
        } else {
            // No true speed detected
            puckSpeedLabel.setText("000");
            puckSpeedFractionLabel.setText("0");
        }


        // Time is split into 0.00 + 0
        String shotDurationString = String.format("%04d", shotDuration);
        // The duration is printed as four digits and read as d.dd plus a fourth digit: 1234 shows
        // "1.23" and "4", and 57 is padded to "0057", showing "0.05" and "7". Only the first four
        // characters are read, so a duration of 10000 or more loses its last digit.
        shotTimeLabel.setText(shotDurationString.substring(0,1) + "." + shotDurationString.substring(1,3));
        shotTimeMSLabel.setText(shotDurationString.substring(3,4));

        // Shot acceleration
        // Split 000.0 into 000 + '.' + 0
        wholeNumber = (int)Math.floor(shotAcceleration); //  integer value
        // As with speed, 12.96 shows "012" and "9"; the tenths digit is floored, not rounded.
        decimalPart = (int)Math.floor(10 * (shotAcceleration - wholeNumber)); // decimal value - only first value after the decimal
        shotAccelerationLabel.setText(String.format("%03d", wholeNumber));
        shotAccelerationFractionLabel.setText(String.format("%1d", decimalPart));

        // Angle & Angular Rate
        shotAngleLabel.setText(String.format("%03d", shotAngle));
        shotAngularRateLabel.setText(String.format("%03d", shotAngularRate));

        // Padded to four digits, so a score of 950 shows "0950".
        shotPowerScoreLabel.setText(String.format("%04d", powershotScore));




        // VU Meter
        // VU Meter - Constants
        Integer vuMeterSegmentCount = 32;
        // Each of the 32 segments covers 8000 / 32 = 250 points.
        Integer powershotMaxScore = 8000;
        // Score thresholds at which the vu meter turns yellow and green
        Integer vuThresholdYellow = Utility.yellowScoreForCategory(playerCategory);
        Integer vuThresholdGreen = Utility.greenScoreForCategory(playerCategory);

        // VU Meter - Animation
        int powerShotScoreSegment;
        ImageView imageViewVuMeter;
        for (int power = 0; power < vuMeterSegmentCount; power++)
        {
            // Segment n starts at n * 250. With a score of 1000, segments 0 to 3 (0, 250, 500,
            // 750) light, and segment 4 (1000) and above stay grey. A score of 0 lights none, and
            // any score above 7750 lights all 32.
            powerShotScoreSegment = power * powershotMaxScore / vuMeterSegmentCount;
            imageViewVuMeter = (ImageView)getView().findViewById(vumeteranimationframes[power]);
            if (powerShotScoreSegment < powershotScore)
            {
                // A lit segment's color depends on its own start value, not on the score. For a
                // given category the color bands therefore sit at fixed positions, and the score
                // decides how far they fill.
                if (powerShotScoreSegment >= vuThresholdGreen)
                {
                    imageViewVuMeter.setBackgroundColor(getResources().getColor(R.color.kColorGreen));
                }
                else if (powerShotScoreSegment >= vuThresholdYellow)
                {
                    imageViewVuMeter.setBackgroundColor(getResources().getColor(R.color.kColorYellow));
                }
                else
                {
                    imageViewVuMeter.setBackgroundColor(getResources().getColor(R.color.kColorRed));
                }
            }
            else
            {
                imageViewVuMeter.setBackgroundColor(getResources().getColor(R.color.kColorDisabled));
            }
        }
    }



    /**
     * Segment view ids in meter order. Index n is segment n in the loop above, so the array must
     * hold at least vuMeterSegmentCount entries.
     */
    private static final int[] vumeteranimationframes = new int[] {R.id.imageViewVuMeter01, R.id.imageViewVuMeter02, R.id.imageViewVuMeter03, R.id.imageViewVuMeter04, R.id.imageViewVuMeter05, R.id.imageViewVuMeter06, R.id.imageViewVuMeter07, R.id.imageViewVuMeter08,
            R.id.imageViewVuMeter09, R.id.imageViewVuMeter10, R.id.imageViewVuMeter11, R.id.imageViewVuMeter12, R.id.imageViewVuMeter13, R.id.imageViewVuMeter14, R.id.imageViewVuMeter15, R.id.imageViewVuMeter16,
            R.id.imageViewVuMeter17, R.id.imageViewVuMeter18, R.id.imageViewVuMeter19, R.id.imageViewVuMeter20, R.id.imageViewVuMeter21, R.id.imageViewVuMeter22, R.id.imageViewVuMeter23, R.id.imageViewVuMeter24,
            R.id.imageViewVuMeter25, R.id.imageViewVuMeter26, R.id.imageViewVuMeter27, R.id.imageViewVuMeter28, R.id.imageViewVuMeter29, R.id.imageViewVuMeter30, R.id.imageViewVuMeter31, R.id.imageViewVuMeter32};

    @Override
    public void onClick(View v) {
        // Zero means the clicked view matched none of the seven, and no help screen opens. Several
        // areas share a page.
        int page = 0;
        if (v == relativeLayout1) {
            page = 3;
        }
        else if (v == relativeLayout2) {
            page = 4;
        }
        else if (v == relativeLayout3) {
            page = 1;
        }
        else if (v == relativeLayout4) {
            page = 1;
        }
        else if (v == relativeLayout5) {
            page = 3;
        }
        else if (v == relativeLayout6) {
            page = 2;
        }
        // Checked apart from the chain above; the button is not one of the layouts, so this branch
        // only ever assigns page 1.
        if (v == howToImproveButton) {
            page = 1;
        }
        if (0 < page) {
            // The chosen page reaches LiveHelpActivity as the "page" int extra.
            Intent intent = new Intent(getActivity(), LiveHelpActivity.class);
            intent.putExtra("page", page);
            startActivity(intent);
        }
    }
}
