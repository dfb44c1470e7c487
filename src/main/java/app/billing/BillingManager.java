/*
 * Tracks the user's subscription state through the Play Billing library. One shared instance is
 * tied to the activity by init, which builds the client and connects; after a successful
 * connection it queries subscription purchases and passes them to verifyPurchases. verifyPurchases
 * checks each purchase's signature with a public key. That key is read from preferences or, on
 * first use, decrypted from a bundled asset. It then sets the public flags, asks the activity to
 * enable or refresh premium, and acknowledges unacknowledged purchases. querySkuDetails and
 * launchPurchase rely on the client built by init, so init must run first; updates from a purchase
 * flow go to the listener last passed to launchPurchase.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.core.PreferenceHelper;
import app.ui.UiUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zalterex.notepad.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Created eagerly; the private constructor keeps this the only instance, and its client and
     * activity stay null until init runs.
     */
    public static BillingManager instance = new BillingManager();
    /**
     * Set by launchPurchase and used by onPurchasesUpdated; updates that arrive before any launch
     * are dropped.
     */
    PurchasesUpdatedListener listener;

    /**
     * These flags start false, so the app sees no subscription until the asynchronous query
     * finishes, and only verifyPurchases changes them.
     */
    public boolean hasSubscription = false;
    public boolean hasMonthly = false;
    public boolean hasYearly = false;
    /**
     * Overwritten for each verified purchase, so it reflects the last one in the list.
     */
    public boolean autoRenewing = false;
    /**
     * Holds the message of a VerificationException caught after the startup query, and stays null
     * otherwise.
     */
    public String errorMessage = null;
    public String unverifiedMessage = "You have subscription which we are not able to verify. Please contact us with purchase order Id";

    /**
     * Must run before any other call; calling it again builds a new client and replaces the stored
     * activity.
     */
    public static void init(MainActivity activity){
        instance.connect(activity);
    }

    private BillingClient billingClient;
    /**
     * This is the preferences key under which the decrypted public key is cached, not the key
     * itself.
     */
    private final String publicKey = "base64EncodedPublicKey";
    private MainActivity activity;

    private BillingManager(){}

    private void connect(MainActivity activity){

        this.activity = activity;
        // Passing this as the listener sends purchase updates from the library to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The subscription query runs only when setup returns OK; any other result shows a
                // toast and leaves the flags unchanged.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    billingClient.queryPurchasesAsync( BillingClient.SkuType.SUBS, new PurchasesResponseListener() {

                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // A VerificationException's message is kept in errorMessage. Any
                                // other exception only prints a trace, so the flags keep whatever
                                // verifyPurchases had set before it failed.
                                try {
                                    BillingManager.this.verifyPurchases(purchases);
                                } catch (VerificationException e1) {
                                    BillingManager.this.errorMessage = e1.getMessage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                UiUtils.showToast(activity, "Unable to load subscription info.");
                            }
                        }

                    });

                }else{
                    UiUtils.showToast(activity, "Unable to load subscription info.");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    /**
     * Returns true only when SignatureVerifier accepts the data; any exception, from opening the
     * asset through verification, makes it return false, which verifyPurchases treats as an
     * unverified purchase.
     */
    private boolean verifySignature(  String signedData, String signature) {

        try {

            // the public key is cached in preferences; on first use it is decrypted from a bundled asset
            String key = PreferenceHelper.getString(publicKey, null ,activity);
            // On first use the asset is decrypted into memory, read as UTF-8 text and cached, so
            // later calls skip decryption.
            if( key == null ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream ins = activity.getAssets().open("defaultimg.png");
                Decryptor.decrypt(ins, out, "<ASSET_PASSWORD>");
                key = out.toString("utf8");
                PreferenceHelper.putString(publicKey, key, activity);
                ins.close();
            }
            return SignatureVerifier.verify(key, signedData, signature);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Forwards purchase-flow results to the listener given to launchPurchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if( listener != null ){
            listener.onPurchasesUpdated(billingResult, purchases);
        }
    }

    /**
     * A null or empty list clears all three flags and refreshes premium. Otherwise only purchases
     * that are PURCHASED or UNSPECIFIED_STATE are checked, and others such as pending ones are
     * skipped. Valid purchases only ever set flags to true, so a list holding both a yearly and a
     * monthly purchase sets both.
     */
    public void verifyPurchases( List list ) throws VerificationException {

        if (list == null || list.size() == 0) {
            hasMonthly = false;
            hasYearly = false;
            hasSubscription = false;
            activity.refreshPremiumStatus();

        } else
        for (Object pobj : list) {

            // The list is raw, so a non-Purchase element throws ClassCastException.
            Purchase purchase = (Purchase) pobj;

            if( purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE
              || purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ){

                if (verifySignature(purchase.getOriginalJson(), purchase.getSignature() ) ) {

                    List skus = purchase.getSkus();
                    // Yearly is tested first, so a purchase listing both SKUs sets only hasYearly;
                    // a verified purchase matching neither SKU changes no flag but is still
                    // acknowledged.
                    if (skus.contains("notepadyearly_rs500")) {
                        hasYearly = true;
                        hasSubscription = true;
                        activity.enablePremium();

                    } else if (skus.contains("notepadmonthly_rs50")) {
                        hasMonthly = true;
                        hasSubscription = true;
                        activity.enablePremium();
                    }

                    autoRenewing = purchase.isAutoRenewing();

                    // The acknowledgement result is not inspected.
                    if( !purchase.isAcknowledged() ) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                            }
                        });
                    }

                }else{

                    // One bad signature clears all flags, including those set by earlier purchases
                    // in this loop, and the throw stops the remaining purchases from being
                    // processed.
                    hasMonthly = false;
                    hasYearly = false;
                    hasSubscription = false;

                    activity.refreshPremiumStatus();
                    throw new VerificationException(unverifiedMessage);
                }
            }

        }
    }

    /**
     * Asks for details of the two subscription SKUs; the result reaches the given listener
     * asynchronously.
     */
    public void querySkuDetails( SkuDetailsResponseListener listener ){

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> skus = new ArrayList<String>();
        skus.add("notepadmonthly_rs50");
        skus.add("notepadyearly_rs500");
        builder.setSkusList(skus);
        builder.setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(builder.build(), listener);
    }

    /**
     * Replaces any earlier listener. The result comes later through onPurchasesUpdated, not from
     * this call, and the flow is shown on the activity given to init.
     */
    public void launchPurchase(SkuDetails skuDetails, PurchasesUpdatedListener purchasesListener){

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails( skuDetails );
        BillingFlowParams params = builder.build();
        this.listener = purchasesListener;
        billingClient.launchBillingFlow( activity, params );

    }

    /**
     * As a non-static inner class it needs a BillingManager instance to be created; only
     * verifyPurchases throws it.
     */
    public class VerificationException extends Exception {
        public VerificationException(String message) {
            super(message);
        }
    }

}
