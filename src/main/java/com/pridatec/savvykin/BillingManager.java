/*
 * Connects to Google Play Billing, loads the monthly and annual subscription details, and turns
 * Play purchases plus the account server's billing status into Listener callbacks. connect()
 * starts or reuses the client connection, then runs queryProducts() and restore(). Purchases from
 * restore() or onPurchasesUpdated() go to process(), which posts each PURCHASED token to the
 * server's verify endpoint and acknowledges it only after the server accepts it. The products map,
 * the verifying token set and the connecting, closed and purchaseInFlight flags are shared across
 * these asynchronous callbacks. Once close() runs, callbacks that check closed stop reporting.
 */
package com.pridatec.savvykin;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class BillingManager implements PurchasesUpdatedListener {
  /**
   * baseOffer() expects a yearly billing period only for ANNUAL_ID; any other id is checked
   * against a monthly period.
   */
  static final String PREMIUM_ID = "savvykin_premium_monthly";
  static final String ANNUAL_ID = "savvykin_premium_annual";

  /**
   * report() calls the expiry, source and premium callbacks in that order. The two default methods
   * let an implementer supply only the premium and message callbacks.
   */
  interface Listener {
    void onPremiumChanged(boolean active);

    default void onMembershipSourceChanged(String source) {
    }

    default void onMembershipExpiryChanged(long subscriptionEnd) {
    }

    void onBillingMessage(String message);
  }

  private final Activity activity;
  private final BillingClient client;
  private final Listener listener;
  /**
   * Holds details keyed by product id. It is empty until a product query succeeds, and it is
   * cleared at the start of every query callback.
   */
  private final Map<String, ProductDetails> products = new HashMap<>();
  private final SessionStore session;
  private final CloudAccountClient api;
  /**
   * Holds purchase tokens whose verify request is still outstanding, so the same token is never
   * posted twice at once. A token is removed when its response arrives or when its request body
   * cannot be built.
   */
  private final Set<String> verifying = new HashSet<>();
  /**
   * Stays true while startConnection is waiting for a setup or disconnect callback.
   */
  private boolean connecting;
  /**
   * Once set by close(), it is never cleared, so the manager cannot be reused after closing.
   */
  private boolean closed;
  private boolean purchaseInFlight;

  /**
   * Each manager builds its own SessionStore and its own CloudAccountClient. Pending purchases are
   * enabled for one-time products, and the client reconnects to the service automatically.
   */
  BillingManager(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    session = new SessionStore(activity);
    api = new CloudAccountClient(session);
    client = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build();
  }

  /**
   * Does nothing after close() or while a connection attempt is pending. On a ready client it
   * refreshes products and membership without reconnecting.
   */
  void connect() {
    if (closed || connecting) {
      return;
    }
    if (client.isReady()) {
      queryProducts();
      restore();
      return;
    }
    // This is set before startConnection, so a second connect() during setup returns early. Both
    // callbacks clear it, and so does the catch block.
    connecting = true;
    try {
      client.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          connecting = false;
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryProducts();
            restore();
          } else {
            listener.onBillingMessage("Google Play Billing is unavailable. Install a Play test-track build to test subscriptions.");
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
          connecting = false;
        }
      });
    } catch (RuntimeException e) {
      connecting = false;
      listener.onBillingMessage("Google Play Billing could not start.");
    }
  }

  /**
   * Shows the last pricing phase of the base offer, which is the recurring price after any
   * introductory phases. For example, phases [free trial, $4.99 P1M] give "$4.99/month". Fallback
   * text is returned while product details are not loaded.
   */
  String priceLabel(boolean annual) {
    ProductDetails details = products.get(annual ? ANNUAL_ID : PREMIUM_ID);
    ProductDetails.SubscriptionOfferDetails offer = baseOffer(details);
    if (offer == null) {
      return annual ? "View annual plan in Google Play" : "View monthly plan in Google Play";
    }
    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
    if (phases.isEmpty()) {
      return "View plan in Google Play";
    }
    return phases.get(phases.size() - 1).getFormattedPrice() + (annual ? "/year" : "/month");
  }

  private static ProductDetails.SubscriptionOfferDetails baseOffer(ProductDetails details) {
    if (details == null || details.getSubscriptionOfferDetails() == null) {
      return null;
    }
    // Billing periods are ISO 8601 durations: one year or one month.
    String expectedPeriod = ANNUAL_ID.equals(details.getProductId()) ? "P1Y" : "P1M";
    for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
      List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
      // A base plan has no offer id. It is accepted only if its final phase matches the expected
      // period and repeats without end; otherwise the loop continues and null may be returned.
      if (offer.getOfferId() == null && !phases.isEmpty()
          && expectedPeriod.equals(phases.get(phases.size() - 1).getBillingPeriod())
          && phases.get(phases.size() - 1).getRecurrenceMode()
          == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
        return offer;
      }
    }
    return null;
  }

  void purchase() { purchase(false); }

  void purchase(boolean annual) {
    if (purchaseInFlight || closed) return;
    listener.onBillingMessage("Purchases are disabled until the store products and secure server verification are configured and tested. No charge was made.");
  }

  private void checkExistingMembership(String purchasingAccount, ProductDetails details,
      ProductDetails.SubscriptionOfferDetails offer, int status, JSONObject entitlement) {
    if (closed) return;
    if (status != 200) {
      purchaseInFlight = false;
      listener.onBillingMessage("Could not verify your existing membership. No purchase started.");
      return;
    }
    if (entitlement.optBoolean("premium")) {
      purchaseInFlight = false;
      report(entitlement);
      listener.onBillingMessage("You already have an active membership through "
          + entitlement.optString("source", "your billing provider")
          + ". Manage it there to avoid a duplicate subscription.");
      return;
    }
    String source = entitlement.optString("source", "");
    if (!"none".equals(source) || !"free".equals(entitlement.optString("status", ""))) {
      purchaseInFlight = false;
      listener.onBillingMessage("Review your existing billing provider before starting another subscription. A payment or cancellation may still be pending.");
      return;
    }
    if (!entitlement.optBoolean("emailVerified", false)) {
      purchaseInFlight = false;
      listener.onBillingMessage("Verify your account email from Profile before subscribing.");
      return;
    }
    if (entitlement.optBoolean("testMode", true)
        || !entitlement.optBoolean("googleVerificationEnabled", false)) {
      purchaseInFlight = false;
      listener.onBillingMessage("Secure Google Play verification is not enabled on this server. No purchase started.");
      return;
    }
    if (!purchasingAccount.equals(session.userId()) || session.token().isEmpty()) {
      purchaseInFlight = false;
      return;
    }
    BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(details)
        .setOfferToken(offer.getOfferToken())
        .build();
    BillingFlowParams flow = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(productParams))
        .setObfuscatedAccountId(purchasingAccount)
        .build();
    BillingResult result = client.launchBillingFlow(activity, flow);
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      purchaseInFlight = false;
      listener.onBillingMessage("Google Play could not open this purchase. Please retry.");
    }
  }

  /**
   * Runs two independent checks. It asks the server for status only when a session token exists,
   * and it queries Play only when the client is ready. A 200 reply is reported, a 401 reply clears
   * the source and premium state, and other codes change nothing.
   */
  void restore() {
    if (closed) return;
    if (!session.token().isEmpty()) api.request("GET", "v1/billing/status", null, true,
        (code, payload) -> {
          if (!closed && code == 200) {
            report(payload);
          } else if (!closed && code == 401) {
            // A rejected session clears the membership state.
            listener.onMembershipSourceChanged("");
            listener.onPremiumChanged(false);
          }
        });
    // This point is reached even without a token, so Play purchases are still verified through
    // process().
    if (!client.isReady()) return;
    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            process(purchases);
          }
        });
  }

  /**
   * Premium is derived through validEntitlement() rather than taken straight from the payload's
   * premium flag.
   */
  private void report(JSONObject entitlement) {
    listener.onMembershipExpiryChanged(entitlement.optLong("periodEnd", 0));
    listener.onMembershipSourceChanged(entitlement.optString("source", ""));
    listener.onPremiumChanged(validEntitlement(entitlement));
  }

  /**
   * Missing fields default conservatively: testMode counts as true, and source, status and
   * periodEnd are empty or zero. The current time is passed in whole seconds, as milliseconds
   * divided by 1000.
   */
  private static boolean validEntitlement(JSONObject entitlement) {
    return EntitlementPolicy.active(
        entitlement.optBoolean("premium", false),
        entitlement.optBoolean("testMode", true),
        entitlement.optString("source", ""),
        entitlement.optString("status", ""),
        entitlement.optLong("periodEnd", 0),
        System.currentTimeMillis() / 1000
    );
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // This is cleared first, for every outcome.
    purchaseInFlight = false;
    // An OK result with a null list falls through to the final branch and shows the failure
    // message. A user cancel stays silent, and an already-owned item triggers restore() to re-read
    // the membership.
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      process(purchases);
    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      restore();
    } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
      listener.onBillingMessage("Google Play could not finish the purchase. Restore purchases to check your membership.");
    }
  }

  /**
   * Requests both ids as subscriptions in one call. Because the callback clears the map first, a
   * failed query leaves it empty and priceLabel() falls back to its text.
   */
  private void queryProducts() {
    List<QueryProductDetailsParams.Product> list = new ArrayList<>();
    for (String id : Arrays.asList(PREMIUM_ID, ANNUAL_ID)) {
      list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
    }
    client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(), (result, details) -> {
      products.clear();
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
        return;
      }
      for (ProductDetails product : details.getProductDetailsList()) {
        // Ignores any returned product that is not one of the two known ids.
        if (PREMIUM_ID.equals(product.getProductId()) || ANNUAL_ID.equals(product.getProductId())) {
          products.put(product.getProductId(), product);
        }
      }
    });
  }

  /**
   * Handles each purchase on its own. The monthly id is matched before the annual id, and
   * purchases for neither are skipped. A pending purchase only gets a message, and it is never
   * verified or acknowledged here.
   */
  private void process(List<Purchase> purchases) {
    if (closed || purchases == null) return;
    for (Purchase purchase : purchases) {
      String matched = purchase.getProducts().contains(PREMIUM_ID) ? PREMIUM_ID
          : purchase.getProducts().contains(ANNUAL_ID) ? ANNUAL_ID : null;
      if (matched == null) continue;
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        listener.onBillingMessage("Payment is pending. Premium will activate only after Google Play confirms payment and the server verifies it.");
        continue;
      }
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
          || !verifying.add(purchase.getPurchaseToken())) continue;
      JSONObject body = new JSONObject();
      try {
        body.put("packageName", activity.getPackageName())
            .put("productId", matched)
            .put("purchaseToken", purchase.getPurchaseToken());
      } catch (Exception e) { verifying.remove(purchase.getPurchaseToken()); continue; }
      api.request("POST", "v1/billing/google/verify", body, true, (code, entitlement) -> {
        // The token is freed before the closed check, so it never stays in the set after a
        // response.
        verifying.remove(purchase.getPurchaseToken());
        if (closed) return;
        // The entitlement must come from a 200 reply, pass validEntitlement(), and name "google"
        // as its source before it is reported or acknowledged.
        if (code != 200 || !validEntitlement(entitlement)
            || !"google".equals(entitlement.optString("source"))) {
          listener.onBillingMessage("Purchase is awaiting secure verification. Restore purchases after the account service is available.");
          return;
        }
        report(entitlement);
        // Acknowledgement happens only after server verification. If it fails, the purchase stays
        // unacknowledged, and a later restore() will verify it again and retry.
        if (!purchase.isAcknowledged()) {
          client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
              .setPurchaseToken(purchase.getPurchaseToken()).build(), acknowledgement -> {
            if (acknowledgement.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              listener.onBillingMessage("Purchase acknowledgement is pending. Reopen the app or restore purchases to retry.");
            }
          });
        }
      });
    }
  }

  void close() {
    // This is set before the client shuts down, so asynchronous callbacks that check it stop
    // reporting to the listener.
    closed = true;
    api.close();
    client.endConnection();
  }
}
