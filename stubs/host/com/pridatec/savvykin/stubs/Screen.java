// The host's screen and touch for MainActivity under Robolectric: launch the app as the launcher
// does, read the texts on screen, tap a view by its label or description, type into a field by its
// hint, pick a spinner's item, and let the main looper run while background work posts back.
package com.pridatec.savvykin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public final class Screen {
    /** The launched activity (current() is the one showing now). */
    public final Activity activity;
    /** Kept by follow(); null after launch(). */
    private final ActivityController<? extends Activity> controller;

    private Screen(Class<? extends Activity> launcher, boolean follow) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher).setup();
        this.activity = controller.get();
        this.controller = follow ? controller : null;
        idle(650);
    }

    /** Launches the activity and lets the 650 ms splash pass. */
    public static Screen launch(Class<? extends Activity> launcher) {
        return new Screen(launcher, false);
    }

    /**
     * Launches as launch() does, but keeps the controller: the screen follows the activity when it
     * recreates itself, and its top is the newest dialog still showing over that activity.
     */
    public static Screen follow(Class<? extends Activity> launcher) {
        return new Screen(launcher, true);
    }

    /** The activity showing now: after follow(), the newest one the controller holds. */
    public Activity current() {
        return controller == null ? activity : controller.get();
    }

    public void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets time pass, 25 ms a step, and background work post back to the main looper until the
     * text shows, for up to 10 s.
     */
    public void waitFor(String text) {
        until(() -> texts().contains(text), text);
    }

    /** As waitFor, until the condition holds; what names it in the failure. */
    public void until(BooleanSupplier done, String what) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(25);
        }
        if (!done.getAsBoolean()) throw new AssertionError("not shown: " + what + "\n" + texts());
    }

    /** The texts shown: the dialog on top, when one is open, then the activity. */
    public String texts() {
        Dialog dialog = topDialog();
        return (dialog == null ? "" : texts(dialog.getWindow().getDecorView())) + texts(current().getWindow().getDecorView());
    }

    /** The dialog on top, or null when none is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** After launch(), dialog(); after follow(), the newest dialog showing over the current activity. */
    private Dialog topDialog() {
        if (controller == null) return dialog();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == controller.get()) return shown.get(i);
        }
        return null;
    }

    /** The top view: the open dialog's, or else the activity's. */
    public View top() {
        Dialog dialog = topDialog();
        return dialog == null ? current().getWindow().getDecorView() : dialog.getWindow().getDecorView();
    }

    /**
     * Taps the first shown view whose text (or, for a field, hint) starts with the label, or else
     * the first whose content description does.
     */
    public void tap(String label) {
        View view = find(top(), label);
        if (view == null) view = find(current().getWindow().getDecorView(), label);
        if (view == null) view = described(top(), label);
        click(view != null ? view : described(current().getWindow().getDecorView(), label), "nothing labelled " + label);
    }

    /** Chooses the first item of a shown spinner whose text starts with this, as the drop-down does. */
    public void pick(String item) {
        for (Spinner spinner : all(top(), Spinner.class)) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (!String.valueOf(spinner.getItemAtPosition(i)).startsWith(item)) continue;
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + item + "\n" + texts());
    }

    /** Taps the first shown button whose label (first line) is exactly this, in the dialog first. */
    public void press(String label) {
        View view = button(top(), label);
        click(view != null ? view : button(current().getWindow().getDecorView(), label), "no button " + label);
    }

    private void click(View view, String missing) {
        if (view == null) throw new AssertionError(missing + "\n" + texts());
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
        for (TextView text : all(view, TextView.class)) {
            if (text.getText().toString().startsWith(label)
                    || (text instanceof EditText && String.valueOf(text.getHint()).startsWith(label))) return text;
        }
        return null;
    }

    /** The first shown view whose content description starts with the label, or null. */
    public static View described(View view, String label) {
        for (View each : all(view, View.class)) {
            if (String.valueOf(each.getContentDescription()).startsWith(label)) return each;
        }
        return null;
    }

    /** The first shown button whose label (first line) is exactly this, or null. */
    public static Button button(View view, String label) {
        for (Button button : all(view, Button.class)) {
            if (button.getText().toString().split("\n")[0].equals(label)) return button;
        }
        return null;
    }

    /** The shown views of this type, in layout order. */
    public static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i), type));
        }
        return out;
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : all(view, TextView.class)) out.append(text.getText()).append('\n');
        return out.toString();
    }
}
