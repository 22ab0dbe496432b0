/*
 * Inflates its own layout into itself and fills the labels through two setters. setMaximumScore
 * pads the score to four digits. setAveragePuckVelocity splits the speed into a whole-number label
 * and a tenths label in the signed-in user's units, or shows dashes and a tappable warning icon
 * when the value is negative. Tapping the icon opens an explanatory dialog.
 */
package com.nordetix.fwdsportscard;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseUser;

/**
 * Shows the maximum score and the average puck speed. The speed is -1 until there are enough
 * shots; then a warning icon explains why. The labels are looked up at each call, so a subclass
 * may inflate its own layout with the same ids.
 */
public class ShotStatisticsView extends LinearLayout implements View.OnClickListener {

    /**
     * Bound in initView; visible only while the speed is unknown.
     */
    protected ImageView imageViewWarning;

    public ShotStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initialisers. It must still bind imageViewWarning.
     */
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.shot_statistics_view, this, true);
        imageViewWarning = (ImageView) findViewById(R.id.imageViewWarning);
        imageViewWarning.setOnClickListener(this);
    }

    public void setMaximumScore(int maximumScore) {
        TextView scoreLabel = (TextView) findViewById(R.id.shotNameLabel);
        // For example, 42 is shown as "0042" and 3000 as "3000".
        scoreLabel.setText(String.format("%04d", maximumScore));
    }

    public void setAveragePuckVelocity(float puckVelocity) {
        TextView speedLabel = (TextView) findViewById(R.id.shotMaximumSpeedLabel);
        TextView decimalLabel = (TextView) findViewById(R.id.shotMaximumSpeedDecimalLabel);
        TextView unitLabel = (TextView) findViewById(R.id.shotMaximumSpeedUnitLabel);

        // 1 is km/h, anything else mph
        boolean metric = ParseUser.getCurrentUser().getInt("units") == Constants.kUserUnitsMetric;
        // The unit is set before the unknown check, so it is correct even when dashes are shown.
        unitLabel.setText(metric ? "km/h" : "mph");
        // Any negative value counts as unknown.
        if (puckVelocity < 0) {
            speedLabel.setText("---");
            decimalLabel.setText("");
            imageViewWarning.setVisibility(View.VISIBLE);
            return;
        }
        // Speeds arrive in km/h, so only imperial users convert.
        if (!metric) {
            puckVelocity *= Constants.kMetricToImperialRatio;
        }
        // Values are truncated, not rounded: 85.37 gives whole 85, shown as "085", and tenths
        // floor(3.7) = 3, shown as "3".
        int whole = (int) Math.floor(puckVelocity);
        speedLabel.setText(String.format("%03d", whole));
        decimalLabel.setText(String.format("%1d", (int) Math.floor(10 * (puckVelocity - whole))));
        imageViewWarning.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Uses the view's own context; the null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.puckaveragewarning_title)
                .setMessage(R.string.puckaveragewarning_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
