/*
 * Bridges the catalog client's search callback to MainActivity.onSearchComplete, so a finished
 * search stays tied to the request that started it through the captured request id, target
 * container, department and query.
 */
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
  /**
   * The two arrays are held by reference, so values written into them by other code remain visible
   * to onSearchComplete.
   */
  private final String[] catalogRetrievedAt;
  private final String[] catalogNotice;
  private final Runnable onDone;

  /**
   * Captures the request state when the search starts. onSearchComplete receives that state
   * together with the products, retrieval time, notice and error message.
   */
  SearchCompleteCallback(MainActivity activity, int requestId, LinearLayout container, ShoppingDepartment department, String query, List items, String[] catalogRetrievedAt, String[] catalogNotice, Runnable onDone) { this.activity = activity; this.requestId = requestId; this.container = container; this.department = department; this.query = query; this.items = items; this.catalogRetrievedAt = catalogRetrievedAt; this.catalogNotice = catalogNotice; this.onDone = onDone; }

  /**
   * The captured state is passed first and the callback's four results last, all unchanged.
   */
  @Override public void onComplete(List products, String retrievedAt, String notice, String errorMessage) {
    MainActivity.onSearchComplete(activity, requestId, container, department, query, items, catalogRetrievedAt, catalogNotice, onDone, products, retrievedAt, notice, errorMessage);
  }
}
