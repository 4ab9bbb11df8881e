/*
 * Checks OffersListFragment under Robolectric for two providers. open() signs in user 1, launches
 * the fragment in a DynamicInitialFragmentActivity with the arguments newInstance builds, expects
 * exactly two offer rows with fixed texts, and returns whatever fragment sits in
 * flFragmentContainer. The Google test calls onConsumeFinished directly and reads the message of
 * the alert dialog that follows. The web test taps a row and inspects the URL the
 * PaymentsWebFragment WebView loaded.
 */
package elvora.com.cracknel.fragments.main.payments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.AppHost;
import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.factories.ErrorsFactory;
import elvora.com.cracknel.fragments.PaymentsWebFragment;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OffersListFragmentTest {
    /**
     * Set by open() and read by every helper, so each test must call open() first.
     */
    private DynamicInitialFragmentActivity activity;

    /** Google offers listed; an early tap starts nothing; a consume shows the server's verdict. */
    @Test
    public void googleOffers() throws Exception {
        OffersListFragment fragment = (OffersListFragment) open("google", false);
        tapFirstRow();
        // A null next-started activity means the tap launched nothing outside the fragment.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(fragment, shown());
        // nanoTime makes the token new on every run, so a token marked paid by an earlier run
        // cannot make the first consume succeed.
        String token = "token-" + System.nanoTime();
        // The token is not yet marked paid here, so the dialog is expected to show the
        // ErrorsFactory message for code -4.
        assertEquals(ErrorsFactory.getMessageByCode(activity, -4), consume(fragment, token));
        // Marks the same token paid for user 1, so the second consume of that token is expected to
        // show the success string instead.
        AppHost.rpc(1, "markPurchasePaid", "{\"token\":\"" + token + "\"}");
        assertEquals(activity.getString(R.string.successful_payment), consume(fragment, token));
    }

    /** Web offers listed; a tap opens PaymentsWebFragment on the external_api=false URL. */
    @Test
    public void webOfferOpensPaymentPage() throws Exception {
        open("paypal", true);
        // With hint true, a popup window must already be showing once the list has loaded.
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        tapFirstRow();
        // The expected URL is base_url followed by the path for provider paypal and offer 3.
        assertEquals(activity.getString(R.string.base_url) + "/community/billing/complete/provider/paypal/offer/3",
                shadowOf((WebView) ((PaymentsWebFragment) shown()).getView()).getLastLoadedUrl());
    }

    private Fragment open(String provider, boolean hint) throws Exception {
        AppHost.signIn(1);
        activity = AppHost.open(OffersListFragment.class, OffersListFragment.newInstance(provider, "Coins", hint).getArguments());
        RecyclerView list = activity.findViewById(R.id.rvList);
        // Two children means both offers are bound, so the text check below does not run against a
        // half-filled list.
        AppHost.await(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("100 coins for 0.99 EUR", "500 coins for 3.99 EUR"), AppHost.shownTexts(list));
        return shown();
    }

    private void tapFirstRow() {
        ((RecyclerView) activity.findViewById(R.id.rvList)).getChildAt(0).performClick();
        // Runs the work the click posted, such as a fragment replacement, so shown() sees its
        // result.
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private String consume(OffersListFragment fragment, String token) throws Exception {
        // Remembers the current dialog so the await below waits for a new one; otherwise the
        // second consume would return the first dialog's message.
        var before = ShadowAlertDialog.getLatestAlertDialog();
        // The Purchase carries only purchaseToken and packageName; response code 0 is
        // BillingResponseCode.OK.
        fragment.onConsumeFinished(new Purchase("{\"purchaseToken\":\"" + token
                + "\",\"packageName\":\"elvora.com.cracknel\"}", "sig"), 0);
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
