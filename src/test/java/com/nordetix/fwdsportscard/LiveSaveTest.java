/*
 * Tests saving stored live shots as a game or training event. Shots are written to the local
 * store, a calibrated player is signed in, and the save screen is driven through its type buttons,
 * location, goal field and Save menu item. The other tests reuse these helpers to create events.
 * After a save, the current user's newest Event is read back from Parse and checked. The user's
 * updated totals, the emptied local store and the card listing the event are checked too.
 */
package com.nordetix.fwdsportscard;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.nordetix.fwdsportscard.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveSaveTest {

    /**
     * Writes raw shot records straight into the local store, which the save empties.
     */
    static void store(byte[]... records) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (byte[] raw : records) {
            BTShot shot = new BTShot();
            shot.raw = raw;
            db.addLiveShot(shot);
        }
    }

    /** A calibrated category-1 player (score bands 1500 and 2000) with stored shots, on drawer row 2. */
    static MainActivity calibratedPlayerWithShots(byte[]... records) throws Exception {
        ParseUser user = TestSupport.newUser("Saver");
        user.put("calibrationStickLength", 150);
        user.put("calibrationStickFlex", 85);
        user.put("calibrationStickBrand", "Bauer");
        user.put("calibrationStickModel", "Vapor");
        user.put("playerCategory", 1);
        user.save();
        store(records);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // The live screen loads after the drawer click, so callers wait until its Save button
        // exists.
        TestSupport.waitFor("the live screen", () -> main.findViewById(R.id.buttonSave) != null);
        return main;
    }

    /** The live screen's Save, then game or training, goals, and the action bar's Save; returns the saving screen. */
    static ActivityController<LiveSaveActivity> startSave(MainActivity main, boolean training, String goals) {
        main.findViewById(R.id.buttonSave).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<LiveSaveActivity> controller = Robolectric.buildActivity(LiveSaveActivity.class, intent).setup();
        LiveSaveActivity save = controller.get();
        save.findViewById(training ? R.id.trainingButton : R.id.gameButton).performClick();
        ((EditText) save.findViewById(R.id.editTextLocation)).setText("Rink");
        ((EditText) save.findViewById(R.id.editTextGoals)).setText(goals);
        // The controller is returned so a caller can destroy the screen before the upload answers.
        shadowOf(save).clickMenuItem(LiveSaveActivity.MENU_ITEM_SAVE);
        return controller;
    }

    static ParseObject save(MainActivity main, boolean training, String goals) throws Exception {
        LiveSaveActivity save = startSave(main, training, goals).get();
        TestSupport.waitFor("the save", save::isFinishing);
        // The event just saved is the current user's most recently created Event.
        return ParseQuery.getQuery("Event").whereEqualTo("user", ParseUser.getCurrentUser()).orderByDescending("createdAt").getFirst();
    }

    @Test
    public void storedShotsAreSavedAsAGameThatTheCardLists() throws Exception {
        byte[] first = TestSupport.shotRecord(100, 300, 50, 2500, 9807, 2000, 1745);
        byte[] second = TestSupport.shotRecord(200, 300, 700, 3000, 9807, 2000, 1745);
        MainActivity main = calibratedPlayerWithShots(first, second);
        ParseObject event = save(main, false, "2");

        // Type 1 marks a game; the training test below expects 2.
        assertEquals(1, event.getInt("type"));
        assertEquals(2, event.getInt("goalCount"));
        assertEquals(1, event.getInt("snapCount"));
        assertEquals(1, event.getInt("slapCount"));
        assertEquals("Bauer", event.getString("calibrationStickBrand"));
        assertTrue(event.getBoolean("calibrationAutomaticThreshold"));
        byte[] file = ((ParseFile) event.get("shots")).getData();
        // The shots file is a 5-byte header followed by each 16-byte raw record in stored order: 5
        // + 2 × 16 = 37.
        assertEquals(37, file.length);
        assertArrayEquals(first, Arrays.copyOfRange(file, 5, 21));
        assertArrayEquals(second, Arrays.copyOfRange(file, 21, 37));
        // A successful save empties the local store.
        assertEquals(0, new DatabaseHelper(main).getShotCount());

        // The user's goal total is updated after the event is saved, so it is polled before the
        // card is opened on drawer row 0.
        TestSupport.waitFor("the new totals", () -> ParseUser.getCurrentUser().getInt("goalCount") == 2);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        TestSupport.waitFor("the event on the card", () -> main.findViewById(android.R.id.list) != null
                && ((ListView) main.findViewById(android.R.id.list)).getCount() == 2);
        // The card's score label is the event's average score padded to four digits.
        assertEquals(String.format("%04d", event.getInt("averageScore")), text(main, R.id.scoreLabel));
        assertEquals("2", text(main, R.id.goalsLabel));
    }

    @Test
    public void trainingHasNoGoalsAndShotsFallInTheCategoryBands() throws Exception {
        MainActivity main = calibratedPlayerWithShots(
                TestSupport.shotRecord(100, 300, 50, 2500, 9807, 2000, 1745), // 3865: green
                TestSupport.shotRecord(200, 300, 50, 2000, 0, 2000, 0),       // 1694: yellow
                TestSupport.shotRecord(300, 300, 50, 0, 0, 0, 0),             // 800: red
                TestSupport.shotRecord(400, 1000, 700, 0, 0, 0, 0));          // 0: no band
        ParseObject training = save(main, true, "5");
        assertEquals(2, training.getInt("type"));
        assertFalse(training.has("goalCount"));
        // One shot lands in each band, and the zero-score shot counts in none.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(training.getInt("efficiencyGreen"),
                training.getInt("efficiencyYellow"), training.getInt("efficiencyRed")));

        store(TestSupport.shotRecord(500, 300, 50, 0, 0, 0, 0));
        // The game save must still finish even though its screen is destroyed first; its totals
        // are added to the training's.
        startSave(main, false, "3").pause().stop().destroy(); // left before the save has answered
        TestSupport.waitFor("the totals of both", () -> ParseUser.getCurrentUser().getInt("goalCount") == 3);
        ParseUser totals = ParseUser.getCurrentUser();
        // Goals come from the game alone, since the training stored none: 0 + 3.
        assertEquals(3, totals.getInt("goalCount"));
        // Angle-50 shots count as snaps: three from the training and the one added after it.
        assertEquals(4, totals.getInt("snapCount"));
        // The red shot of each event gives two.
        assertEquals(2, totals.getInt("efficiencyRed"));
        assertEquals(0, new DatabaseHelper(main).getShotCount());
    }
}
