/*
 * MediaPlayer completion listener that forwards the finished player, along with the activity
 * stored at construction, to MainActivity.onPlaybackCompleted.
 */
package com.pridatec.savvykin;

import android.media.MediaPlayer;

final class MainActivityOnPlaybackCompleted implements MediaPlayer.OnCompletionListener {
    private final MainActivity activity;

    MainActivityOnPlaybackCompleted(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        MainActivity.onPlaybackCompleted(activity, mediaPlayer);
    }
}
