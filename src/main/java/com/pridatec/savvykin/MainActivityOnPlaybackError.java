/*
 * MediaPlayer error listener that delegates the player and both error codes to
 * MainActivity.onPlaybackError.
 */
package com.pridatec.savvykin;

import android.media.MediaPlayer;

final class MainActivityOnPlaybackError implements MediaPlayer.OnErrorListener {
    private final MainActivity activity;

    MainActivityOnPlaybackError(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The returned flag tells MediaPlayer whether the error was handled; returning false makes it
     * also invoke the completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return MainActivity.onPlaybackError(activity, mediaPlayer, what, extra);
    }
}
