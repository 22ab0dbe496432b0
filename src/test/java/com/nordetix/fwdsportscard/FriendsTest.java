/*
 * Tests the friends features of the main screen's third drawer row, find friends, and the follower
 * and following lists of user cards, against the Parse backend. Users get unique random names and
 * scores, and follows go through the followUser cloud function. Lists load asynchronously, so
 * helpers poll until adapter counts and visible row texts match. Server-side follow counts are
 * polled through userFriendsInfo before the screens that depend on them are checked.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v13.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J9: drawer row 3 (leaderboard, followers, following), find friends, and a card's lists. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Creates a user with a stored averageScore, the value the leaderboard rows show and are
     * ranked by.
     */
    private static ParseUser scored(String name, int score) throws Exception {
        ParseUser user = TestSupport.newUser(name);
        user.put("averageScore", score);
        user.save();
        return user;
    }

    private static void follow(ParseUser user) throws ParseException {
        ParseCloud.callFunction("followUser", Collections.singletonMap("user", user.getObjectId()));
    }

    /** A signed-in user's MainActivity on drawer row 3. */
    private static MainActivity friends() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Idling the main looper runs the fragment switch posted by the drawer click before
        // callers look for its tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        // Joins the visible text of all descendants depth first with single spaces, while hidden
        // views count as empty. Trimming at each step keeps empty children from adding gaps, so a
        // name plus a hidden button reads as just the name.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s = (s + " " + text(((ViewGroup) v).getChildAt(i))).trim();
        return s;
    }

    /** Waits for the list to load with these rows (visible texts); returns the row views. */
    private static List<View> expectRows(ListView list, String... expected) throws Exception {
        TestSupport.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == expected.length
                && ((View) list.getParent()).getVisibility() == View.VISIBLE);
        List<View> rows = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // The row views are built once and re-read on each poll, since their text may change after
        // getView returns.
        for (int i = 0; i < expected.length; i++) rows.add(list.getAdapter().getView(i, null, list));
        try {
            TestSupport.waitFor("the rows", () -> { texts.clear(); rows.forEach(r -> texts.add(text(r))); return texts.equals(Arrays.asList(expected)); });
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), texts);
        }
        return rows;
    }

    /** Switches to the tab of drawer row 3 (a switch reloads its list). */
    private static ListView tab(MainActivity main, String tag) throws Exception {
        Fragment friends = main.getFragmentManager().findFragmentById(R.id.content_frame);
        ((FragmentTabHost) friends.getView()).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListFragment) friends.getChildFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /** Starts the activity that the last action asked for. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static ListView list(Activity friendsList) {
        // The lists opened from a card live in a list fragment registered under this fixed id.
        return ((ListFragment) friendsList.getFragmentManager().findFragmentById(10101010)).getListView();
    }

    private static void expectCounts(Activity card, String followers, String following) throws Exception {
        TestSupport.waitFor("the counts", () -> TestSupport.text(card, R.id.followersLabel).equals(followers)
                && TestSupport.text(card, R.id.followingLabel).equals(following));
    }

    private static void waitForFollowing(ParseUser user, int count) throws Exception {
        // Polls a user's server-side following count until it equals the expected number, for
        // example 1 after the follow tap.
        TestSupport.waitFor("the server", () -> ((Map<?, ?>) ParseCloud.callFunction("userFriendsInfo",
                Collections.singletonMap("user", user.getObjectId()))).get("followingCount").equals(count));
    }

    @Test
    public void findFollowRankAndUnfollow() throws Exception {
        // Ten hex characters keep this run's names apart from users left by earlier runs.
        String rnd = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String cy = "Cy" + rnd, bob = "Bob" + rnd + "smith", me = "Me" + rnd;
        ParseUser cyUser = scored(cy, 60);
        ParseUser bobUser = scored(bob, 40);
        // Made right after Bob is created, this follow is Bob's, which is why Bob's card later
        // shows one following, Cy.
        follow(cyUser);
        ParseUser meUser = TestSupport.newUser(me);

        MainActivity main = friends();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(0));
        FindFriendsActivity find = (FindFriendsActivity) next(main);
        expectRows(find.getListView());
        ((SearchView) find.findViewById(R.id.searchView)).setQuery(rnd.substring(3).toUpperCase() + "Sm", true);
        expectRows(find.getListView(), bob + " Follow").get(0).findViewById(R.id.followButton).performClick();
        waitForFollowing(meUser, 1);

        expectRows(tab(main, "following"), bob + " Unfollow");
        ListView leaderboard = tab(main, "leaderboard");
        // The leaderboard shows the signed-in user and those they follow. Cy, followed only by
        // Bob, is absent despite the top score.
        List<View> ranks = expectRows(leaderboard, "1 " + bob + " 40", "2 " + me + " 0");
        // The signed-in user's own row is the one drawn in orange.
        assertEquals(main.getResources().getColor(R.color.kColorOrange), ((ColorDrawable) ranks.get(1).getBackground()).getColor());
        leaderboard.performItemClick(null, 0, 0);
        Activity bobCard = next(main);
        // Bob has one follower, the signed-in user, and follows one user, Cy.
        expectCounts(bobCard, "1", "1");
        bobCard.findViewById(R.id.relativeLayout2).performClick();
        expectRows(list(next(bobCard)), me);
        bobCard.findViewById(R.id.relativeLayout3).performClick();
        Activity following = next(bobCard);
        expectRows(list(following), cy + " Follow");
        list(following).performItemClick(null, 0, 0);
        assertEquals(cyUser.getObjectId(), shadowOf(following).getNextStartedActivity().getStringExtra("selectedUserId"));

        ListView mine = tab(main, "following");
        // Tapping Unfollow in the following tab undoes the earlier follow; the server count is
        // awaited before Bob's card is checked.
        expectRows(mine, bob + " Unfollow").get(0).findViewById(R.id.followButton).performClick();
        waitForFollowing(meUser, 0);
        mine.performItemClick(null, 0, 0);
        bobCard = next(main);
        expectCounts(bobCard, "0", "1");
        bobCard.findViewById(R.id.relativeLayout2).performClick();
        expectRows(list(next(bobCard)));
        expectRows(tab(main, "leaderboard"), "1 " + me + " 0");
    }

    @Test
    public void selfAndRepeatedFollowsAreListedOnce() throws Exception {
        String rnd = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        ParseUser bobUser = scored("Bob" + rnd, 40);
        ParseUser meUser = scored("Me" + rnd, 50);
        // Following oneself may be refused by the server; either way, the lists checked below must
        // not show the user twice.
        try {
            follow(meUser);
        } catch (ParseException refused) {
            // the app ignores followUser's errors too
        }
        follow(bobUser);
        follow(bobUser);
        // The first row gets only a fromUser, and the other two only a toUser, each set to the
        // signed-in user.
        for (String missing : new String[]{"toUser", "fromUser", "fromUser"}) { // follow rows without that user
            ParseObject row = new ParseObject("Activity");
            row.put("type", "follow");
            row.put(missing.equals("toUser") ? "fromUser" : "toUser", meUser);
            row.save();
        }

        MainActivity main = friends();
        expectRows(tab(main, "leaderboard"), "1 Me" + rnd + " 50", "2 Bob" + rnd + " 40");
        ListView following = tab(main, "following");
        // The second, blank row comes from the follow record without a toUser; tapping it must
        // start no activity.
        expectRows(following, "Bob" + rnd + " Unfollow", "");
        following.performItemClick(null, 1, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        ListView followers = tab(main, "followers");
        // Both follower rows are blank, one for each record without a fromUser.
        expectRows(followers, "", "");
        followers.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
