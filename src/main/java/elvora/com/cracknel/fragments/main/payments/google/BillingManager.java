/*
 * Wraps the Play Billing client for one activity: it connects to the billing service, queries
 * in-app product details, launches purchase flows and consumes purchases, and reports results to a
 * BillingUpdatesListener. Connection state lives in mIsServiceConnected, and every request goes
 * through executeServiceRequest, which runs it right away when connected or else starts a new
 * connection and runs it once setup succeeds. Purchases from the client must pass a signature
 * check before they join mPurchases, and the whole gathered list is then given to the listener.
 * Consumption is deduplicated by purchase token.
 */
package elvora.com.cracknel.fragments.main.payments.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import elvora.com.cracknel.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient mBillingClient;
    private static final String TAG = "BillingManager";
    /**
     * Sentinel kept in mBillingClientResponseCode until the first setup result replaces it.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Only added to here, so each listener call receives every verified purchase since
     * construction, not just the latest ones.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Created on the first consumeAsync call; tokens are never removed, so one instance asks to
     * consume a given token at most once.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Set true by a successful setup and false by a disconnect; executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(Purchase purchase, int resultCode);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The library requires enablePendingPurchases before build; setListener(this) sends every
        // purchase update to onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        Log.d(TAG, "Starting setup.");
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult purchase, List<Purchase> purchases) {
        // Only an OK result with a non-null list reaches the listener; a cancellation or any other
        // code is just logged.
        if (purchase.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) {
                handlePurchase(p);
            }
            // Passes the gathered list, not the incoming one, so earlier purchases are reported
            // again; the token check in consumeAsync keeps them from being consumed twice.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (purchase.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + purchase.getResponseCode());
        }
    }

    /**
     * Builds flow parameters for the single given product and launches it on the stored activity
     * once the service is connected.
     */
    public void initiatePurchaseFlow(final ProductDetails productDetails, final int position) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow");
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The outcome of the flow is not returned here; it arrives later through
                // onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            }
        });
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Clean up the interface to Google Play Billing.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended and the client cleared only if the client is ready at that
        // moment.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Queries every given id as an in-app product and hands the library's answer on to the
     * caller's listener unchanged.
     */
    public void querySkuDetailsAsync(final ProductDetailsResponseListener listener, final List<String> productStringList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String productId : productStringList) {
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    products.add(product);
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(products)
                                .build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> list) {
                        listener.onProductDetailsResponse(billingResult, list);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is recorded before the request runs, so a second call for the same purchase
        // while consumption is pending is skipped too.
        mTokensToBeConsumed.add(purchase.getPurchaseToken());

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                // The listener is called for every consume result, failures included, with the
                // result code passed along.
                mBillingUpdatesListener.onConsumeFinished(purchase, result.getResponseCode());
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }


    /**
     * Handles the purchase
     * <p>Note: Notice that for each purchase, we check if signature is valid on the client.
     * </p>
     *
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase whose signature fails the check is dropped and never reported or consumed.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.d(TAG, "Got a verified purchase: " + purchase);

        mPurchases.add(purchase);
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Each call starts its own connection attempt; the runnable runs only when setup returns OK.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored for every result, after the runnable has run, so
                // getBillingClientResponseCode returns the latest setup code.
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; the next request reconnects through
                // executeServiceRequest.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Runs the request right away if connected, otherwise reconnects once and runs it on success.
     */
    private void executeServiceRequest(Runnable runnable) {
        // If the reconnect fails, the runnable is never run and no callback reports it.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The public key comes from a string resource; an IOException during the check counts
            // as an invalid signature.
            return Security.verifyPurchase(mActivity.getResources().getString(R.string.google_billing_key), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
}
