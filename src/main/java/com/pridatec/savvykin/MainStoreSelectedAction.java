package com.pridatec.savvykin;

/**
 * Forwards the selected position, with the activity bound at construction, to
 * MainActivity.onMainStoreSelected.
 */
public final class MainStoreSelectedAction implements MainActivity.SimpleItemSelected.Action {
  private final MainActivity activity;
  MainStoreSelectedAction(MainActivity activity) { this.activity = activity; }
  @Override public final void run(int selected) { MainActivity.onMainStoreSelected(activity, selected); }
}
