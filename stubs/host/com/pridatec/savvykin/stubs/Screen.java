// The host's screen and touch for MainActivity under Robolectric: launch the app as the launcher
// does, read the texts on screen, tap a view by its label, type into a field by its hint, and let
// the main looper run while background work posts back.
package com.pridatec.savvykin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public final class Screen {
    public final Activity activity;

    private Screen(Activity activity) {
        this.activity = activity;
    }

    /** Launches the activity and lets the 650 ms splash pass. */
    public static Screen launch(Class<? extends Activity> launcher) {
        Screen screen = new Screen(Robolectric.buildActivity(launcher).setup().get());
        screen.idle(650);
        return screen;
    }

    public void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets time pass, 25 ms a step, and background work post back to the main looper until the
     * text shows, for up to 10 s.
     */
    public void waitFor(String text) {
        for (int i = 0; i < 400 && !texts().contains(text); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(25);
        }
        if (!texts().contains(text)) throw new AssertionError("not shown: " + text + "\n" + texts());
    }

    /** The texts shown: the dialog on top, when one is open, then the activity. */
    public String texts() {
        Dialog dialog = dialog();
        return (dialog == null ? "" : texts(dialog.getWindow().getDecorView())) + texts(activity.getWindow().getDecorView());
    }

    /** The dialog on top, or null when none is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The top view: the open dialog's, or else the activity's. */
    public View top() {
        Dialog dialog = dialog();
        return dialog == null ? activity.getWindow().getDecorView() : dialog.getWindow().getDecorView();
    }

    /** Taps the first shown view whose text (or, for a field, hint) starts with the label. */
    public void tap(String label) {
        View view = find(top(), label);
        if (view == null) view = find(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("nothing labelled " + label + "\n" + texts());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replaces the text of the field whose hint starts with the label. */
    public void type(String hint, String text) {
        View view = find(top(), hint);
        if (!(view instanceof EditText)) throw new AssertionError("no field " + hint + "\n" + texts());
        view.requestFocus();
        ((EditText) view).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View view, String label) {
        if (view instanceof TextView && view.isShown() && (((TextView) view).getText().toString().startsWith(label)
                || (view instanceof EditText && String.valueOf(((EditText) view).getHint()).startsWith(label)))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }
}
