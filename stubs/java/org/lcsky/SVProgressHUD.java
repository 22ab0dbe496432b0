/*
 * Stand-in for the SVProgressHUD progress overlay library, which no registry serves. Written from
 * the app's calls (LiveSaveFragment, EventDetailsFragment): one overlay at a time, a message with or
 * without a spinner; the one without hides itself after the given seconds.
 */
package org.lcsky;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {

    private static Dialog current;

    public static void showInView(Context context, String text, boolean indicator) {
        show(context, text, indicator);
    }

    public static void showInViewWithoutIndicator(Context context, String text, float seconds) {
        final Dialog dialog = show(context, text, false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (current == dialog) {
                    current = null;
                }
            }
        }, (long) (seconds * 1000));
    }

    public static void dismiss(Context context) {
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }

    private static Dialog show(Context context, String text, boolean indicator) {
        dismiss(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(40, 40, 40, 40);
        if (indicator) {
            layout.addView(new ProgressBar(context));
        }
        TextView label = new TextView(context);
        label.setText(text);
        layout.addView(label);
        current = new Dialog(context);
        current.setContentView(layout);
        current.show();
        return current;
    }
}
