/*
 * Sets player details through the profile screen's list, number-picker and text dialogs, and
 * checks the metric and imperial display. It then feeds a picked picture back through the activity
 * result and waits for the background save of the user, checking the stored values and both
 * thumbnail widths. Finally it checks that the card and a reopened profile show the saved choices.
 * The helpers share the main field, which the test sets before calling any of them.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static com.nordetix.fwdsportscard.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Must be assigned before open, tap, choose or pick is called, since they all read it.
     */
    private MainActivity main;

    private View open(int row) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the fragment's root view, so later lookups search only this screen.
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private AlertDialog tap(View screen, int button) {
        screen.findViewById(button).performClick();
        // Relies on the click opening its dialog synchronously, so the latest dialog is the one
        // just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(View screen, int button, int item) {
        shadowOf(tap(screen, button)).clickOnItem(item);
    }

    /**
     * The first picker holds the whole part and the second the tenths, so 180 and 5 become 180.5.
     */
    private void pick(View screen, int button, int whole, int tenths) {
        AlertDialog dialog = tap(screen, button);
        ((NumberPicker) dialog.findViewById(R.id.picker1)).setValue(whole);
        ((NumberPicker) dialog.findViewById(R.id.picker2)).setValue(tenths);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int width(Object file) throws Exception {
        byte[] data = ((ParseFile) file).getData();
        // Decodes the ParseFile bytes as an image so the thumbnail's real pixel width can be
        // compared.
        return BitmapFactory.decodeByteArray(data, 0, data.length).getWidth();
    }

    @Test
    public void choicesAreSavedAndShownAndThePictureBecomesTheTwoThumbnails() throws Exception {
        ParseUser me = TestSupport.newUser("Pro " + System.nanoTime());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View profile = open(8);
        assertEquals(me.getEmail(), text(profile, R.id.textViewEmail));
        // Saved values do not all equal the item index: category item 2 is stored as 8, while
        // gender 1, position 3 and shoots 1 are stored as 2, 4 and 2.
        choose(profile, R.id.buttonPlayerCategory, 2);
        choose(profile, R.id.buttonPlayerGender, 1);
        choose(profile, R.id.buttonPlayerPosition, 3);
        choose(profile, R.id.buttonPlayerShoots, 1);
        choose(profile, R.id.buttonUnits, 0);
        pick(profile, R.id.buttonPlayerHeight, 180, 5);
        pick(profile, R.id.buttonPlayerWeight, 80, 0);
        AlertDialog number = tap(profile, R.id.buttonPlayerNumber);
        // The number dialog's keyboard is raised on a delayed task, which is run before the text
        // is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the keyboard comes up
        ((EditText) shadowOf(number).getView()).setText("17");
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("180.5 cm", text(profile, R.id.textViewPlayerHeight));
        assertEquals("80.0 kg", text(profile, R.id.textViewPlayerWeight));
        choose(profile, R.id.buttonUnits, 1);
        // 180.5 cm is 71.06 in, shown as 5 ft 11 in; 80 kg is 176.4 lbs.
        assertEquals("5 ft 11 in", text(profile, R.id.textViewPlayerHeight));
        assertEquals("176.4 lbs", text(profile, R.id.textViewPlayerWeight));

        // A 500×400 PNG is used, so the stored 384 and 68 pixel widths come from scaling rather
        // than from the source size.
        Bitmap picture = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // Lets the content resolver return these PNG bytes when the picked URI is opened.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        profile.findViewById(R.id.profileImage).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // Simulates the chooser returning the URI, as a real image picker would.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertNull(ParseUser.getCurrentUser().get("profilePictureSmall")); // the upload goes on in the background

        // Polls the server copy until the number, units and small picture have all been saved,
        // because the upload runs asynchronously.
        TestSupport.waitFor("the saved user", () -> {
            ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
            return saved.getInt("playerNumber") == 17 && saved.getInt("units") == 0 && saved.get("profilePictureSmall") != null;
        });
        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals(8, saved.getInt("playerCategory"));
        assertEquals(2, saved.getInt("gender"));
        assertEquals(4, saved.getInt("playerPosition"));
        assertEquals(2, saved.getInt("playerShoots"));
        assertEquals(180.5, saved.getDouble("height"), 0.001);
        assertEquals(80.0, saved.getDouble("weight"), 0.001);
        assertEquals(384, width(saved.get("profilePictureMedium")));
        assertEquals(68, width(saved.get("profilePictureSmall")));

        View card = open(0);
        // Position 4 is shown as "Defense", and category 8 as "Under 13".
        assertEquals("#17 Defense ", text(card, R.id.bioLabel));
        assertEquals("Under 13", text(card, R.id.categoryLabel));
        ImageView image = (ImageView) card.findViewById(R.id.profileImage);
        // The card loads the picture asynchronously; the wait ends when the 384-pixel medium
        // thumbnail is displayed.
        TestSupport.waitFor("the card picture", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 384);
        profile = open(8);
        assertEquals("Under 13", text(profile, R.id.textViewPlayerCategory));
        assertEquals("Female", text(profile, R.id.textViewPlayerGender));
        assertEquals("Right", text(profile, R.id.textViewPlayerShoots));
        assertEquals("Imperial", text(profile, R.id.textViewUnits));
    }
}
