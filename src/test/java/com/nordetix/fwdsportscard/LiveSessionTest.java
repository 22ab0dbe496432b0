/*
 * Drives MainActivity's Live drawer row against a simulated sensor link from
 * SensorLinkTest.connect, checking which screen and dialog appear as calibration, pairing and
 * stored shots change, then which numbers the Live labels show for shot frames sent over that
 * link. The test goes on to the help screen, the pie pages' shared number format, the history tab
 * with its averages row, and the Clear confirmation that empties it. openLive is the single entry
 * point each screen check uses, so every check returns its result in the same "Class Title" form.
 */
package com.nordetix.fwdsportscard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v13.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.blueradios.Brsp;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.nordetix.fwdsportscard.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {

    /** Drawer row 2; returns the class of the screen shown and the title of the dialog, if any. */
    private static String openLive(MainActivity main) {
        // Without the reset, getLatestAlertDialog would still return a dialog from an earlier
        // openLive call and its title would be appended to a screen that showed none.
        ShadowAlertDialog.reset();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // Runs the queued main-looper work so the fragment transaction from the click has
        // committed before content_frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The result is, for example, "SensorPowershotFragment <nosensor title>" when a dialog
        // opened, or just "LiveContainerFragment" when none did.
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName()
                + (dialog == null ? "" : " " + shadowOf(dialog).getTitle());
    }

    @Test
    public void liveScreensShowTheShotsAndClearEmptiesThem() throws Exception {
        ParseUser user = TestSupport.newUser("Live Player");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Brsp brsp = SensorLinkTest.connect(controller);
        MainActivity main = controller.get();
        // With zero stored shots no stored-shot request follows, so the writes stop at three: the
        // 0x10 status query, the 0x11 time frame and the 0x17 config.
        brsp.sensorSends(SensorLinkTest.status(0x46, 90, 0));
        TestSupport.waitFor("the config", () -> brsp.getWrittenBytes().size() == 3);

        assertEquals("SensorCalibrationFragment " + main.getString(R.string.missingcalibration_title), openLive(main));
        // Calibration is still missing, yet the no-sensor dialog wins, so the paired-name check
        // comes before the calibration check.
        main.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE).edit().remove("PairedSensorName").commit();
        assertEquals("SensorPowershotFragment " + main.getString(R.string.nosensor_title), openLive(main));

        // Setting these four calibration fields clears the calibration prompt for the Live row.
        user.put("calibrationStickLength", 150);
        user.put("calibrationStickFlex", 85);
        user.put("calibrationStickBrand", "Bauer");
        user.put("calibrationStickModel", "Vapor");
        user.save();
        // Velocity arguments scale by 0.036 to km/h: 2500 and 2000 give 90 and 72 km/h, a flex
        // gain of +18 km/h; the next frame gives +36.
        brsp.sensorSends(SensorLinkTest.shot(0x01, 2500, 2000));
        brsp.sensorSends(SensorLinkTest.shot(0x01, 3000, 2000));
        // Live opens even though PairedSensorName is still removed, because two shots are now
        // stored.
        assertEquals("LiveContainerFragment", openLive(main));
        DatabaseHelper db = new DatabaseHelper(main);
        assertEquals(String.format("%04d", db.getPowerScore()), text(main, R.id.powerScoreLabel));
        assertEquals("0002", text(main, R.id.totalShotsLabel));
        assertEquals(String.format("%04d", db.getLatestShot().powerScore()), text(main, R.id.shotPowerScoreLabel));
        assertEquals("044", text(main, R.id.puckSpeedLabel)); // 72 km/h stick speed in mph
        brsp.sensorSends(SensorLinkTest.shot(0x01, 5000, 2000));
        // This 5000/2000 frame is marked invalid and is left out of the shot count, which goes
        // from 0002 to 0004 over the three frames sent here.
        assertEquals(View.VISIBLE, main.findViewById(R.id.invalidLabel).getVisibility());
        assertEquals("+67", text(main, R.id.shotSpeedLabel)); // the invalid shot's 108 km/h flex gain in mph
        brsp.sensorSends(SensorLinkTest.shot(0x01, 2000, 2500)); // flex gain -18 km/h, -11.18 mph
        assertEquals("-11", text(main, R.id.shotSpeedLabel));
        assertEquals("1", text(main, R.id.shotSpeedDecimalLabel));

        main.findViewById(R.id.relativeLayout2).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        LiveHelpActivity helpActivity = Robolectric.buildActivity(LiveHelpActivity.class, help).setup().get();
        assertEquals(main.getString(R.string.flex_gain), text(helpActivity, R.id.headerTextView));

        // The number format chosen on the efficiency pie is the shot-type pie's too.
        main.findViewById(R.id.goto_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager2);
        // Child 1 is the efficiency pie; tapping its mode button switches the format shown on
        // child 2's button.
        pager.getChildAt(1).findViewById(R.id.buttonMode).performClick(); // pages in the order made
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#", ((Button) pager.getChildAt(2).findViewById(R.id.buttonMode)).getText().toString());

        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1); // Robolectric's TabHost shows no tab buttons to click
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = (ListView) main.findViewById(android.R.id.list);
        brsp.sensorSends(SensorLinkTest.shot(0x01, 2000, 3600)); // flex gain -57.6 km/h
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0004", text(main, R.id.totalShotsLabel));
        // Row 0 of the history adapter is the averages row, so one is subtracted to count shots.
        assertEquals(4, history.getAdapter().getCount() - 1);
        View newest = history.getAdapter().getView(1, null, history);
        // Stick velocity 3600 is 129.6 km/h, 80.5 mph, and the label shows the whole part padded
        // to three digits.
        assertEquals("080", text(newest, R.id.cellPuckSpeedLabel)); // 129.6 km/h stick speed in mph
        // -57.6 km/h is -35.79 mph, split into "-35" and the tenths digit "7".
        assertEquals("-35", text(newest, R.id.cellFlexGainLabel));
        assertEquals("7", text(newest, R.id.cellFlexGainFractionLabel));
        View averages = history.getAdapter().getView(0, null, history); // (18 + 36 - 18 - 57.6) / 4 km/h
        assertEquals("-03", text(averages, R.id.cellFlexGainLabel));
        // The average of -5.4 km/h is -3.36 mph, which shows as "-03" and "3".
        assertEquals("3", text(averages, R.id.cellFlexGainFractionLabel));

        main.findViewById(R.id.buttonClear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0000", text(main, R.id.totalShotsLabel));
        assertEquals(0, history.getAdapter().getCount() - 1);
        controller.destroy();
    }
}
