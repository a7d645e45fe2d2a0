/*
 * Drives the Products screen opened from the main screen. Each test starts the app, taps the
 * Products button and opens the screen it started, then reaches its BillingManager by reflection
 * to call the billing callbacks directly. Outcomes are read from the local server's request log,
 * toasts, alert dialogs, the saved user, the result code, and whether the screen finishes. After
 * each test, stopApp destroys the started services and stops the server.
 */
package com.fenvezo.lunavpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import app.model.ShipPrefs;
import app.model.User;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.fenvezo.lunavpn.AppHost;
import com.fenvezo.lunavpn.R;

import billing.BillingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * Purchases from the Products screen. There is no store here: billing answers that it is
 * unavailable, and only these tests play the store, through BillingManager's library callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    /**
     * Response code 0 is the billing library's OK code.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();
    /**
     * Set by openProducts; billing() and savedUser() read it, so openProducts must run first in
     * every test.
     */
    private ProductActivity products;

    @After
    public void stop() throws Exception {
        AppHost.stopApp();
    }

    private ProductActivity openProducts() {
        Activity main = AppHost.startApp();
        main.findViewById(R.id.btnProducts).performClick();
        products = AppHost.openStarted(main);
        return products;
    }

    private BillingManager billing() throws ReflectiveOperationException {
        // The name must match ProductActivity's private field; if the field is renamed, this fails
        // with NoSuchFieldException.
        Field field = ProductActivity.class.getDeclaredField("billingManager");
        field.setAccessible(true);
        return (BillingManager) field.get(products);
    }

    private static Purchase purchase(String productId, int state) throws Exception {
        // The order id is GPA.1 and the token is "token-" plus the product id, for example
        // "token-vip_month"; the tests check both against the request sent. The tests pass state 0
        // for a completed purchase and 4 for a pending one.
        return new Purchase("{orderId:'GPA.1',productId:'" + productId + "',purchaseToken:'token-" + productId
                + "',purchaseState:" + state + "}", "signature");
    }

    private static List<JSONObject> waitForReceived(String path, int count) {
        // The wait gives up after AppHost's ten seconds, and the list is read again either way, so
        // callers check its size themselves.
        AppHost.waitFor(() -> AppHost.server().received(path).size() >= count);
        return AppHost.server().received(path);
    }

    private User savedUser() {
        return ShipPrefs.getInstance(products).getUserInfo();
    }

    private void waitForToast(int text) {
        AppHost.waitFor(() -> ShadowToast.showedToast(products.getString(text)));
        // The assert after the wait turns a toast that never came into a failure.
        assertTrue(ShadowToast.showedToast(products.getString(text)));
    }

    @Test
    public void listsTheProductsAndTellsThatThereIsNoStore() {
        openProducts();
        // Billing answers that it is unavailable, so the setup failure toast is shown first.
        assertEquals(products.getString(R.string.billing_setup_fail), ShadowToast.getTextOfLatestToast());
        ListView list = products.findViewById(R.id.gridProduct);
        View row = list.getChildAt(0);
        // AppHost.text finds the first view with the id, which belongs to the first row.
        assertEquals("VIP for a month", AppHost.text(products, R.id.textName));
        assertEquals("30 days on every location", AppHost.text(products, R.id.textInfo));
        assertEquals("$4.99", AppHost.text(products, R.id.textPrice));
        // Buying with no store ends in the purchase error toast.
        row.findViewById(R.id.btnBuy).performClick();
        waitForToast(R.string.purchase_error);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Three toasts in all: the setup failure, the first purchase error, and this one from the
        // second row's click.
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(products.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());
        assertFalse(products.isFinishing());
    }

    @Test
    public void aPurchaseFromThePurchaseFlowAddsVipAndClosesTheScreen() throws Exception {
        openProducts();
        // A purchase from the purchase flow goes to applyGooglePayment with its token, product id
        // and order id.
        billing().onPurchasesUpdated(OK, Collections.singletonList(purchase("vip_month", 0)));
        JSONObject sent = waitForReceived("/api/payment/applyGooglePayment.json", 1).get(0);
        assertEquals("token-vip_month", sent.getString("token"));
        assertEquals("vip_month", sent.getString("productId"));
        assertEquals("GPA.1", sent.getString("orderId"));
        waitForToast(R.string.payment_success);
        // After a successful payment the screen finishes with RESULT_OK and the saved user has
        // vipType 1.
        assertTrue(products.isFinishing());
        assertEquals(1, savedUser().getVipType());
        assertEquals(Activity.RESULT_OK, shadowOf(products).getResultCode());
    }

    @Test
    public void aQueriedPurchaseAddsVipAndTheScreenStays() throws Exception {
        openProducts();
        // A purchase found by a query is applied the same way, but the screen stays open.
        billing().onQueryPurchasesResponse(OK, Collections.singletonList(purchase("vip_month", 0)));
        waitForToast(R.string.payment_success);
        assertEquals(1, savedUser().getVipType());
        assertFalse(products.isFinishing());
    }

    @Test
    public void aSubscriptionIsAppliedAsOne() throws Exception {
        openProducts();
        // A subscription id goes to applyGoogleSubs instead, and the saved user takes that subs
        // id.
        billing().onPurchasesUpdated(OK, Collections.singletonList(purchase("subs_vip_1", 0)));
        waitForToast(R.string.payment_success);
        assertEquals("subs_vip_1", AppHost.server().received("/api/payment/applyGoogleSubs.json").get(0).getString("productId"));
        assertEquals("subs_vip_1", savedUser().getSubsId());
    }

    @Test
    public void aRefusedPaymentOffersARetryThatSendsAgain() throws Exception {
        openProducts();
        // The server does not verify an unknown product, so a dialog shows its message with a
        // retry button.
        billing().onPurchasesUpdated(OK, Collections.singletonList(purchase("vip_unknown", 0)));
        // A ProgressDialog is also an AlertDialog, so the wait skips it to reach the answer
        // dialog.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The payment could not be verified", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry sends the same payment again, so two requests are logged.
        assertEquals(2, waitForReceived("/api/payment/applyGooglePayment.json", 2).size());
    }

    @Test
    public void anUnreachableServerOffersARetry() throws Exception {
        openProducts();
        // With the server stopped the request cannot connect, which gives the network error dialog
        // instead of a refusal.
        AppHost.server().stop();
        billing().onPurchasesUpdated(OK, Collections.singletonList(purchase("vip_month", 0)));
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(products.getString(R.string.network_error_retry),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aPendingPurchaseIsToldToWait() throws Exception {
        openProducts();
        billing().onPurchasesUpdated(OK, Collections.singletonList(purchase("vip_month", 4)));
        waitForToast(R.string.payment_pending);
        // A pending purchase sends nothing to the server.
        assertTrue(AppHost.server().received("/api/payment/applyGooglePayment.json").isEmpty());
    }

    @Test
    public void aHistoryRecordIsAppliedAndTheScreenStays() throws Exception {
        openProducts();
        // A history record has no order id; its token is sent, and the screen stays open
        // afterwards.
        PurchaseHistoryRecord record = new PurchaseHistoryRecord("{productId:'vip_month',purchaseToken:'token-h'}", "signature");
        billing().onPurchaseHistoryResponse(OK, Collections.singletonList(record));
        JSONObject sent = waitForReceived("/api/payment/applyGooglePayment.json", 1).get(0);
        assertEquals("token-h", sent.getString("token"));
        waitForToast(R.string.payment_success);
        assertEquals(1, savedUser().getVipType());
        assertFalse(products.isFinishing());
    }
}
