package com.pridatec.savvykin;

import android.widget.LinearLayout;

import java.util.List;

/**
 * Holds the request id, container and item list so the static renderer gets them back when research
 * completes.
 */
final class MainActivityRenderWebResearchResult implements WebResearchClient.Callback {
    private final MainActivity activity;

    private final int requestId;

    private final LinearLayout container;

    private final List items;

    MainActivityRenderWebResearchResult(MainActivity activity, int requestId, LinearLayout container, List items) {
        this.activity = activity;
        this.requestId = requestId;
        this.container = container;
        this.items = items;
    }

    @Override
    public void complete(String answer, String checkedAt, List sources, boolean verified, String error) {
        // Success and failure are both forwarded as received, with no filtering here.
        MainActivity.renderWebResearchResult(
            activity, requestId, container, items, answer, checkedAt, sources, verified, error);
    }
}
