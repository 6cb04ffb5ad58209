package com.pridatec.savvykin;

/**
 * Forwards the selected position, with the activity bound at construction, to
 * MainActivity.handleItemSelected.
 */
public final class ItemSelectedAction implements MainActivity.SimpleItemSelected.Action {
  private final MainActivity activity;
  ItemSelectedAction(MainActivity activity) { this.activity = activity; }
  @Override public final void run(int selected) { MainActivity.handleItemSelected(activity, selected); }
}
