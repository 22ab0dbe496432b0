package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting on the main looper, reading labels, backend users and sensor records. */
public class TestSupport {

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The text of the TextView with this id under root, or "" while there is none (a list header not yet added). */
    public static String text(View root, int id) {
        TextView label = (TextView) root.findViewById(id);
        return label == null ? "" : label.getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A new account on the backend, left signed in. */
    public static ParseUser newUser(String displayName) throws ParseException {
        String email = UUID.randomUUID() + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("displayName", displayName);
        user.put("displayNameForSearch", displayName.toLowerCase());
        user.signUp();
        return user;
    }

    /** A 16-byte sensor record from the raw field values, little-endian as the sensor sends them. */
    public static byte[] shotRecord(long timestamp, int duration, int angle, int puckVelocity,
                                    int acceleration, int stickVelocity, int angularRate) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) timestamp)
                .putShort((short) duration)
                .putShort((short) angle)
                .putShort((short) puckVelocity)
                .putShort((short) acceleration)
                .putShort((short) stickVelocity)
                .putShort((short) angularRate)
                .array();
    }
}
