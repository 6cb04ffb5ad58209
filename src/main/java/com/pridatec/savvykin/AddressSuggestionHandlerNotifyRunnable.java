/*
 * Wraps a deferred call to MainActivity.AddressSuggestionHandler.notifyPending as a Runnable,
 * binding the handler, query and request id at construction so the later run uses those values.
 */
package com.pridatec.savvykin;

public final class AddressSuggestionHandlerNotifyRunnable implements Runnable {
  private final MainActivity.AddressSuggestionHandler handler;
  private final String query;
  private final int requestId;
  AddressSuggestionHandlerNotifyRunnable(MainActivity.AddressSuggestionHandler handler, String query, int requestId) { this.handler = handler; this.query = query; this.requestId = requestId; }
  @Override public final void run() {
    MainActivity.AddressSuggestionHandler.notifyPending(handler, query, requestId);
  }
}
