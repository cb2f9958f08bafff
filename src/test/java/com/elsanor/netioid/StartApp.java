/*
 * Launches the app through launch and walks the view tree of its first activity, then of the
 * latest dialog if one is still showing. Each visible view with text adds one line to a single
 * buffer, which is printed once at the end.
 */
package com.elsanor.netioid;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. It starts the app in Robolectric from the manifest's
 * MAIN/LAUNCHER activity, as Android would, and prints what its first screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // launch fails unless exactly one activity answers the launcher intent.
        Activity activity = launch();
        StringBuilder screen = new StringBuilder("Screen " + activity.getClass().getSimpleName() + ":\n");
        print(activity.getWindow().getDecorView(), screen);
        // A dialog has its own window, outside the activity's decor view, so it is walked from its
        // own decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog on top:\n");
            print(dialog.getWindow().getDecorView(), screen);
        }
        System.out.println(screen);
    }

    private static void print(View view, StringBuilder screen) {
        // A view that is not visible hides its whole subtree, so the walk stops here and none of
        // its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // CompoundButtons are TextViews too, so checkboxes print here with an [x] or [ ] mark
            // before their label.
            String state = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            screen.append("  ").append(view.getClass().getSimpleName()).append(": ").append(state)
                    .append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (disabled)")
                    .append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
