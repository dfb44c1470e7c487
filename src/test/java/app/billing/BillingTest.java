/*
 * Robolectric tests for BillingManager and SignatureVerifier. At startup the app queries billing
 * on another thread and, with no billing service available, reports that subscription info can't
 * be loaded. awaitToast waits for such toasts by idling the main looper. The tests check that the
 * premium menu item reports the offer as unavailable, that verifyPurchases rejects a purchase
 * whose signature doesn't verify, and that SignatureVerifier accepts only data signed with the
 * matching RSA key.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;
import android.view.Menu;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

/** The purchase check: with no Play Store the app stays unpaid, and only a verified purchase counts. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** Waits until the app shows this toast (billing answers on its own thread). */
    private static void awaitToast(String text) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds, after which the assertion below fails
        // and shows the last toast.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            // Runs what the billing thread has posted to the main looper, which is where the toast
            // gets shown.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startFindsNoPurchaseAndTheOfferEndsUnpaid() throws Exception {
        MainActivity activity = TestSupport.startApp();
        // Waits for the startup query to fail before reading hasSubscription, so the flag is not
        // read while the query is still running.
        awaitToast("Unable to load subscription info.");
        assertFalse(BillingManager.instance.hasSubscription);

        // Clears the startup toast, so the next wait can only be met by a toast from the menu
        // action.
        ShadowToast.reset();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_premium, 0);
        awaitToast(activity.getString(R.string.premium_unavailable));
        assertFalse(BillingManager.instance.hasSubscription);
        // The menu title is still the plain premium string after the failed attempt.
        assertEquals(activity.getString(R.string.premium), menu.findItem(R.id.nav_premium).getTitle().toString());
    }

    @Test
    public void aPurchaseWithoutAVerifiedSignatureGrantsNothing() throws Exception {
        TestSupport.startApp();
        awaitToast("Unable to load subscription info.");
        // A purchase whose signature is not one made with the app's key, so it must not verify.
        Purchase purchase = new Purchase("{\"productIds\":[\"notepadyearly_rs500\"],\"purchaseState\":1,"
                + "\"purchaseToken\":\"t\",\"acknowledged\":true}", "c2lnbmF0dXJl");
        try {
            // Must throw rather than return; reaching fail means the purchase was taken.
            BillingManager.instance.verifyPurchases(Collections.singletonList(purchase));
            fail("an unverified purchase was accepted");
        } catch (BillingManager.VerificationException e) {
            assertEquals(BillingManager.instance.unverifiedMessage, e.getMessage());
        }
        // Both flags stay false, so the rejected purchase left no partial grant.
        assertFalse(BillingManager.instance.hasSubscription);
        assertFalse(BillingManager.instance.hasYearly);
    }

    @Test
    public void signatureVerifierChecksTheDataAgainstTheKey() throws Exception {
        // Each run makes a fresh key pair, so no key is stored in the test.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"orderId\":\"1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line, as verify receives it.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        // Valid data passes; changing one character, a signature that isn't Base64 and a null key
        // each give false rather than an exception.
        assertTrue(SignatureVerifier.verify(key, data, signature));
        assertFalse(SignatureVerifier.verify(key, data.replace('1', '2'), signature));
        assertFalse(SignatureVerifier.verify(key, data, "not base64 !"));
        assertFalse(SignatureVerifier.verify(null, data, signature));
    }
}
