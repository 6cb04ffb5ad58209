/*
 * Robolectric tests of two Shop-tab features: the cart race card's engine-sound toggle and the
 * product photo button. The toggle is observed only through the card's content description, and
 * the photo button through the activity it starts and the toasts it shows. ShadowMediaPlayer must
 * be given the bundled sound's media info before the sound can play; without it, a tap leaves the
 * card muted. The photo tests feed an OK result or a cancelled result back to the activity and
 * compare the toasts.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 16 and 17: the cart race card's engine sound and the product photo picker on the Shop tab. */
@RunWith(RobolectricTestRunner.class)
public class CartRaceAndPhotoTest {
    /**
     * Returns the first CartRaceView under the given view; if the screen holds none, get(0)
     * throws.
     */
    private static CartRaceView cartRace(View view) {
        return Screen.all(view, CartRaceView.class).get(0);
    }

    /** Lets MediaPlayer.create play the bundled engine sound, lasting the given time. */
    private static void engineSoundLasts(int millis) {
        // Registers the raw resource's android.resource URI with the given duration and zero
        // preparation delay, so Robolectric's MediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.pridatec.savvykin/" + R.raw.cart_race_engine),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * The description wording is the only engine state these tests read, so rewording it breaks
     * them.
     */
    private static boolean engineOn(CartRaceView race) {
        return race.getContentDescription().toString().contains("Engine sound is on; tap to mute.");
    }

    @Test
    public void tappingTheCartRaceStartsThenStopsTheEngineSound() {
        engineSoundLasts(3000);
        Screen ui = Demo.shop();
        CartRaceView race = cartRace(ui.top());
        assertTrue(race.getContentDescription().toString().contains("Engine sound is off; tap to play."));
        // The first click turns the sound on and the second turns it off again.
        race.performClick();
        assertTrue(engineOn(race));
        race.performClick();
        assertTrue(race.getContentDescription().toString().contains("Engine sound is off; tap to play."));
    }

    @Test
    public void engineStaysMutedWithoutAPlayableSoundAndStopsItselfAfterOneRace() {
        Screen ui = Demo.shop();
        CartRaceView race = cartRace(ui.top());
        // No media info is registered yet, so this click must leave the sound off.
        race.performClick();
        assertFalse(engineOn(race));

        // The 20-second sound outlasts a race, so the stop seen below comes from the card itself,
        // not from the sound ending.
        engineSoundLasts(20_000);
        race.performClick();
        assertTrue(engineOn(race));
        // The sound is still on at 6000 ms and off by 6100 ms, so the card stops it between those
        // two times.
        ui.idle(6000);
        assertTrue(engineOn(race));
        ui.idle(100);
        assertFalse(engineOn(race));
    }

    @Test
    public void scanOpensThePhotoPickerAndAPickedPhotoGivesItsNotice() {
        Screen ui = Demo.shop();
        ui.tap("SCAN / CHOOSE PRODUCT PHOTO");
        // The button must start a document picker for any image type that can be opened.
        ShadowActivity.IntentForResult pick = shadowOf(ui.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        // An OK result carrying a content URI must produce exactly this notice text.
        shadowOf(ui.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/7")));
        assertEquals("Photo selected. Visual product recognition still requires an authorized recognition/catalog provider; no unrelated result will be substituted.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPhotoPickGivesNoNotice() {
        Screen ui = Demo.shop();
        ui.tap("SCAN / CHOOSE PRODUCT PHOTO");
        ShadowActivity.IntentForResult pick = shadowOf(ui.activity).getNextStartedActivityForResult();
        // Comparing the toast count before and after, rather than reading the latest toast,
        // detects a notice even when earlier toasts exist.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(ui.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
