package com.pridatec.savvykin;

import android.widget.LinearLayout;

import java.util.List;

/** Callback entry point for onSearchComplete. */
public final class SearchCompleteCallback implements CatalogClient.SearchCallback {
  private final MainActivity activity;
  private final int requestId;
  private final LinearLayout container;
  private final ShoppingDepartment department;
  private final String query;
  private final List items;
  private final String[] terms;
  private final String[] altTerms;
  private final Runnable onDone;

  /**
   * Captures the request state when the search starts. onSearchComplete receives that state
   * together with the discovered list, status, identity and refresh values.
   */
  SearchCompleteCallback(MainActivity activity, int requestId, LinearLayout container, ShoppingDepartment department, String query, List items, String[] terms, String[] altTerms, Runnable onDone) { this.activity = activity; this.requestId = requestId; this.container = container; this.department = department; this.query = query; this.items = items; this.terms = terms; this.altTerms = altTerms; this.onDone = onDone; }

  @Override public void onComplete(List discovered, String status, String identity, String refresh) {
    MainActivity.onSearchComplete(activity, requestId, container, department, query, items, terms, altTerms, onDone, discovered, status, identity, refresh);
  }
}
