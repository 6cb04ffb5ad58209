/*
 * Adapts the suggestion client's completion callback into a static call on
 * MainActivity.AddressSuggestionHandler, carrying the handler, request id and query captured when
 * the request was made.
 */
package com.pridatec.savvykin;

import java.util.List;

/** Callback entry point for onSuggestionsReady. */
public final class AddressSuggestionHandlerCallback implements AddressSuggestionClient.Callback {
  private final MainActivity.AddressSuggestionHandler handler;
  private final int requestId;
  private final String query;
  AddressSuggestionHandlerCallback(MainActivity.AddressSuggestionHandler handler, int requestId, String query) { this.handler = handler; this.requestId = requestId; this.query = query; }
  /**
   * Forwards the suggestions, summary and error unchanged, after the captured state.
   */
  @Override public final void complete(List suggestions, String summary, String error) {
    MainActivity.AddressSuggestionHandler.onSuggestionsReady(handler, requestId, query, suggestions, summary, error);
  }
}
