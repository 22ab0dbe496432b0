/*
 * Inflates shot_statistics2_view into this layout and fills its three percentage labels. Callers
 * either set each percentage directly or pass raw green, yellow and red counts to setCount, which
 * rounds them to percentages.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the green, yellow and red shot percentages.
 */
public class ShotStatistics2View extends LinearLayout  {

    public ShotStatistics2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView( context );
    }

    /**
     * attachToRoot is true, so the label views become children of this layout and the setters'
     * findViewById calls can find them.
     */
    protected void initView( Context context ) {

        LayoutInflater.from( context )
                .inflate( R.layout.shot_statistics2_view, this, true );

    }

    public void setGreenPercentage(int greenPercentage)
    {
        TextView greenPercentageLabel = (TextView) findViewById(R.id.greenPercentageLabel);
        // "%02d" pads to two digits, so 5 shows as "05", while 100 stays "100".
        greenPercentageLabel.setText(String.format("%02d", greenPercentage));
    }

    public void setYellowPercentage(int yellowPercentage)
    {
        TextView yellowPercentageLabel = (TextView) findViewById(R.id.yellowPercentageLabel);
        yellowPercentageLabel.setText(String.format("%02d", yellowPercentage));
    }

    public void setRedPercentage(int redPercentage)
    {
        TextView redPercentageLabel = (TextView) findViewById(R.id.redPercentageLabel);
        redPercentageLabel.setText(String.format("%02d", redPercentage));
    }


    /**
     * With no shots, all three labels show "00" instead of dividing by zero.
     */
    public void setCount( int greenCount, int yellowCount, int redCount ) {

        int shotCount = greenCount + yellowCount + redCount;

        if(shotCount > 0)
        {
            // Each share is rounded to the nearest whole percent by adding 0.5 before truncating.
            int greenPercentage = (int) ((double) greenCount * 100 / ((double)shotCount)+0.5) ;
            int yellowPercentage =  (int) ((double) yellowCount * 100 / ((double)shotCount)+0.5) ;
            int redPercentage =  (int) ((double) redCount * 100 / ((double)shotCount)+0.5) ;

            // Round if necessary
            if (greenPercentage + yellowPercentage + redPercentage != 100) {
                int count = greenPercentage + yellowPercentage + redPercentage;
                greenPercentage = (int) ((double) greenPercentage * 100 / ((double)count)+0.5);
                yellowPercentage = (int) ((double) yellowPercentage * 100 / ((double)count)+0.5);
                redPercentage = (int) ((double) redPercentage * 100 / ((double)count)+0.5);
            }

            setGreenPercentage(greenPercentage);
            setYellowPercentage(yellowPercentage);
            setRedPercentage(redPercentage);
        }
        else
        {
            setGreenPercentage(0);
            setYellowPercentage(0);
            setRedPercentage(0);
        }
    }

}
