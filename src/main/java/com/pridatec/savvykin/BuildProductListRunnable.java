/*
 * Runnable that calls MainActivity.buildProductList with the activity, products, target container,
 * spinner and query captured at construction.
 */
package com.pridatec.savvykin;

import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

/** Runnable entry point for buildProductList. */
public final class BuildProductListRunnable implements Runnable {
  private final MainActivity activity;
  private final List products;
  private final LinearLayout container;
  private final Spinner spinner;
  private final String query;
  /**
   * These two are arrays, so the runnable keeps the array references and sees whatever element
   * values other code writes into them before run executes, not a snapshot taken at construction.
   */
  private final String[] retrievedAt;
  private final String[] authoritativeNotice;

  BuildProductListRunnable(MainActivity activity, List products, LinearLayout container, Spinner spinner, String query, String[] retrievedAt, String[] authoritativeNotice) { this.activity = activity; this.products = products; this.container = container; this.spinner = spinner; this.query = query; this.retrievedAt = retrievedAt; this.authoritativeNotice = authoritativeNotice; }

  @Override public final void run() { MainActivity.buildProductList(activity, products, container, spinner, query, retrievedAt, authoritativeNotice); }
}
