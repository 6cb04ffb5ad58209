package com.pridatec.savvykin;

import android.widget.LinearLayout;

import java.util.List;

/**
 * Holds the index, container and item list so the static renderer gets them back when research
 * completes.
 */
final class MainActivityRenderWebResearchResult implements WebResearchClient.Callback {
    private final MainActivity activity;

    private final int index;

    private final LinearLayout container;

    private final List items;

    MainActivityRenderWebResearchResult(MainActivity activity, int index, LinearLayout container, List items) {
        this.activity = activity;
        this.index = index;
        this.container = container;
        this.items = items;
    }

    @Override
    public void complete(String query, String summary, List sources, boolean ok, String errorMessage) {
        // Success and failure are both forwarded as received, with no filtering here.
        MainActivity.renderWebResearchResult(
            activity, index, container, items, query, summary, sources, ok, errorMessage);
    }
}
