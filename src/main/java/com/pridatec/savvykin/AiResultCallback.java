/*
 * Forwards an AI text result and its success flag to MainActivity.handleAiResult, along with the
 * button and text view captured at construction, so the handler knows which controls to update.
 */
package com.pridatec.savvykin;

import android.widget.Button;
import android.widget.TextView;

final class AiResultCallback implements AiClient.Callback {
    private final MainActivity mainActivity;
    private final Button button;
    private final TextView textView;

    AiResultCallback(MainActivity mainActivity, Button button, TextView textView) {
        this.mainActivity = mainActivity;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public void complete(String text, boolean success) {
        MainActivity.handleAiResult(mainActivity, button, textView, text, success);
    }
}
