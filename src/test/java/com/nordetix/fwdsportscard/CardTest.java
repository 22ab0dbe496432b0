/*
 * Tests the player card against the Parse server in three cases: the user's own card in
 * MainActivity, a friend's card in FriendsCardActivity and a new user's empty card. saveEvent
 * writes an Event with its "event" Activity row and then asks updateUserScore to recompute the
 * totals. player builds an owner with one game and one training, then switches to a new follower,
 * so the owner is no longer the current user afterwards. The expected figures are derived from
 * those two events.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * An Event as LiveSaveFragment.saveEvent writes it (type 1 game, 2 training) for the signed-in
     * user, with its "event" Activity row and the score update.
     */
    static ParseObject saveEvent(int type, int snap, int slap, int averageScore, int maximumScore,
                                 float puckVelocity, int green, int yellow, int red) throws Exception {
        ParseObject event = new ParseObject("Event");
        event.put("user", ParseUser.getCurrentUser());
        event.put("location", "Rink");
        event.put("type", type);
        // Only games get goal and assist counts, so the player's card totals 2 goals from its
        // single game.
        if (type == 1) {
            event.put("goalCount", 2);
            event.put("assistCount", 1);
        }
        event.put("snapCount", snap);
        event.put("slapCount", slap);
        event.put("averageScore", averageScore);
        event.put("maximumScore", maximumScore);
        event.put("averagePuckVelocity", puckVelocity);
        event.put("commentsCount", 0);
        event.put("likesCount", 0);
        event.put("efficiencyGreen", green);
        event.put("efficiencyYellow", yellow);
        event.put("efficiencyRed", red);
        // Copies the category of the current user, who is also the event's owner.
        event.put("profileCategory", ParseUser.getCurrentUser().getInt("playerCategory"));
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        event.setACL(acl);
        event.save();
        // The Activity row of type "event" links the event from its owner to its owner.
        ParseObject row = new ParseObject("Activity");
        row.put("type", "event");
        row.put("event", event);
        row.put("fromUser", ParseUser.getCurrentUser());
        row.put("toUser", ParseUser.getCurrentUser());
        row.setACL(acl);
        row.save();
        // The server recomputes the user's totals; this call comes after both saves so they are
        // counted.
        ParseCloud.callFunction("updateUserScore", Collections.singletonMap("user", ParseUser.getCurrentUser().getObjectId()));
        return event;
    }

    /** A player with a game (4 shots, score 2001) and a training (6 shots, score 1000), and one follower. */
    private static ParseUser player() throws Exception {
        ParseUser me = TestSupport.newUser("Card " + System.nanoTime());
        // The game has 3 + 1 = 4 shots, average score 2001, maximum 3000 and 80 km/h, with
        // efficiency counts 2 green, 1 yellow and 1 red.
        saveEvent(1, 3, 1, 2001, 3000, 80, 2, 1, 1);
        // The training has 6 shots, average score 1000, maximum 2500 and 60 km/h, with efficiency
        // counts 1 green, 2 yellow and 3 red.
        saveEvent(2, 6, 0, 1000, 2500, 60, 1, 2, 3);
        // The new follower becomes the current user and follows the player, which gives the player
        // one follower.
        TestSupport.newUser("Fan " + System.nanoTime());
        ParseCloud.callFunction("followUser", Collections.singletonMap("user", me.getObjectId()));
        return me;
    }

    @Test
    public void ownCardShowsTheServerTotalsEventsAndOpensItsRows() throws Exception {
        ParseUser me = player();
        // Signs back in as the player, whose password is "secret" as set by newUser.
        ParseUser.logIn(me.getUsername(), "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the counts", () -> text(main, R.id.eventsLabel).equals("2") && text(main, R.id.followersLabel).equals("1"));
        // shot-weighted and floored: (2001 * 4 + 1000 * 6) / 10 = 1400.4
        assertEquals("1400", text(main, R.id.scoreLabel));
        // The player follows no one; only the fan follows the player.
        assertEquals("0", text(main, R.id.followingLabel));
        assertEquals("2", text(main, R.id.goalsLabel));
        // Shows the larger maximum of 3000 and 2500.
        assertEquals("3000", text(main, R.id.shotNameLabel));
        // Green is 2 + 1 = 3 of the 10 efficiency counts, which is 30%; red is 1 + 3 = 4 of 10,
        // which is 40%.
        assertEquals("30", text(main, R.id.greenPercentageLabel));
        assertEquals("40", text(main, R.id.redPercentageLabel));
        assertEquals("042", text(main, R.id.shotMaximumSpeedLabel)); // (80 * 4 + 60 * 6) / 10 km/h in mph

        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The list must reach three adapter entries, and clicking position 1 must open the
        // training, which was saved last.
        TestSupport.waitFor("two rows", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 1, 1);
        assertEquals(EventDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("training first", 2, EventDetailsFragment.selectedEvent.getInt("type"));

        // Rows 1 to 4 of the card must open the leaderboard, followers, following and chart
        // screens in that order; the last intent is kept for the chart check.
        Class<?>[] opens = {LeaderboardActivity.class, FollowersActivity.class, FollowingActivity.class, CardChartActivity.class};
        int[] rows = {R.id.relativeLayout1, R.id.relativeLayout2, R.id.relativeLayout3, R.id.relativeLayout4};
        Intent next = null;
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            next = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
        }

        CardChartActivity charts = Robolectric.buildActivity(CardChartActivity.class, next).setup().get();
        // The chart screen's power score must match the card's 1400.
        TestSupport.waitFor("the totals", () -> text(charts, R.id.powerScoreLabel).equals("1400"));
        // The total shot count is 4 + 6 = 10, padded to four digits.
        assertEquals("0010", text(charts, R.id.totalShotsLabel));
        charts.findViewById(R.id.goto_4).performClick();
        shadowOf(charts.getMainLooper()).idle();
        String pages = "";
        // The child fragments of the fragment under this id must be exactly these four classes, in
        // this order.
        for (Fragment page : charts.getFragmentManager().findFragmentById(10101010).getChildFragmentManager().getFragments()) {
            pages += page.getClass().getSimpleName() + " ";
        }
        assertEquals("LiveSlidePageFragment ChartEfficiencyFragment ChartShotTypeFragment ChartShotScoreFragment ", pages);
    }

    @Test
    public void friendsCardShowsThatUserWithoutTheLeaderboard() throws Exception {
        // The fan is still the current user, so the friend's card shows someone other than the
        // viewer.
        ParseUser friend = player();
        Intent intent = new Intent().putExtra("selectedUserId", friend.getObjectId());
        FriendsCardActivity card = Robolectric.buildActivity(FriendsCardActivity.class, intent).setup().get();
        TestSupport.waitFor("the card", () -> text(card, R.id.scoreLabel).equals("1400") && text(card, R.id.eventsLabel).equals("2"));
        assertEquals(friend.getString("displayName"), text(card, R.id.displayNameLabel));
        // Row 1 opens the leaderboard on the own card but starts nothing here.
        card.findViewById(R.id.relativeLayout1).performClick();
        assertNull(shadowOf(card).getNextStartedActivity());
        card.findViewById(R.id.relativeLayout4).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        // The chart screen gets the friend's id, so its totals are the friend's.
        assertEquals(friend.getObjectId(), next.getStringExtra("selectedUserId"));

        CardChartActivity charts = Robolectric.buildActivity(CardChartActivity.class, next).setup().get();
        TestSupport.waitFor("the totals", () -> text(charts, R.id.powerScoreLabel).equals("1400"));

        // A card whose user is not found ends its spinner on the empty list.
        Intent missing = new Intent().putExtra("selectedUserId", "nosuchuser");
        // An unknown user id must still end loading.
        ListView list = (ListView) Robolectric.buildActivity(FriendsCardActivity.class, missing).setup().get().findViewById(android.R.id.list);
        // Loading has ended once the list's parent is visible, even with no rows.
        TestSupport.waitFor("the empty list", () -> ((View) list.getParent()).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newUsersCardShowsZeroTotalsAndNoPuckSpeed() throws Exception {
        // A new user with no events and no followers.
        TestSupport.newUser("New " + System.nanoTime());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the counts", () -> text(main, R.id.eventsLabel).equals("0") && text(main, R.id.followersLabel).equals("0"));
        assertEquals("0000", text(main, R.id.scoreLabel));
        // Dashes are what ShotStatisticsView writes for a negative speed, which marks it as
        // unknown.
        assertEquals("---", text(main, R.id.shotMaximumSpeedLabel));
    }
}
