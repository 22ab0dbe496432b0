/*
 * Robolectric tests that drive LoginActivity against the Parse server the application configures,
 * and use TestSupport.waitFor for each background callback. One test takes a new account from a
 * missing-field error through sign-up, checks that the card shows the entered name and location
 * and that a second login screen redirects at once, then signs out from the drawer back to login.
 * The other test checks that a wrong password keeps the screen open with an error, and that the
 * right password then signs in.
 */
package com.nordetix.fwdsportscard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import static com.nordetix.fwdsportscard.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Looks the view up on the given screen and casts it to an editable field.
     */
    private static EditText field(LoginActivity login, int id) {
        return (EditText) login.findViewById(id);
    }

    @Test
    public void newAccountOpensTheCardAndSignOutReturnsToLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A random address gives each run a unique username, so sign-up does not meet a taken
        // email.
        field(login, R.id.loginTextField).setText(UUID.randomUUID() + "@example.com");
        field(login, R.id.passwordTextField).setText("secret");
        login.findViewById(R.id.button_signup).performClick();
        // The first click leaves out the display name, so sign-up must stop with an error and the
        // screen must stay open.
        assertNotNull(field(login, R.id.displayNameTextField).getError());
        assertFalse(login.isFinishing());

        field(login, R.id.displayNameTextField).setText("Jane Doe");
        field(login, R.id.locationTextField).setText("Quebec");
        login.findViewById(R.id.button_signup).performClick();
        // Sign-up completes on a background callback; the screen finishing is the sign that
        // MainActivity was started.
        TestSupport.waitFor("sign-up", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jane doe", ParseUser.getCurrentUser().getString("displayNameForSearch"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView name = (TextView) main.findViewById(R.id.displayNameLabel);
        TestSupport.waitFor("the card", () -> name.getText().toString().equals("Jane Doe"));
        assertEquals("Quebec", text(main, R.id.locationLabel));

        // A fresh login screen with a current user must forward straight to MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer position 10 must open a confirmation dialog whose positive button signs out.
        drawer.performItemClick(null, 10, 10);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-looper tasks lets the sign-out and the switch to LoginActivity
        // happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ParseUser.getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsAnErrorAndStays() throws Exception {
        // newUser leaves the new account signed in; logging out is needed, or LoginActivity would
        // forward at once.
        String email = TestSupport.newUser("Bob").getEmail();
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(login, R.id.loginTextField).setText(email);
        field(login, R.id.passwordTextField).setText("wrong");
        login.findViewById(R.id.button_email_signin).performClick();
        TestSupport.waitFor("the error", () -> field(login, R.id.passwordTextField).getError() != null);
        assertFalse(login.isFinishing());
        // After a failed sign-in, no activity may have been started.
        assertNull(shadowOf(login).getNextStartedActivity());

        // "secret" is the password that TestSupport.newUser gives its accounts.
        field(login, R.id.passwordTextField).setText("secret");
        login.findViewById(R.id.button_email_signin).performClick();
        TestSupport.waitFor("sign-in", login::isFinishing);
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
    }
}
