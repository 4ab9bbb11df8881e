/*
 * Shows the coin offers of one payment provider as a list and sends a tap on an offer either to
 * in-app billing or to a web payment page. On view creation it reads the provider name and hint
 * flag from the arguments and loads the offers from the server. For the "google" provider it also
 * asks the billing manager for product details, keyed by each offer's extra field, which arrive
 * later in onProductDetailsResponse. After a purchase, onPurchasesUpdated asks for each purchase
 * to be consumed, and onConsumeFinished sends the token to the server for verification and shows
 * the outcome in a dialog.
 */
package elvora.com.cracknel.fragments.main.payments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.DynamicFragmentActivity;
import elvora.com.cracknel.adapters.BaseRVAdapter;
import elvora.com.cracknel.connections.volley.VolleyRpcSingleton;
import elvora.com.cracknel.connections.volley.endpoints.EndpointAPI;
import elvora.com.cracknel.connections.volley.requests.RpcRequestBuilder;
import elvora.com.cracknel.dialogs.DialogsPack;
import elvora.com.cracknel.factories.ErrorsFactory;
import elvora.com.cracknel.fragments.PaymentsWebFragment;
import elvora.com.cracknel.fragments.base.SimpleItemsListFragment;
import elvora.com.cracknel.fragments.main.payments.google.BillingManager;
import elvora.com.cracknel.helpers.eventManagers.EventManager;
import elvora.com.cracknel.models.GenericResponse;
import elvora.com.cracknel.models.OffersModel;
import elvora.com.cracknel.models.User;
import elvora.com.cracknel.viewModels.OffersViewModelLinear;
import elvora.com.cracknel.viewModels.SimpleItemViewModel;
import elvora.com.cracknel.viewModels.ViewModelsCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance acts as list fragment, billing update listener and product details listener, so all
 * billing results come back to this object and share its fields.
 */
public class OffersListFragment extends SimpleItemsListFragment<OffersViewModelLinear> implements BillingManager.BillingUpdatesListener, SkuDetailsResponseListener, ProductDetailsResponseListener {
    private static final String TAG = OffersListFragment.class.getName();
    /**
     * Argument key holding the provider name, which selects both the offers requested and the
     * payment path; newInstance always sets it.
     */
    public static final String KEY_PROVIDER_NAME = "KEY_PROVIDER_NAME";
    public static final String KEY_PROVIDER_SHOW_HINT = "KEY_PROVIDER_SHOW_HINT";
    /**
     * Created only when the provider argument is "google"; for any other provider it stays null.
     */
    BillingManager billingManager;
    private String provideName;
    private boolean showHint;
    List<SkuDetails> skuDetailsList;
    /**
     * Stays null until the first product details answer arrives; a tap on an offer before then
     * finds no match and starts no purchase.
     */
    List<ProductDetails> productDetailsList;

    @Override
    protected boolean changesActivityTitle() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buy_products_list;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.rvList;
    }

    @Override
    protected void onRootViewCreated(Bundle savedInstanceState) {
        super.onRootViewCreated(savedInstanceState);
        // The signed-in user's country goes to the offers request next to the provider name, so
        // the server can return offers per country.
        String countryLang = MyApplication.getInstance().getSignedInUser().getCountry();
        // A missing provider name would make the equals call below throw, so the fragment must be
        // built through newInstance or with the same key.
        provideName = getArguments().getString(KEY_PROVIDER_NAME);
        showHint = getArguments().getBoolean(KEY_PROVIDER_SHOW_HINT, false);
        if (provideName.equals("google")) {
            billingManager = new BillingManager(getActivity(), this);
        }
        RpcRequestBuilder builder = ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).
                getOffers(provideName, countryLang);
         // The response body is parsed as an OffersModel array; the error listener does nothing,
         // so a failed load leaves the list empty without a message.
         VolleyRpcSingleton.getInstance().checkSessionBuildRequestAndAddToQueue(getLastContext(), OffersModel[].class, builder, new Response.Listener<OffersModel[]>() {
            @Override
            public void onResponse(OffersModel[] response) {
                List<OffersViewModelLinear> viewModels = ViewModelsCompat.createViewModels(OffersViewModelLinear.class, response);
                // The product details query is only started here and answers asynchronously, so
                // the items are shown before their billing details are known.
                querySkuDetails(response);
                addItems(viewModels);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Takes each offer's extra value as a store product id, in offer order, so three offers become
     * a query for three ids; other providers skip this step.
     */
    private void querySkuDetails(OffersModel[] response) {
        if (provideName.equals("google")) {
            List<String> skus = new ArrayList<>();
            for (OffersModel offersModel : response) {
                skus.add(offersModel.getExtra());
            }
            // Passes this fragment as the ProductDetailsResponseListener, so the answer is stored
            // by onProductDetailsResponse.
            billingManager.querySkuDetailsAsync(this, skus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint is built and shown again on every resume while the flag is set, not just the
        // first time.
        if (showHint) {
            Context context = getLastContext();
            // The balloon renders its text resource as HTML, closes when tapped and is tied to the
            // parent fragment's lifecycle.
            Balloon balloon = new Balloon.Builder(context)
                    .setArrowSize(0)
                    .setArrowOrientation(ArrowOrientation.TOP)
                    .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                    .setArrowPosition(0.5f)
                    .setWidth(Integer.MIN_VALUE)
                    .setPadding(10)
                    .setMarginBottom(20)
                    .setHeight(Integer.MIN_VALUE)
                    .setTextSize(15f)
                    .setCornerRadius(4f)
                    .setAlpha(0.9f)
                    .setTextResource(R.string.billing_paypal_reference)
                    .setTextColor(ContextCompat.getColor(context, R.color.darkWhite))
                    .setTextIsHtml(true)
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setDismissWhenClicked(true)
                    .setBalloonAnimation(BalloonAnimation.FADE)
                    .setLifecycleOwner(getParentFragment())
                    .build();

            // The view is attached to the window only after the first onResume, so the balloon
            // is shown once the view has been laid out.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    balloon.showAlignBottom(getView());
                }
            });
        }
    }

    /**
     * The showHint Boolean is unboxed by putBoolean, so passing null throws a
     * NullPointerException; the title is stored under "TITLE_KEY" for the base fragment.
     */
    public static OffersListFragment newInstance(String providerName, String title, Boolean showHint) {
        OffersListFragment fragment = new OffersListFragment();
        Bundle extras = new Bundle();
        extras.putString("TITLE_KEY", title);
        extras.putString(KEY_PROVIDER_NAME, providerName);
        extras.putBoolean(KEY_PROVIDER_SHOW_HINT, showHint);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onActionViewClicked(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, OffersViewModelLinear> adapterView, SimpleItemViewModel.SimpleItemViewHolder holder) {

    }

    /**
     * Builds a display title, logs an add-to-cart event, then either starts a billing flow or
     * opens a payment web page for the tapped offer.
     */
    @Override
    public void onItemSelected(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, OffersViewModelLinear> adapterView, SimpleItemViewModel.SimpleItemViewHolder holder) {
        Resources resources = getResources();
        String mainUrl = resources.getString(R.string.base_url);
        OffersModel offersModel = adapterView.getItem(position).getItem();
        String item_id = offersModel.getOfferId();
        // An offer without a currency falls back to an HTML entity, which shows as a euro sign
        // only after Html.fromHtml below.
        String coins = offersModel.getCurrency() != null && !offersModel.getCurrency().isEmpty() ? offersModel.getCurrency() : "&euro;";
        String title;
        // Html.fromHtml(String, int) only exists from API 24. FROM_HTML_MODE_LEGACY matches
        // the one-argument form used on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title = Html.fromHtml(getString(R.string.offer_string, offersModel.getCoins(), offersModel.getCost(), coins), Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            title = Html.fromHtml(getString(R.string.offer_string, offersModel.getCoins(), offersModel.getCost(), coins)).toString();
        }
        try {
            // The cost string is parsed as a double; a non-numeric cost throws, and the catch
            // keeps the purchase path running without the event.
            EventManager.getInstance(getContext()).addedToCartEvent(item_id, "coins", "EUR", Double.parseDouble(offersModel.getCost()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Chooses the path by the tapped offer's own provider field, not by the fragment's
        // provider argument.
        if (offersModel.getProvider().equals("google")) {
            User user = MyApplication.getInstance().getSignedInUser();
            ProductDetails productDetails = matchSkuWithOffer(offersModel.getExtra());
            // Needs a signed-in user and a product id matched in the loaded details; if either is
            // missing the tap does nothing.
            if (user != null && productDetails != null) {
                billingManager.initiatePurchaseFlow(productDetails, position);
            }
        } else {
            PaymentsWebFragment fragment;
            // The external_api flag chooses the URL shape: for provider p and offer 7 the path is
            // either "/p.php?paket=7" or "/community/billing/complete/provider/p/offer/7", after
            // base_url.
            boolean externalApi = resources.getBoolean(R.bool.external_api);
            if (externalApi) {
                fragment = PaymentsWebFragment.newInstance(
                        mainUrl + "/" + provideName + ".php?paket=" + item_id,
                        title, offersModel);
            } else {
                fragment = PaymentsWebFragment.newInstance(
                        mainUrl + "/community/billing/complete/provider/" + provideName + "/offer/" + item_id,
                        title, offersModel);
            }
            ((DynamicFragmentActivity) getLastActivity()).drawFragment(fragment, "StaticHtmlFragment", true);
        }
    }

    /**
     * Linear search by product id; returns the first match, or null when no details have arrived
     * yet or no id matches.
     */
    private ProductDetails matchSkuWithOffer(String sku) {
        if (productDetailsList != null) {
            for (ProductDetails details : productDetailsList) {
                if (details.getProductId().equals(sku)) {
                    return details;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onItemLongClicked(int position, View view, BaseRVAdapter<SimpleItemViewModel.SimpleItemViewHolder, OffersViewModelLinear> adapterView, SimpleItemViewModel.SimpleItemViewHolder holder) {
        return false;
    }

    @Override
    public void onBillingClientSetupFinished() {
        Log.d(TAG, "onBillingClientSetupFinished");
    }

    @Override
    public void onConsumeFinished(final Purchase purchase, int responseCode) {
        Log.d(TAG, "onConsumeFinished");
        // A purchase without a token returns here, before any server call or dialog.
        final String token = purchase.getPurchaseToken();
        if (token == null || token.isEmpty()) {
            return;
        }
        Log.d(TAG, "Google consumed token: " + token);

        // The server checks the purchase from the provider name, the token and the app's package
        // name.
        RpcRequestBuilder builder = ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).
                verificationReceipt(provideName, token, purchase.getPackageName());

        VolleyRpcSingleton.getInstance().checkSessionBuildRequestAndAddToQueue(getLastContext(), GenericResponse.class, builder, new Response.Listener<GenericResponse>() {
            @Override
            public void onResponse(GenericResponse response) {
                try {
                    // Both outcomes show a one-button dialog whose click finishes the host
                    // activity.
                    if (response.isSuccess()) {
                        Dialog successDialog = DialogsPack.getSimpleDialog(getLastActivity(), getString(R.string.successful_payment), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getLastActivity().finish();
                            }
                        });
                        successDialog.show();
                    } else {
                        // On failure the response id is turned into a user message through
                        // ErrorsFactory.
                        String errorCodeString = ErrorsFactory.getMessageByCode(getLastContext(), response.getId());
                        Dialog errorDialog = DialogsPack.getSimpleDialog(getLastActivity(), errorCodeString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getLastActivity().finish();
                            }
                        });
                        errorDialog.show();
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated");
        // The list holds all verified purchases the manager has gathered; consumeAsync skips
        // tokens already scheduled, so a repeated purchase is not consumed twice.
        for (Purchase purchase : purchases) {
            billingManager.consumeAsync(purchase);
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        this.skuDetailsList = skuDetailsList;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        // The result code is not inspected; the list passed in replaces any earlier one and is
        // what matchSkuWithOffer searches.
        this.productDetailsList = list;
    }
}
