/*
 * Tests the Unity in-app-purchase bridge MainActivity under Robolectric. Before each test a bare
 * activity becomes UnityPlayer.currentActivity, the recorded Unity messages are cleared, and
 * PlayStore is written into MainActivity's private billingClient field, so every Play Billing call
 * goes to it. Tests drive MainActivity through its Unity-facing methods (RequstProduct,
 * BuyProduct, the Query methods) or call its billing listener callbacks directly with built
 * BillingResult and Purchase objects. Each callback Unity would receive is compared as a
 * "GameObject.Method(arg)" string. Work posted to the main looper is run by idling it before
 * asserting.
 */
package com.example.iaplibfforunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.*;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * ProductDetails JSON for a one-time product, whose %s is the product id filled in by
     * product(). 1990000 micros is 1.99 USD, the localizedPrice the metadata test expects.
     */
    private static final String INAPP = "{\"productId\":\"%s\",\"type\":\"inapp\",\"title\":\"t\",\"name\":\"n\",\"description\":\"d\",\"skuDetailsToken\":\"s\","
            + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}";
    /**
     * Subscription "vip" with one base plan of two phases: a free 3-day trial (recurrence 2,
     * finite, one cycle), then 4490000 micros, 4.49 EUR weekly (recurrence 1, infinite). It also
     * goes through String.format in product(), so it must contain no % sign.
     */
    private static final String SUBS = "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"t\",\"name\":\"n\",\"description\":\"d\",\"skuDetailsToken\":\"s\","
            + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"weekly\",\"offerIdToken\":\"offer\",\"offerTags\":[],\"pricingPhases\":["
            + "{\"priceAmountMicros\":0,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"Free\",\"billingPeriod\":\"P3D\",\"recurrenceMode\":2,\"billingCycleCount\":1},"
            + "{\"priceAmountMicros\":4490000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"4,49 €\",\"billingPeriod\":\"P1W\",\"recurrenceMode\":1}]}]}";

    private Activity activity;
    private MainActivity iap;
    private PlayStore store;

    @Before
    public void startGame() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // messages is static and shared across tests, so it is emptied here; otherwise earlier
        // callbacks would leak into assertUnityGot.
        UnityPlayer.messages.clear();
        // Both fields are static. The GameObject name makes expected messages start with "Shop.",
        // and EnableLog is reset because initWithoutGooglePlayFailsAndTurnsLoggingOn sets it to
        // true.
        BaseMainActivity.UNITY_GO_NAME = "Shop";
        BaseMainActivity.EnableLog = false;
        iap = new MainActivity();
        store = new PlayStore();
        // Writing the private field by reflection lets the tests skip Init, so every billing call
        // lands in store. The tests break if the field is renamed or retyped.
        Field client = MainActivity.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(iap, store);
    }

    /**
     * ProductDetails is built from JSON by a constructor that is not public, hence setAccessible.
     * args fill the %s placeholders: product(INAPP, "coins") gives a coins product at $1.99.
     */
    private static ProductDetails product(String json, Object... args) throws Exception
    {
        Constructor<ProductDetails> make = ProductDetails.class.getDeclaredConstructor(String.class);
        make.setAccessible(true);
        return make.newInstance(String.format(json, args));
    }

    /**
     * Builds a Purchase for a single product id. state is the JSON purchaseState, which
     * getPurchaseState reads as purchased for 0 and pending for 4; the tests use only those two
     * values.
     */
    private static Purchase purchase(String productId, String token, int state, boolean acknowledged) throws Exception
    {
        return new Purchase("{\"productIds\":[\"" + productId + "\"],\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":" + acknowledged + "}", "signature");
    }

    private static BillingResult result(int code)
    {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    private static void runLooper()
    {
        // idle() runs only tasks that are already due; delayed ones, such as setup retries, need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertUnityGot(String... messages)
    {
        // Compares the full list in order, so an extra or missing callback fails the test; with no
        // arguments it asserts that nothing was sent.
        assertEquals(Arrays.asList(messages), UnityPlayer.messages);
    }

    /** Requests remove_ads and coins and starts buying one of them. */
    private void buy(String productId, boolean consumable) throws Exception
    {
        store.products.add(product(INAPP, "remove_ads"));
        store.products.add(product(INAPP, "coins"));
        // Products must be requested before buying: aProductThatWasNotRequestedIsNotBought shows
        // that BuyProduct for an unrequested id launches no flow.
        iap.RequstProduct("{\"productIds\":[\"remove_ads\",\"coins\"]}", "{}");
        iap.BuyProduct("{\"productId\":\"" + productId + "\",\"isConsumable\":" + consumable + "}");
        runLooper();
        // Drops the product-info messages, so each test sees only the purchase outcome.
        UnityPlayer.messages.clear();
    }

    @Test
    public void initWithoutGooglePlayFailsAndTurnsLoggingOn()
    {
        MainActivity real = new MainActivity();
        // This fresh instance has no PlayStore. It is expected to fail with 3,
        // BILLING_UNAVAILABLE, and its first argument becomes the GameObject name in the message.
        real.Init("IAPManager", "key", "true");
        runLooper();
        assertTrue(BaseMainActivity.EnableLog);
        assertUnityGot("IAPManager.InitFailed(3)");
    }

    @Test
    public void setupOkSucceedsUnavailableFailsOtherCodesRetry()
    {
        iap.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        iap.onBillingSetupFinished(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE));
        // OK reports success and SERVICE_UNAVAILABLE (2) reports failure with its code; neither
        // starts a new connection.
        assertUnityGot("Shop.InitSuccess()", "Shop.InitFailed(2)");
        assertEquals(0, store.connections);

        // ERROR instead schedules a reconnect. The first comes 10 s of looper time after the call
        // and the second 20 s after the next ERROR, so the wait doubles with each failure.
        iap.onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, store.connections);
        iap.onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals("the second retry waits twice as long", 1, store.connections);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, store.connections);
        // Retries send nothing to Unity, so only the two earlier messages remain.
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void requestProductsPerTypeAndFailures() throws Exception
    {
        store.products.add(product(INAPP, "remove_ads"));
        store.products.add(product(SUBS));
        iap.RequstProduct("{\"productIds\":[\"remove_ads\"]}", "{\"productIds\":[\"vip\"]}");
        runLooper();
        // One message per product type, with only the type as its argument.
        assertUnityGot("Shop.RecieveProductInfos(inapp)", "Shop.RecieveProductInfos(subs)");

        UnityPlayer.messages.clear();
        store.queryCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        // The inapp request is not JSON and the subs query gets SERVICE_DISCONNECTED. Each is
        // expected to answer ProductRequestFail() once rather than throw.
        iap.RequstProduct("not json", "{\"productIds\":[\"vip\"]}");
        runLooper();
        assertUnityGot("Shop.ProductRequestFail()", "Shop.ProductRequestFail()");

        UnityPlayer.messages.clear();
        // queryCode is still SERVICE_DISCONNECTED here, yet both types report success, so empty id
        // lists are expected to be answered without a failing query.
        iap.RequstProduct("{\"productIds\":[]}", "{\"productIds\":[]}");
        runLooper();
        assertUnityGot("Shop.RecieveProductInfos(inapp)", "Shop.RecieveProductInfos(subs)");
    }

    @Test
    public void buyingAConsumableConsumesIt() throws Exception
    {
        buy("coins", true);
        assertEquals(1, store.flows);
        // purchaseState 0 means purchased. For a consumable, the token is consumed and the
        // purchase is reported complete.
        iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("coins", "t1", 0, false)));
        assertEquals(Collections.singletonList("consume t1"), store.calls);
        assertUnityGot("Shop.ProductBuyComplete(coins)");
    }

    @Test
    public void buyingANonConsumableAcknowledgesItAndAlreadyOwnedCounts() throws Exception
    {
        buy("remove_ads", false);
        // ITEM_ALREADY_OWNED is handled like OK: the non-consumable is acknowledged, not consumed,
        // and reported complete.
        iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), Collections.singletonList(purchase("remove_ads", "t2", 0, false)));
        assertEquals(Collections.singletonList("acknowledge t2"), store.calls);
        assertUnityGot("Shop.ProductBuyComplete(remove_ads)");
    }

    @Test
    public void purchaseFailures() throws Exception
    {
        buy("coins", true);
        // A cancel arrives with a null purchase list and must still report failure for the product
        // being bought.
        iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertUnityGot("Shop.ProductBuyFailed(coins)");
        buy("coins", true);
        // An OK update whose purchase is for a different product than the one being bought counts
        // as a failure.
        iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("remove_ads", "t3", 0, false)));
        assertUnityGot("Shop.ProductBuyFailed(coins)");
        buy("remove_ads", false);
        // purchaseState 4 is pending, which is not a completed purchase.
        iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("remove_ads", "t4", 4, false)));
        assertUnityGot("Shop.ProductBuyFailed(remove_ads)");
        buy("coins", true);
        // The consume is still attempted, but its ERROR answer turns the outcome into
        // ProductBuyFailed.
        store.consumeCode = BillingClient.BillingResponseCode.ERROR;
        iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("coins", "t5", 0, false)));
        assertUnityGot("Shop.ProductBuyFailed(coins)");
        assertEquals(Collections.singletonList("consume t5"), store.calls);
    }

    @Test
    public void aProductThatWasNotRequestedIsNotBought() throws Exception
    {
        iap.BuyProduct("{\"productId\":\"coins\",\"isConsumable\":true}");
        runLooper();
        // No product was requested, so no flow starts, and this update for the same id sends
        // nothing to Unity.
        iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("coins", "t6", 0, false)));
        assertEquals(0, store.flows);
        assertUnityGot();
    }

    @Test
    public void queriesListOnlyPurchasedAcknowledgedProducts() throws Exception
    {
        // Only "a" is both purchased (0) and acknowledged. Pending "b" and unacknowledged "vip"
        // must be left out.
        store.purchases.add(purchase("remove_ads", "a", 0, true));
        store.purchases.add(purchase("no_ads_pending", "b", 4, true));
        store.purchases.add(purchase("vip", "c", 0, false));
        iap.QuerySubscriptionPurchases();
        iap.QueryNonConsumablePurchases();
        runLooper();
        // PlayStore returns the same list for both product types, so both replies hold remove_ads
        // as a JSON object with a skuItems array.
        assertUnityGot("Shop.QuerySubscriptionResult({\"skuItems\":[\"remove_ads\"]})",
                "Shop.QueryNonConsumableResult({\"skuItems\":[\"remove_ads\"]})");
    }

    @Test
    public void supportedAndTheUnityActivity()
    {
        assertTrue(iap.IsIAPSupported());
        // CurrentActivity is expected to be the UnityPlayer.currentActivity set in startGame.
        assertSame(activity, iap.CurrentActivity());
    }

    @Test
    public void metadataPricesAndMissingDetails() throws Exception
    {
        UnityIAPProductMetadata coins = new UnityIAPProductMetadata(true, "coins", product(INAPP, "coins"));
        assertEquals("$1.99", coins.localizedPriceString);
        assertEquals("USD", coins.isoCurrencyCode);
        // localizedPrice is priceAmountMicros / 1,000,000, so 1990000 gives 1.99, compared with
        // zero tolerance.
        assertEquals(1.99, coins.localizedPrice, 0);

        UnityIAPProductMetadata vip = new UnityIAPProductMetadata(false, "vip", product(SUBS));
        assertEquals("4,49 €", vip.localizedPriceString);
        assertEquals("EUR", vip.isoCurrencyCode);
        // The expected values are those of the paid weekly phase, not the free 3-day trial.
        assertEquals(4.49, vip.localizedPrice, 0);

        // With false as the first argument, prices are read from subscription offers, which an
        // INAPP product lacks. The expected result is a null price string and 0, not an exception.
        UnityIAPProductMetadata missing = new UnityIAPProductMetadata(false, "coins", product(INAPP, "coins"));
        assertNull(missing.localizedPriceString);
        assertEquals(0, missing.localizedPrice, 0);
    }

    /**
     * The test's stand-in for Google Play: nothing is on sale and nothing is paid for unless the test
     * puts it there; consume and acknowledge answer with the codes that the test sets.
     */
    static class PlayStore extends BillingClient
    {
        /**
         * Returned by every product query, whatever ids or type were asked for.
         */
        final List<ProductDetails> products = new ArrayList<>();
        /**
         * Returned by queryPurchasesAsync for every product type.
         */
        final List<Purchase> purchases = new ArrayList<>();
        /**
         * Consume and acknowledge calls in order, as "consume <token>" or "acknowledge <token>".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Response code for product queries; a test sets it to make them fail.
         */
        int queryCode = BillingResponseCode.OK;
        /**
         * Response code for consumeAsync; acknowledgePurchase always answers OK.
         */
        int consumeCode = BillingResponseCode.OK;
        /**
         * Counts startConnection calls. The listener is never called back, so tests call
         * onBillingSetupFinished themselves.
         */
        int connections;
        /**
         * Counts launchBillingFlow calls. onPurchasesUpdated is never called from here; the tests
         * call it.
         */
        int flows;

        @Override public void startConnection(BillingClientStateListener listener) { connections++; }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
        {
            // Answers before the call returns, with the whole products list.
            listener.onProductDetailsResponse(result(queryCode), products);
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
        {
            flows++;
            return result(BillingResponseCode.OK);
        }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
        {
            calls.add("consume " + params.getPurchaseToken());
            // Answers at once with consumeCode and the same token.
            listener.onConsumeResponse(result(consumeCode), params.getPurchaseToken());
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
        {
            calls.add("acknowledge " + params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
        {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
        }

        /**
         * Always reported connected and ready, so no lost connection is ever seen from here.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public boolean isReady() { return true; }
        @Override public void endConnection() {}
        /**
         * Reports every feature as unsupported.
         */
        @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        /**
         * The remaining methods are unused by these tests: those returning a result give null, and
         * the async ones never call their listener.
         */
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {}
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {}
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {}
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {}
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {}
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) {}
        @Override public void queryPurchaseHistoryAsync(String s, PurchaseHistoryResponseListener l) {}
        @Override public void queryPurchasesAsync(String s, PurchasesResponseListener l) {}
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {}
    }
}
