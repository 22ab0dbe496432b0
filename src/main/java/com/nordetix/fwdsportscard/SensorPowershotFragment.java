/*
 * Shows whether a Powershot sensor is paired, which sensor image fits it, and its battery level,
 * and lets the user pair, unpair or open the shop page. Pairing state lives only in the
 * "NSUserDefaults" shared preferences under "PairedSensorName". The battery value comes from the
 * static MainActivity.batteryLevel. The fragment listens on FWDEventBus between onResume and
 * onPause, and redraws when a PairingEvent or BatteryLevelEvent arrives. The pairing button opens
 * SensorScanActivity when nothing is paired, and clears the stored pairing when a sensor is
 * paired.
 */
package com.nordetix.fwdsportscard;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

/**
 * Listens for clicks from both the pairing button and the buy text, and tells them apart by view
 * id in onClick.
 */
public class SensorPowershotFragment extends Fragment implements View.OnClickListener {


    private static final String TAG = "SensorPowershotFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_powershot, null);

        // Set the button click listener
        Button pairingButton = (Button) v.findViewById(R.id.pairingButton);
        pairingButton.setOnClickListener(this);

        // Set the Buy button click listener
        TextView textViewBuyButton = (TextView) v.findViewById(R.id.textViewBuyButton);
        textViewBuyButton.setOnClickListener(this);

        return v;
    }

    /**
     * Redraws from the stored state on every resume, so a pairing saved by SensorScanActivity
     * shows as soon as the user comes back.
     */
    public void onResume() {
        super.onResume();
        // Registers before redrawing. Events posted after this point reach the subscriber methods
        // below.
        FWDEventBus.getInstance().register(this);
        updateInterface();
        updateBatteryLevel();
    }

    /**
     * Unregisters in step with onResume, so events stop reaching the fragment while it is not in
     * the foreground.
     */
    public void onPause() {
        super.onPause();
        FWDEventBus.getInstance().unregister(this);
    }

    /**
     * Finds its views through the activity rather than the inflated view, so the fragment's layout
     * must already be attached, as it is from onResume on.
     */
    private void updateInterface() {
        SharedPreferences prefs = getActivity().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        String sensorName = prefs.getString("PairedSensorName", null);

        Button pairingButton = (Button) getActivity().findViewById(R.id.pairingButton);
        TextView sensorTextView = (TextView) getActivity().findViewById(R.id.sensorTextView);
        ImageView sensorImageView = (ImageView) getActivity().findViewById(R.id.sensorImageView);
        ImageView batteryImageView = (ImageView) getActivity().findViewById(R.id.imageViewBattery);
        TextView textViewBatteryLabel = (TextView) getActivity().findViewById(R.id.textViewBatteryLabel);
        TextView textViewBuyLabel = (TextView) getActivity().findViewById(R.id.textViewBuyLabel);
        TextView textViewBuyButton = (TextView) getActivity().findViewById(R.id.textViewBuyButton);

        // No stored name means unpaired: the battery views are hidden and the buy prompt is shown
        // in their place.
        if (sensorName == null) {
            pairingButton.setText(R.string.button_pair_sensor);
            sensorTextView.setText(R.string.not_paired);
            sensorImageView.setVisibility(View.INVISIBLE);

            batteryImageView.setVisibility(View.INVISIBLE);
            textViewBatteryLabel.setVisibility(View.INVISIBLE);

            textViewBuyLabel.setVisibility(View.VISIBLE);
            textViewBuyButton.setVisibility(View.VISIBLE);
        }
        else {
            pairingButton.setText(R.string.button_remove_pairing);

            // Check the sensor version using the last 6 digits of the FWD ID
            Boolean isOldSensor = false;


            String shownName = "";
            // An empty name leaves shownName empty and isOldSensor false, so the v2 image is shown.
            if (sensorName != null && sensorName.length() > 0) {
                shownName = sensorName.replace("_", " ");

                // The last six characters decide the image. For example, a name ending in "001500"
                // parses to 1500, which is below 1627, so it is shown as the old sensor.
                if (sensorName.length() >= 6) {
                    String idSuffix = sensorName.substring(sensorName.length()-6, sensorName.length());
                    int id6Digits = 0;
                    try {
                        // A suffix that is not numeric leaves id6Digits at 0, which is below 1627,
                        // so such names also get the old sensor image.
                        id6Digits = Integer.parseInt(idSuffix);
                    } catch (NumberFormatException nfe) {
                        System.out.println("Could not parse " + nfe);
                    }
                    if (id6Digits < 1627)
                        isOldSensor = true;
                }
            }
            // Underscores were turned into spaces for display, so "Puck_001500" shows as Powershot
            // "Puck 001500".
            sensorTextView.setText("Powershot \"" + shownName + "\"");

            // If the sensor is v1
            if (isOldSensor)
                sensorImageView.setImageDrawable(getResources().getDrawable(R.drawable.batonfwd));
            else // If the sensor is v2
                sensorImageView.setImageDrawable(getResources().getDrawable(R.drawable.batonfwd2));

            sensorImageView.setVisibility(View.VISIBLE);

            batteryImageView.setVisibility(View.VISIBLE);
            textViewBatteryLabel.setVisibility(View.VISIBLE);

            textViewBuyLabel.setVisibility(View.INVISIBLE);
            textViewBuyButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Only shows a level when a sensor is paired and the shared level is zero or more. A negative
     * level hides both battery views.
     */
    private void updateBatteryLevel() {
        SharedPreferences prefs = getActivity().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        String sensorName = prefs.getString("PairedSensorName", null);

        ImageView batteryImageView = (ImageView) getActivity().findViewById(R.id.imageViewBattery);
        TextView textViewBatteryLabel = (TextView) getActivity().findViewById(R.id.textViewBatteryLabel);

        float level = MainActivity.batteryLevel;

        // MainActivity.batteryLevel is a fraction. For example, 0.734 becomes 73 and shows "73%".
        // Values above 1 are capped at 100 and values below 0 are raised to 0.
        if (sensorName != null && level >= 0) {
            // Get Battery percentage
            int levelInt = Math.max(Math.min((int) (100 * level), 100), 0);
            textViewBatteryLabel.setText(String.format("%d%%", levelInt));

            // Each icon covers the band around its own value. For example, 73 falls in 66–75 and
            // gets battery_70, while 96 or more gets battery_100.
            if (levelInt <= 2) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_0));
            else if (levelInt <= 7) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_5));
            else if (levelInt <= 15) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_10));
            else if (levelInt <= 25) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_20));
            else if (levelInt <= 35) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_30));
            else if (levelInt <= 45) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_40));
            else if (levelInt <= 55) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_50));
            else if (levelInt <= 65) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_60));
            else if (levelInt <= 75) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_70));
            else if (levelInt <= 85) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_80));
            else if (levelInt <= 95) batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_90));
            else batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_100));

            batteryImageView.setVisibility(View.VISIBLE);
            textViewBatteryLabel.setVisibility(View.VISIBLE);
        }
        else {
            // Resets the label and icon even while they are hidden, so no stale level flashes up
            // when they reappear.
            textViewBatteryLabel.setText("");
            batteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_0));
            batteryImageView.setVisibility(View.INVISIBLE);
            textViewBatteryLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Otto delivers on the thread that posts the event, which need not be the UI thread, so the
     * redraw is moved onto it.
     */
    @Subscribe public void onPairingEvent(PairingEvent event) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateInterface();
                updateBatteryLevel();
            }
        } );

    }

    /**
     * Only the battery views change here, because a battery event leaves the pairing state as it
     * was.
     */
    @Subscribe public void onBatteryLevelEvent(BatteryLevelEvent event) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateBatteryLevel();
            }
        } );
    }


    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick");

        // The pairing button acts as a toggle, and the stored name decides which way it goes.
        if (v.getId() == R.id.pairingButton) {
            SharedPreferences prefs = getActivity().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
            String sensorName = prefs.getString("PairedSensorName", null);

            if (sensorName == null) {
                // Scanning and storing the new pairing happen in SensorScanActivity, and this
                // fragment picks up the result in onResume.
                Intent scanIntentActivity = new Intent(getActivity(), SensorScanActivity.class);
                startActivity(scanIntentActivity);
            } else {
                // Remove the pairing from persistent storage
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("PairedSensorName");
                ed.remove("PairedSensorUUID");
                // commit writes synchronously, so the key is already gone when the PairingEvent
                // below makes updateInterface read it again.
                ed.commit();

                // A PairingEvent with all-null fields announces the unpairing. This fragment is
                // registered too, so it redraws itself through onPairingEvent.
                FWDEventBus.getInstance().post(new PairingEvent(null, null, null));

                // The installation is only changed for a logged-in user and a non-empty name. This
                // mirrors the put("sensors") done when pairing in SensorScanActivity.
                if (ParseUser.getCurrentUser() != null && sensorName != null && sensorName.length()>0)
                {
                    // Remove the sensor from the installation
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    installation.remove("sensors");
                    installation.saveEventually();
                }
            }
        }

        if (v.getId() == R.id.textViewBuyButton) {
            // The app_language string resource picks the French or the default store page.
            String language = getResources().getString(R.string.app_language);
            if(language.equals("fr")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop-fr.example/collections/frontpage/products/capteur-fwd-powershot")));
            }else{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/collections/frontpage/products/fwd-powershot-1")));
            }
        }
    }


}
