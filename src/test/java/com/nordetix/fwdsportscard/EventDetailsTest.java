/*
 * Drives the event screen end to end through Robolectric activities and the Parse backend. Events
 * are saved from stored shots, then commented on, liked, unliked and deleted by different
 * signed-in users. Each outcome is checked both on screen and by counting Parse Activity rows.
 * Helpers open a card's first event by tapping list position 1 and starting the intent the card
 * fired, and they post comments through the comment dialog. Many steps wait on polled conditions
 * because the screens load and save asynchronously.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static com.nordetix.fwdsportscard.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Taps the first event of a card and opens the event screen it starts. */
    private static ActivityController<EventDetailsActivity> openFirstEvent(Activity card) throws Exception {
        // Waits for more than one row, since the event tapped is at position 1 rather than 0.
        TestSupport.waitFor("the events", () -> list(card) != null && list(card).getCount() > 1);
        list(card).performItemClick(null, 1, 1);
        return Robolectric.buildActivity(EventDetailsActivity.class, shadowOf(card).getNextStartedActivity()).setup();
    }

    private static void comment(EventDetailsActivity details, String text) {
        details.findViewById(R.id.buttonWriteComment).performClick();
        // The comment prompt is the latest alert dialog; its custom view is used as the text
        // field, and the positive button submits it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int rows(ParseObject event, String type) throws Exception {
        // Counts the Parse Activity rows of one type, such as like or comment, that point at the
        // event, independent of what any screen shows.
        return ParseQuery.getQuery("Activity").whereEqualTo("event", event).whereEqualTo("type", type).count();
    }

    @Test
    public void othersCommentAndLikeThenTheOwnerSeesThemAndDeletes() throws Exception {
        MainActivity saving = LiveSaveTest.calibratedPlayerWithShots(
                TestSupport.shotRecord(100, 300, 50, 2500, 9807, 2000, 1745),
                TestSupport.shotRecord(200, 300, 700, 3000, 9807, 2000, 1745));
        // The owner's game event, made from one snap and one slap shot, is the one later opened,
        // liked and deleted.
        ParseObject event = LiveSaveTest.save(saving, false, "1");
        ParseUser owner = ParseUser.getCurrentUser();

        ParseUser fan = TestSupport.newUser("Fan");
        // The fan gets an event of their own so that their card has an event row to open later
        // from the comment.
        ParseObject fansEvent = new ParseObject("Event");
        fansEvent.put("user", fan);
        fansEvent.save();
        Intent ownersCard = new Intent(RuntimeEnvironment.getApplication(), FriendsCardActivity.class).putExtra("selectedUserId", owner.getObjectId());
        EventDetailsActivity seen = openFirstEvent(Robolectric.buildActivity(FriendsCardActivity.class, ownersCard).setup().get()).get();
        comment(seen, "Nice shots");
        seen.findViewById(R.id.buttonLike).performClick();
        // The comment shows as the list's second row, and exactly one like row must exist on the
        // server.
        TestSupport.waitFor("the comment and the like", () -> list(seen).getCount() == 2 && rows(event, "like") == 1);

        // Switching back to the owner lets the same event be opened from their own main card.
        ParseUser.logIn(owner.getUsername(), "secret");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<EventDetailsActivity> mine = openFirstEvent(main.get());
        TestSupport.waitFor("the comment", () -> list(mine.get()).getCount() == 2);
        assertEquals("Nice shots", text(list(mine.get()).getChildAt(1), R.id.commentLabel));
        assertEquals("1 likes", text(mine.get(), R.id.buttonLikes));
        // The commenter's card, and an event of theirs opened from it, then back.
        list(mine.get()).performItemClick(null, 1, 1);
        Intent fansCard = shadowOf(mine.get()).getNextStartedActivity();
        assertEquals(fan.getObjectId(), fansCard.getStringExtra("selectedUserId"));
        openFirstEvent(Robolectric.buildActivity(FriendsCardActivity.class, fansCard).setup().get());
        // Pausing and resuming stands for returning to the owner's event from the fan's screens.
        mine.pause().resume();

        mine.get().findViewById(R.id.buttonLikes).performClick();
        EventLikesActivity likes = Robolectric.buildActivity(EventLikesActivity.class, shadowOf(mine.get()).getNextStartedActivity()).setup().get();
        TestSupport.waitFor("the liker", () -> likes.getListView().getCount() == 1);
        assertEquals("Fan", text(likes.getListAdapter().getView(0, null, likes.getListView()), R.id.cellShotIndexLabel));

        mine.get().findViewById(R.id.buttonShots).performClick();
        Intent shotsIntent = shadowOf(mine.get()).getNextStartedActivity();
        // Left from its shots tab before the download has answered; the answer finds no list.
        ActivityController<EventShotsActivity> left = Robolectric.buildActivity(EventShotsActivity.class, shotsIntent).setup();
        ((TabHost) left.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        left.get().getFragmentManager().executePendingTransactions();
        left.pause().stop().destroy();
        // A fresh shots screen on the same intent must still load; its list holds an averages row
        // plus the two shots.
        EventShotsActivity shots = Robolectric.buildActivity(EventShotsActivity.class, shotsIntent).setup().get();
        ((TabHost) shots.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        TestSupport.waitFor("the shots", () -> list(shots) != null && list(shots).getCount() == 3);

        // Delete comes from the options menu item with id 0x1234, followed by the confirmation
        // dialog.
        shadowOf(mine.get()).clickMenuItem(0x1234);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the delete", mine.get()::isFinishing);
        assertEquals(0, ParseQuery.getQuery("Event").whereEqualTo("objectId", event.getObjectId()).count());
        // Deleting the event also removes its comment and like rows.
        assertEquals(0, ParseQuery.getQuery("Activity").whereEqualTo("event", event).count());
        main.pause().resume();
        // With the event gone, the card keeps one row and its score shows zero padded to four
        // digits.
        TestSupport.waitFor("the emptied card", () -> list(main.get()).getCount() == 1);
        assertEquals("0000", text(main.get(), R.id.scoreLabel));
    }

    @Test
    public void aBlankCommentIsNotSavedAndUnlikeLeavesNoLike() throws Exception {
        ParseObject event = LiveSaveTest.save(LiveSaveTest.calibratedPlayerWithShots(
                TestSupport.shotRecord(100, 300, 50, 2000, 9807, 2500, 1745)), true, ""); // flex gain -18 km/h
        // The like is placed on the server before the event screen opens, so the screen starts
        // with one like to undo.
        ParseCloud.callFunction("likeEvent", Collections.singletonMap("event", event.getObjectId()));
        EventDetailsActivity details = openFirstEvent(Robolectric.buildActivity(MainActivity.class).setup().get()).get();
        // Whitespace-only text is submitted; the check at the end expects no comment row for it.
        comment(details, "  ");
        Button like = (Button) details.findViewById(R.id.buttonLike);
        // Only the screen's own isLikingEvent answer sets "Unlike"; no tap comes before it.
        TestSupport.waitFor("the like check", () -> like.getText().toString().equals(details.getString(R.string.unlike)));
        // Reads the like count from the leading number of a label shaped like "1 likes".
        int likes = Integer.parseInt(text(details, R.id.buttonLikes).split(" ")[0]);
        like.performClick();
        TestSupport.waitFor("the unlike", () -> rows(event, "like") == 0);
        assertEquals((likes - 1) + " likes", text(details, R.id.buttonLikes));
        assertEquals(0, rows(event, "comment"));

        details.findViewById(R.id.buttonShots).performClick();
        EventShotsActivity shots = Robolectric.buildActivity(EventShotsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        ((TabHost) shots.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        TestSupport.waitFor("the shot", () -> list(shots) != null && list(shots).getCount() == 2);
        for (int row = 0; row < 2; row++) { // the averages, then the shot: -11.18 mph
            View view = list(shots).getAdapter().getView(row, null, list(shots));
            assertEquals("-11", text(view, R.id.cellFlexGainLabel));
            // The flex gain cell splits -11.18 into its whole part and its first decimal digit.
            assertEquals("1", text(view, R.id.cellFlexGainFractionLabel));
        }
    }
}
