/*
 * Tests Google billing verification under Robolectric. The test class is itself the
 * BillingUpdatesListener, so updated records whatever list BillingManager hands to
 * onPurchasesUpdated. One test feeds BillingManager an OK result holding a badly signed purchase;
 * the other signs data with a freshly generated RSA key and checks Security.verifyPurchase on
 * good, altered and empty input.
 */
package elvora.com.cracknel.fragments.main.payments.google;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest implements BillingManager.BillingUpdatesListener {
    /**
     * Stays null unless the listener is called.
     */
    private List<Purchase> updated;

    /** A purchase whose signature does not verify is dropped before the listener. */
    @Test
    public void unverifiedPurchaseDropped() throws Exception {
        new BillingManager(Robolectric.setupActivity(Activity.class), this).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase("{\"purchaseToken\":\"t\"}", "bad")));
        // Null would fail here, so the manager must still call the listener, just with an empty
        // list.
        assertEquals(List.of(), updated);
    }

    /** Security checks SHA1withRSA over the base64 X.509 key; altered or empty input fails. */
    @Test
    public void verifyPurchase() throws Exception {
        // A new key pair on every run means no stored key is needed.
        var keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        var signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("paid".getBytes());
        String sig = Base64.getEncoder().encodeToString(signer.sign());
        // getEncoded on an RSA public key gives X.509 SubjectPublicKeyInfo bytes, which are base64
        // encoded as verifyPurchase expects.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        assertTrue(Security.verifyPurchase(key, "paid", sig));
        // One changed letter of the signed data must fail.
        assertFalse(Security.verifyPurchase(key, "paiD", sig));
        // Empty key, data or signature must each return false; an exception would fail the test.
        assertFalse(Security.verifyPurchase("", "paid", sig));
        assertFalse(Security.verifyPurchase(key, "", sig));
        assertFalse(Security.verifyPurchase(key, "paid", ""));
    }

    /**
     * Unused callbacks, required by the listener interface.
     */
    public void onBillingClientSetupFinished() {
    }

    public void onConsumeFinished(Purchase purchase, int resultCode) {
    }

    public void onPurchasesUpdated(List<Purchase> purchases) {
        updated = purchases;
    }
}
