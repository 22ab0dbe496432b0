/*
 * Signs in through the real login screen and falls back to sign-up when the sign-in callback marks
 * the password field. It then opens MainActivity with the intent the login screen started, waits
 * for the card, and renders the window into a PNG. Both outcomes satisfy the first wait, so the
 * branch after it can choose the fallback.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app from its launcher, signs in with -Demail and -Dpassword (creating
 * the account when it is new) and writes what the screen then shows to target/start.png.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        String password = System.getProperty("password");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginTextField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordTextField)).setText(password);
        login.findViewById(R.id.button_email_signin).performClick();
        final EditText passwordField = (EditText) login.findViewById(R.id.passwordTextField);
        // The wait ends on either outcome: the screen finishing after a sign-in, or an error on
        // the password field.
        TestSupport.waitFor("sign-in", () -> login.isFinishing() || passwordField.getError() != null);
        if (!login.isFinishing()) {
            ((EditText) login.findViewById(R.id.displayNameTextField)).setText(email.split("@")[0]);
            login.findViewById(R.id.button_signup).performClick();
            TestSupport.waitFor("sign-up", login::isFinishing);
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        // Building from the captured intent starts MainActivity the same way the login screen
        // asked for it.
        Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView name = (TextView) screen.findViewById(R.id.displayNameLabel);
        // A non-empty name shows that the card's user data has loaded.
        TestSupport.waitFor("the card", () -> name.getText().length() > 0);
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 1920, so what is drawn
        // matches the bitmap size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Signed in as " + email + "; the screen is in target/start.png");
    }
}
