/*
 * Lists products, runs Google Play Billing purchases and reports each completed purchase to the
 * app's server. Tapping a product calls purchaseProduct, which shows a progress dialog and starts
 * the flow through BillingManager. The results come back to billingListener, which sends each
 * purchase to applyPurchase or applySubscription by its SKU prefix. Those build an ApiRequest with
 * the stored credentials and the purchase token, and pass it to a PurchaseApplyCallback; on server
 * success that callback consumes the purchase, saves the returned User and sets RESULT_OK. Only
 * one progress dialog is tracked at a time through progressDialog, and billing callbacks post
 * their UI work through handler.
 */
package com.fenvezo.lunavpn.activity;

import app.api.ApiClient;
import app.api.ApiRequest;
import app.api.ApiResponse;
import app.api.ResponseCallback;
import app.model.Product;
import app.model.ShipPrefs;
import app.model.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.fenvezo.lunavpn.R;
import adapter.ProductAdapter;
import base.BaseActivity;
import billing.BillingManager;

import java.util.List;

public class ProductActivity extends BaseActivity {

    private ShipPrefs prefs;
    private BillingManager billingManager;
    /**
     * The one progress dialog on screen, or null. showProgress replaces it and dismissProgress
     * clears it, so callers may call dismissProgress any number of times.
     */
    private ProgressDialog progressDialog = null;
    private ListView productList;

    /**
     * Sends a purchase history record to the same endpoint as applyPurchase, for records passed to
     * onHistoryRecord. A fixed orderId literal is sent in place of an order id. The reply goes to
     * HistoryApplyCallback, which shows a toast on failure rather than the retry dialog.
     */
    private void applyHistoryRecord(PurchaseHistoryRecord record) {
        User userInfo = prefs.getUserInfo();
        ApiRequest request = new ApiRequest();
        request.setUrls(prefs.getGateways());
        request.setPath("/api/payment/applyGooglePayment.json");
        request.putParam("username", userInfo.getUsername());
        request.putParam("password", userInfo.getPassword());
        request.putParam("signInUsername", userInfo.getSignInUsername());
        request.putParam("signInPassword", userInfo.getSignInPassword());
        request.putParam("token", record.getPurchaseToken());
        // get(0) requires at least one SKU; an empty list throws IndexOutOfBoundsException before
        // any request is sent, here and in the two methods below.
        request.putParam("productId", (String) record.getSkus().get(0));
        request.putParam("orderId", "PENDING_ORDER_ID");
        ApiClient.executeAsync(request, new HistoryApplyCallback(record));
        showProgress();
    }

    /**
     * Reports a one-time Play purchase to the server. finishOnSuccess is true for purchases from a
     * live purchase flow (onPurchasesUpdated) and false for those found by queryPurchases, so only
     * the former close the screen once the server accepts them.
     */
    private void applyPurchase(Purchase purchase, boolean finishOnSuccess) {
        User userInfo = prefs.getUserInfo();
        ApiRequest request = new ApiRequest();
        request.setUrls(prefs.getGateways());
        request.setPath("/api/payment/applyGooglePayment.json");
        request.putParam("username", userInfo.getUsername());
        request.putParam("password", userInfo.getPassword());
        request.putParam("signInUsername", userInfo.getSignInUsername());
        request.putParam("signInPassword", userInfo.getSignInPassword());
        request.putParam("token", purchase.getPurchaseToken());
        request.putParam("productId", (String) purchase.getSkus().get(0));
        request.putParam("orderId", purchase.getOrderId());
        ApiClient.executeAsync(request, new PurchaseApplyCallback(purchase, finishOnSuccess));
        showProgress();
    }

    /**
     * Sends the same request as applyPurchase, but to the subscription endpoint. It reuses
     * PurchaseApplyCallback, so success and failure are handled as for a one-time purchase.
     * Callers send every SKU starting with "subs_" here without checking its purchase state.
     */
    private void applySubscription(Purchase purchase, boolean finishOnSuccess) {
        User userInfo = prefs.getUserInfo();
        ApiRequest request = new ApiRequest();
        request.setUrls(prefs.getGateways());
        request.setPath("/api/payment/applyGoogleSubs.json");
        request.putParam("username", userInfo.getUsername());
        request.putParam("password", userInfo.getPassword());
        request.putParam("signInUsername", userInfo.getSignInUsername());
        request.putParam("signInPassword", userInfo.getSignInPassword());
        request.putParam("token", purchase.getPurchaseToken());
        request.putParam("productId", (String) purchase.getSkus().get(0));
        request.putParam("orderId", purchase.getOrderId());
        ApiClient.executeAsync(request, new PurchaseApplyCallback(purchase, finishOnSuccess));
        showProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * The dialog is not cancelable, so the user must pick retry or cancel. Retry re-sends only
     * when getPurchaseState() is 1, and always through applyPurchase.
     */
    private void showApplyError(String message, Purchase purchase, boolean finishOnSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.payment_apply_error).setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (purchase.getPurchaseState() == 1) {
                    applyPurchase(purchase, finishOnSuccess);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Dismisses any earlier dialog first, so only one is tracked. While the activity is finishing
     * no dialog is shown and the field stays null. The dialog is cancelable, so a back press can
     * close it while the request is still running.
     */
    private void showProgress() {
        dismissProgress();
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(ProductActivity.this, getString(R.string.loading), getString(R.string.loading_msg), true, true);
        }
    }

    private void showToast(int resId, int duration) {
        Toast.makeText(ProductActivity.this, resId, duration).show();
    }

    /**
     * Built on the thread that constructs the activity, the main thread, so posted runnables
     * update dialogs and views there.
     */
    private Handler handler = new Handler();

    /**
     * Receives BillingManager events. The methods that touch progressDialog or start server
     * requests do that work inside handler.post.
     */
    private BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override 
        public void onPurchaseFailed(final int resultCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
            // Code 7 shows the already-owned message and re-queries purchases, so the owned item
            // reaches onPurchasesQueried and is applied to the server. Any other code shows a
            // generic purchase error.
            if (resultCode == 7) {
                Toast.makeText(ProductActivity.this, R.string.payment_owned_message, Toast.LENGTH_LONG).show();
                billingManager.queryPurchases();
            } else {
                Toast.makeText(ProductActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override 
        public void onSetupFinished() {
        }

        @Override 
        public void onHistoryRecord(PurchaseHistoryRecord purchaseHistoryRecord) {
            // Only non-subscription history records are applied; records whose first SKU starts
            // with "subs_" are ignored here.
            if (!((String) purchaseHistoryRecord.getSkus().get(0)).startsWith("subs_")) {
                applyHistoryRecord(purchaseHistoryRecord);
            }
        }

        @Override 
        public void onHistoryRecords(List<PurchaseHistoryRecord> list) {
        }

        // Handles purchases returned by a query. Each is applied with finishOnSuccess false, so
        // the screen stays open.
        @Override 
        public void onPurchasesQueried(final List<Purchase> list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A "subs_" SKU goes to applySubscription whatever its state. Otherwise a
                    // PURCHASED item is applied, and a PENDING one shows the pending message and
                    // is consumed with true; items in any other state are skipped. Each apply call
                    // replaces the progress dialog, so with several purchases only the last dialog
                    // is tracked, and the first response to arrive closes it.
                    for (Purchase purchase : list) {
                        if (((String) purchase.getSkus().get(0)).startsWith("subs_")) {
                            applySubscription(purchase, false);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            applyPurchase(purchase, false);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            showMessage(R.string.payment_pending);
                            billingManager.consumePurchase(purchase.getPurchaseToken(), true);
                        }
                    }
                }
            });
        }

        @Override 
        public void onSetupFailed() {
            Toast.makeText(ProductActivity.this, R.string.billing_setup_fail, Toast.LENGTH_LONG).show();
        }

        @Override 
        public void onServiceDisconnected() {
        }

        // Uses the same routing as onPurchasesQueried, but for purchases from the purchase flow
        // and with finishOnSuccess true.
        @Override 
        public void onPurchasesUpdated(final List<Purchase> list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Purchase purchase : list) {
                        if (((String) purchase.getSkus().get(0)).startsWith("subs_")) {
                            applySubscription(purchase, true);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            applyPurchase(purchase, true);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            showMessage(R.string.payment_pending);
                            billingManager.consumePurchase(purchase.getPurchaseToken(), true);
                        }
                    }
                    // Runs after the loop, so it closes the dialog purchaseProduct opened and also
                    // any dialog an apply call in the loop has just opened.
                    dismissProgress();
                }
            });
        }

        @Override 
        public void onConsumeFinished(String token, int responseCode, boolean fromPurchase) {
            // Consumes reported with fromPurchase false are ignored. For the others, response code
            // 0 hands the token to checkPendingPurchase, and any other code shows the wait
            // message.
            if (fromPurchase) {
                if (responseCode == 0) {
                    billingManager.checkPendingPurchase(token);
                } else {
                    showMessage(R.string.payment_pending_wait);
                }
            }
        }

        @Override 
        public void onPurchaseFlowStarted() {
        }

        // Closes the dialog purchaseProduct opened when the user leaves the purchase flow.
        @Override 
        public void onPurchaseCanceled() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }

        @Override 
        public void onQueryFailed() {
        }
    };

    /**
     * Shows the progress dialog before launching; onPurchasesUpdated, onPurchaseCanceled and
     * onPurchaseFailed each close it. The product is bought as type "inapp", with the sign-in
     * username as the third argument.
     */
    private void purchaseProduct(Product product) {
        showProgress();
        billingManager.launchPurchase(product.getProductId(), "inapp", prefs.getUserInfo().getSignInUsername());
    }

    private void showMessage(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);
        prefs = ShipPrefs.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        productList = findViewById(R.id.gridProduct);
        
        // A product can be bought through this adapter listener or through the list's item click.
        // The item click reads the Product from the row's tag and skips rows that have none.
        ProductAdapter adapter = new ProductAdapter(this, new ProductSelectListener() {
            @Override
            public void onProductSelected(Product p) {
                purchaseProduct(p);
            }
        });
        
        productList.setAdapter(adapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product product = (Product) view.getTag();
                if (product != null) {
                    purchaseProduct(product);
                }
            }
        });
        
        // Created last, after billingListener's field initializer has run. The listener reads
        // billingManager, so its callbacks depend on this assignment.
        billingManager = new BillingManager(this, billingListener);
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection and closes any dialog still shown, so no window stays
        // attached to the destroyed activity.
        billingManager.release();
        dismissProgress();
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    /**
     * Callback the ProductAdapter uses to report a chosen product; onCreate routes it to
     * purchaseProduct.
     */
    public interface ProductSelectListener {
        void onProductSelected(Product product);
    }

    /**
     * Handles the server reply for a history record. It never finishes the activity, and a failure
     * shows only a toast with no retry.
     */
    private class HistoryApplyCallback implements ResponseCallback<User> {
        private PurchaseHistoryRecord record;

        public HistoryApplyCallback(PurchaseHistoryRecord purchaseHistoryRecord) {
            this.record = purchaseHistoryRecord;
        }

        @Override 
        public void onResponse(ApiResponse<User> response) {
            dismissProgress();
            if (!response.isSuccess()) {
                showMessage(R.string.purchase_error);
            } else {
                // Consumes only after the server has accepted the token, then stores the User the
                // server returned. setResult(-1) is Activity.RESULT_OK for the caller.
                billingManager.consumePurchase(this.record.getPurchaseToken(), false);
                prefs.saveUserInfo(response.getData());
                Toast.makeText(ProductActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();
                setResult(-1);
            }
        }

        @Override 
        public void onError() {
            dismissProgress();
            showMessage(R.string.network_error_retry);
        }
    }

    /**
     * Handles the server reply for applyPurchase and applySubscription. It holds the purchase so
     * that a failure can offer a retry.
     */
    private class PurchaseApplyCallback implements ResponseCallback<User> {
        private boolean finishOnSuccess;
        private Purchase purchase;

        public PurchaseApplyCallback(Purchase purchase, boolean finishOnSuccess) {
            this.purchase = purchase;
            this.finishOnSuccess = finishOnSuccess;
        }

        @Override 
        public void onResponse(ApiResponse<User> response) {
            dismissProgress();
            if (!response.isSuccess()) {
                // A server rejection and a network error both open the non-cancelable retry
                // dialog; for a rejection the dialog shows the server's message.
                showApplyError(response.getMessage(), this.purchase, this.finishOnSuccess);
                return;
            }
            // On this path the purchase is consumed only after the server has accepted it.
            // setResult(-1) is RESULT_OK, and finishOnSuccess decides whether the screen closes.
            billingManager.consumePurchase(purchase.getPurchaseToken(), false);
            prefs.saveUserInfo(response.getData());
            Toast.makeText(ProductActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();
            setResult(-1);
            if (this.finishOnSuccess) {
                finish();
            }
        }

        @Override 
        public void onError() {
            dismissProgress();
            showApplyError(getResources().getString(R.string.network_error_retry), this.purchase, this.finishOnSuccess);
        }
    }
}
