/*
 * Checks that the feed reached through drawer position 1 lists exactly three rows, newest first:
 * the viewer's comment, the followed friend's comment and the friend's event. The stranger's event
 * and comment must not appear. The data is built by switching the current user through
 * TestSupport.newUser, and the follow goes through the followUser cloud function before the
 * viewer's own comment is added.
 */
package com.nordetix.fwdsportscard;

import android.view.View;
import android.widget.ListView;

import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.nordetix.fwdsportscard.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {

    /** A comment as EventDetailsFragment writes it, by the signed-in user. */
    private static void comment(ParseObject event, String content) throws Exception {
        ParseObject comment = new ParseObject("Activity");
        comment.put("content", content);
        // The comment is addressed to the event's owner, not to the commenter.
        comment.put("toUser", event.getParseUser("user"));
        comment.put("fromUser", ParseUser.getCurrentUser());
        comment.put("type", "comment");
        comment.put("event", event);
        // The owner can write and everyone can read, so other users' feeds can load the row.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        comment.setACL(acl);
        comment.save();
    }

    @Test
    public void feedShowsFollowedUsersEventsAndCommentsNewestFirst() throws Exception {
        TestSupport.newUser("Stranger");
        // The stranger comments on its own game; none of it may appear in the final feed.
        comment(CardTest.saveEvent(2, 5, 0, 900, 1000, 50, 1, 1, 1), "Mine");
        ParseUser friend = TestSupport.newUser("Friend " + System.nanoTime());
        // The friend's game, with 3 snap and 1 slap shots, whose goal and assist counts appear in
        // the event row.
        ParseObject event = CardTest.saveEvent(1, 3, 1, 2001, 3000, 80, 2, 1, 1);
        comment(event, "Good <game>");
        TestSupport.newUser("Me");
        // Following is done by the server function, not by a row saved here.
        ParseCloud.callFunction("followUser", Collections.singletonMap("user", friend.getObjectId()));
        comment(event, "Thanks");

        // MainActivity opens for the last signed-in user, "Me".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // Idling the looper lets the fragment chosen from the drawer commit before its view is
        // looked up.
        shadowOf(main.getMainLooper()).idle();
        ListView feed = (ListView) main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(android.R.id.list);
        TestSupport.waitFor("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() == 3);
        // Row 0 is the viewer's comment, added last.
        assertEquals("Me wrote a comment:\nThanks", text(feed.getAdapter().getView(0, null, feed), R.id.cellShotIndexLabel));
        // The angle brackets must come back unchanged in the row text.
        assertEquals(friend.getString("displayName") + " wrote a comment:\nGood <game>",
                text(feed.getAdapter().getView(1, null, feed), R.id.cellShotIndexLabel));
        View eventRow = feed.getAdapter().getView(2, null, feed);
        assertEquals(friend.getString("displayName"), text(eventRow, R.id.displayNameLabel));
        // Goals 2 and assists 1 are the counts saveEvent writes for any game.
        assertEquals("GOALS 2 - ASSISTS 1", text(eventRow, R.id.detail2));

        feed.performItemClick(eventRow, 2, 2);
        assertEquals(EventDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The clicked event is handed to the details screen through a static field, not through
        // the intent.
        assertEquals(event.getObjectId(), EventDetailsFragment.selectedEvent.getObjectId());
    }
}
