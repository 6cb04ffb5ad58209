/*
 * Runnable that calls MainActivity.refreshView for the captured activity whenever it is run.
 */
package com.pridatec.savvykin;

/** Runnable entry point for refreshView. */
public final class RefreshViewRunnable implements Runnable {
  private final MainActivity activity;

  RefreshViewRunnable(MainActivity activity) { this.activity = activity; }

  @Override public final void run() { MainActivity.refreshView(activity); }
}
