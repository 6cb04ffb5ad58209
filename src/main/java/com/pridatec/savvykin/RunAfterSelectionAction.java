/*
 * Adapts a Runnable to the SimpleItemSelected.Action interface, passing it with the selected index
 * to MainActivity.runAfterSelection.
 */
package com.pridatec.savvykin;

public final class RunAfterSelectionAction implements MainActivity.SimpleItemSelected.Action {
  private final Runnable action;
  RunAfterSelectionAction(Runnable action) { this.action = action; }
  @Override public final void run(int selected) { MainActivity.runAfterSelection(action, selected); }
}
