/*
 * Wraps a Play BillingClient for in-app products and turns each of its async results into a call
 * on BillingListener. The constructor starts the connection; only after a successful setup does it
 * query owned purchases and then the purchase history. launchPurchase, consumePurchase and
 * checkPendingPurchase each start an async request whose outcome reaches the listener later.
 * Results of the purchase flow come through onPurchasesUpdated because the manager registers
 * itself as the client's listener. release ends the connection; the client cannot be reused after
 * it.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play Billing for one screen: connects when created, then reports the purchases the
 * account holds, its purchase history and every purchase update to the listener.
 */
public class BillingManager implements PurchasesUpdatedListener, PurchasesResponseListener, PurchaseHistoryResponseListener {
    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;

    public interface BillingListener {
        void onSetupFinished();

        void onSetupFailed();

        void onServiceDisconnected();

        void onPurchasesQueried(List<Purchase> purchases);

        void onQueryFailed();

        void onHistoryRecords(List<PurchaseHistoryRecord> records);

        void onHistoryRecord(PurchaseHistoryRecord record);

        void onPurchaseFlowStarted();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchaseCanceled();

        void onPurchaseFailed(int resultCode);

        void onConsumeFinished(String token, int responseCode, boolean fromPurchase);
    }

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // setListener(this) routes every purchase result, including those of launchBillingFlow, to
        // onPurchasesUpdated; the library requires enablePendingPurchases before build.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    BillingManager.this.listener.onSetupFinished();
                    // Both queries start only once setup succeeded; their answers arrive
                    // separately and in no fixed order.
                    queryPurchases();
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, BillingManager.this);
                } else {
                    BillingManager.this.listener.onSetupFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is tried here; the listener decides what to do.
                BillingManager.this.listener.onServiceDisconnected();
            }
        });
    }

    /**
     * Only INAPP purchases are asked for, not subscriptions; the answer comes to
     * onQueryPurchasesResponse.
     */
    public void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesQueried(purchases);
        } else {
            listener.onQueryFailed();
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
        // A null list counts as failure and uses the same callback as a failed purchases query, so
        // the listener cannot tell the two apart.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || records == null) {
            listener.onQueryFailed();
            return;
        }
        // The listener gets the whole list first, then each record again one by one.
        listener.onHistoryRecords(records);
        for (PurchaseHistoryRecord record : records) {
            listener.onHistoryRecord(record);
        }
    }

    /**
     * Looks the product up, then opens the store's purchase flow for it with the account id as
     * the obfuscated account id. The outcome arrives in onPurchasesUpdated.
     */
    public void launchPurchase(String productId, String type, final String accountId) {
        // One product id per call, of the given type.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId)).setType(type).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetails == null || skuDetails.isEmpty()) {
                    // A missing or empty details list also lands here, with the query's own code,
                    // which is OK when the store simply knows no such product.
                    listener.onPurchaseFailed(billingResult.getResponseCode());
                    return;
                }
                // Only the first details entry is used; a single id was asked for.
                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0));
                // A null account id leaves the field unset rather than failing.
                if (accountId != null) {
                    flowParams.setObfuscatedAccountId(accountId);
                }
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams.build());
                // OK only means the store's screen opened; the purchase itself arrives later in
                // onPurchasesUpdated.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onPurchaseFlowStarted();
                } else {
                    listener.onPurchaseFailed(result.getResponseCode());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // OK with a null list falls through to onPurchaseFailed with code OK.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onPurchaseCanceled();
        } else {
            listener.onPurchaseFailed(code);
        }
    }

    /**
     * fromPurchase is handed back unchanged, so the listener can tell a consume right after a
     * purchase from one of an older purchase.
     */
    public void consumePurchase(String token, final boolean fromPurchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                listener.onConsumeFinished(purchaseToken, billingResult.getResponseCode(), fromPurchase);
            }
        });
    }

    /**
     * Asks the store again for the purchase with this token and reports it as queried, so a
     * pending purchase that has completed since gets applied.
     */
    public void checkPendingPurchase(final String token) {
        // Asks for every INAPP purchase and filters by token here.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onQueryFailed();
                    return;
                }
                List<Purchase> matching = new ArrayList<>();
                // Only reached with an OK code, where the list is read without a null check.
                for (Purchase purchase : purchases) {
                    if (token.equals(purchase.getPurchaseToken())) {
                        matching.add(purchase);
                    }
                }
                // If no purchase carries the token, the listener gets an empty list.
                listener.onPurchasesQueried(matching);
            }
        });
    }

    public void release() {
        billingClient.endConnection();
    }
}
