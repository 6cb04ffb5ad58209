/*
 * Click listener bound to one research source; each click passes that source, the activity and the
 * clicked view to MainActivity.onSourceClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnSourceClick implements View.OnClickListener {
    private final MainActivity activity;

    private final WebResearchClient.Source source;

    MainActivityOnSourceClick(MainActivity activity, WebResearchClient.Source source) {
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onSourceClick(activity, source, view);
    }
}
