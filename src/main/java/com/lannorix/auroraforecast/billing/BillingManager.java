/*
 * Wraps the billing client, registering itself as the listener for purchase results and starting
 * the connection in the constructor. Requests go through executeServiceRequest, which runs them at
 * once while connected and otherwise adds them to a list that an OK setup runs in order and then
 * empties. Purchases from both the subscription query and the purchase flow reach the one
 * BillingUpdatesListener only when the result code is OK. destroy ends the connection and drops
 * the client.
 */
package com.lannorix.auroraforecast.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the billing client and hands its purchases to one listener. Requests made before the
 * connection is set up wait and run once it is.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Context mContext;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Kept in the order requested; a setup that ends with a non-OK code leaves them queued and
     * unrun.
     */
    private final List<Runnable> mPendingRequests = new ArrayList<>();
    private BillingClient mBillingClient;
    /**
     * False until an OK setup and again after a disconnect, so requests made meanwhile are queued
     * until onBillingSetupFinished reports OK.
     */
    private boolean mIsServiceConnected;
    private int mBillingClientResponseCode = -1;

    public BillingManager(Context context, BillingUpdatesListener updatesListener) {
        mContext = context;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Stored before the check so the getter also reports a failed setup's code.
                mBillingClientResponseCode = billingResult.getResponseCode();
                LogUtil.d(TAG, "onBillingSetupFinished : " + mBillingClientResponseCode);
                if (mBillingClientResponseCode != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                // Set before the listener runs so that requests the listener makes, such as
                // MainActivity's SKU query, run at once instead of being added to the list the
                // loop below walks; that query therefore goes out ahead of the queued ones.
                mIsServiceConnected = true;
                mBillingUpdatesListener.onBillingClientSetupFinished();
                for (Runnable request : mPendingRequests) {
                    request.run();
                }
                // Cleared only after the loop so each queued request runs exactly once.
                mPendingRequests.clear();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * -1 until the connection is set up, then the setup's response code.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    private void executeServiceRequest(Runnable request) {
        if (mIsServiceConnected) {
            request.run();
        } else {
            mPendingRequests.add(request);
        }
    }

    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // A synchronous query of subscriptions only; on a non-OK code the listener hears
                // nothing.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                LogUtil.d(TAG, "queryPurchases : " + result.getResponseCode());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onPurchasesUpdated(result.getPurchasesList());
                }
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void initiatePurchaseFlow(final SkuDetails skuDetails, final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // billingType is used only in this log line; the purchase type comes from the SKU
                // details.
                LogUtil.d(TAG, "initiatePurchaseFlow : " + skuDetails.getSku() + " / " + billingType);
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // The context must be an Activity for this cast; MainActivity passes itself.
                mBillingClient.launchBillingFlow((Activity) mContext, params);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        LogUtil.d(TAG, "onPurchasesUpdated : " + billingResult.getResponseCode() + " / " + billingResult.getDebugMessage());
        // Cancelled or failed flows and null lists are dropped, so the listener sees only
        // successful purchase lists.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        }
    }

    public void destroy() {
        // The null check makes a second call do nothing.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
