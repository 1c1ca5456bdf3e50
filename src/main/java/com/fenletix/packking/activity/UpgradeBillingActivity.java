/*
 * Shows the premium upgrade screen and decides whether the user already has premium, returning
 * RESULT_OK to the caller when so and RESULT_CANCELED when the user leaves. On creation it
 * connects a Play Billing client. Once connected, checkBilled looks first at a stored voucher and
 * then at owned in-app and subscription purchases, saving the matching ID in shared preferences;
 * if nothing matches, the sellable product details are loaded into skusForSale. The buy controls
 * start a billing flow from those details, and its result comes back through onPurchasesUpdated,
 * which reruns checkBilled. A menu also offers a voucher dialog and a Firebase sign-in that
 * unlocks premium only for accounts that existed before that sign-in.
 */
package com.fenletix.packking.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenletix.packking.R;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUserMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registered as the billing client's PurchasesUpdatedListener, so the outcome of every
 * launchBillingFlow call arrives in onPurchasesUpdated.
 */
public class UpgradeBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Product IDs accepted as premium by checkBilled; only unlimited, monthly and yearly are
     * queried for sale, so the two older IDs count only when already owned.
     */
    private static final String BUY_UNLIMITED = "unlimited";
    private static final String BUY_OLD_PREMIUMUPGRADE = "premiumupgrade";
    private static final String BUY_OLD_UNLIMITEDLISTS = "unlimitedlists";
    private static final String BUY_MONTHLY = "monthly";
    private static final String BUY_YEARLY = "yearly";

    public static final int REQUESTCODE_UPGRADE = 77;
    public static final int REQUESTCODE_LOGIN = 45;
    /**
     * Request code for the Firebase sign-in screen; onActivityResult reacts to no other code.
     */
    private static final int REQUESTCODE_SIGN_IN = 919;
    public static final int REQUESTCODE_UNLIMITEDLISTS = 22;
    public static final int REQUESTCODE_BACKUP = 44;
    public static final int REQUESTCODE_BOOLEAN = 11;
    public static final int REQUESTCODE_RESET = 33;
    public static final int REQUESTCODE_EXPORT_APPS = 82;
    public static final int REQUESTCODE_SORT = 55;
    public static final int REQUESTCODE_AUTO_ALERT = 57;
    public static final int REQUESTCODE_VIEWBY_BAG = 56;
    public static final int REQUESTCODE_REMOVEADS = 66;
    public static final int REQUESTCODE_DARKMODE = 79;
    public static final int REQUESTCODE_EXPORT_PDF = 81;
    /**
     * Intent extra key whose value onCreate stores in sourceRequest.
     */
    public static final String SOURCEREQUEST = "SOURCEREQUEST";

    private String sourceRequest;
    private String sku;
    /**
     * Built in onCreate before any view is bound; every purchase query, acknowledgement and
     * billing flow goes through it.
     */
    private BillingClient billingClient;
    Context mContext;
    private Tracker mTracker;

    @BindView(R.id.buyMonthly) Button buyMonthly;
    @BindView(R.id.buyYearly) Button buyYearly;
    @BindView(R.id.buyUnlimited) LinearLayout buyUnlimited;
    @BindView(R.id.toolbar) Toolbar toolbar;

    private final String TAG = "UpgradeBillingActivity";

    /**
     * Filled asynchronously by both product queries after billing setup; until a query answers,
     * getSkuDetailsForSkuString finds nothing and the matching buy control does nothing.
     */
    private List<SkuDetails> skusForSale = new ArrayList<>();
    UpgradeBillingStatisticItem billingStatistics;


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is what the billing client and every SharedPrefsHelper here
        // receive, rather than the activity.
        mContext = getApplicationContext();
        // Connection starts before the layout is set; the setup callback may finish the activity
        // straight away if premium is already owned.
        startConnection();
        setContentView(R.layout.activity_upgrade);
        ButterKnife.bind(this);
        initToolbar();
        Intent i = getIntent();
        sourceRequest = i.getStringExtra(SOURCEREQUEST);

        // Casts the Application to AnalyticsHelper, which throws ClassCastException if the app
        // uses another Application class; a screen view is sent on each creation.
        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        Log.i(TAG, "Setting screen: " + TAG);
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upgrade, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume()");
        // Rechecked each time the activity returns to the foreground, so an upgrade recorded
        // meanwhile closes this screen with RESULT_OK.
        if (checkBilled()) {
            goBackUpgraded();
        }
    }

    private void startConnection() {
        System.out.println("startConnection()");

        // enablePendingPurchases lets pending purchases be reported; handlePurchase acknowledges
        // only those already in the PURCHASED state.
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any other response code nothing happens: no product details are loaded, so
                // the buy controls stay inert.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    if (checkBilled()) {
                        goBackUpgraded();
                    } else {
                        // Both queries run asynchronously and append to the same skusForSale list.
                        getInappForSale();
                        getSubsForSale();
                    }
                    // The BillingClient is ready. You can query purchases here.
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving by Back also runs goBackNoUpgrade, which clears the stored upgrade keys.
        super.onBackPressed();
        goBackNoUpgrade();
    }

    /**
     * Returns true if a stored voucher or any owned purchase with one of the five premium IDs is
     * found, saving that ID as a side effect. The voucher is checked first, so voucher users cause
     * no billing query. Example: a user owning only yearly gets both lists queried and merged; on
     * reaching that purchase, UPGRADED=true and UPGRADED_DETALS=yearly are written and true is
     * returned.
     */
    private boolean checkBilled() {
        if (checkIfVoucher()) {
            return true;
        } else {
            Purchase.PurchasesResult queryPurchasesResultInapp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Purchase.PurchasesResult queryPurchasesResultSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> purchasesList = queryPurchasesResultInapp.getPurchasesList();
            List<Purchase> purchasesListSubs = queryPurchasesResultSubs.getPurchasesList();
            // Merges subscriptions into the in-app list; when either list is null, only the
            // subscription list, which may itself be null, is checked.
            if (purchasesList != null && purchasesListSubs != null) {
                purchasesList.addAll(purchasesListSubs);
            } else {
                purchasesList = purchasesListSubs;
            }

            if (purchasesList != null) {
                for (Purchase purchase : purchasesList) {
                    String purchaseSku = purchase.getSku();

                    // Each purchase visited is acknowledged if needed before its ID is tested, so
                    // purchases ahead of the first match are acknowledged too, while later ones
                    // are not reached on this call.
                    handlePurchase(purchase);
                    if (purchaseSku.equals(BUY_OLD_UNLIMITEDLISTS) ||
                            purchaseSku.equals(BUY_OLD_PREMIUMUPGRADE) ||
                            purchaseSku.equals(BUY_UNLIMITED) ||
                            purchaseSku.equals(BUY_MONTHLY) ||
                            purchaseSku.equals(BUY_YEARLY)) { // IF RIGHT PURCHASE
                        // The first matching purchase wins and its ID overwrites any earlier
                        // stored detail.
                        saveUpgradedGlobal(purchaseSku);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs checkBilled again first, so a product already owned closes the screen instead of
     * starting a second purchase.
     */
    private void startBilling(String sku) {
        if (checkBilled()) {
            goBackUpgraded();
        } else {
            SkuDetails skuDetails = getSkuDetailsForSkuString(sku);
            // Null when the product query has not answered yet or returned no details for this ID;
            // the click is then ignored without any message.
            if (skuDetails != null) {

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // The purchase outcome arrives later through onPurchasesUpdated.
                billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed flows are ignored. On success checkBilled stores and acknowledges
        // the purchase but does not finish the activity; closing is left to a later checkBilled
        // call, such as the one in onResume.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            checkBilled();
        }
    }

    /**
     * Acknowledges a completed purchase that has not yet been acknowledged; pending and already
     * acknowledged purchases are left alone. The listener ignores the result, so a failed
     * acknowledgement is tried again only when checkBilled next visits this purchase.
     */
    void handlePurchase(Purchase purchase) {

        AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            }
        };
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
            }
        }
    }


    /**
     * Returns RESULT_OK with an empty intent, so callers get only the result code.
     */
    private void goBackUpgraded() {
        Intent returnIntent = new Intent();

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * True only when the stored upgrade detail equals the fixed voucher code; a stored product ID
     * or a missing value gives false, and the caller then checks billing.
     */
    private boolean checkIfVoucher() {
        SharedPrefsHelper prefsHelper = new SharedPrefsHelper(mContext);
        String skuDetails = prefsHelper.receiveString("UPGRADED_DETALS");
        // Guards the switch, which would throw NullPointerException on a null string.
        if (skuDetails != null) {
            switch (skuDetails) {
                case "COBI2020": {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records the upgrade under two keys, UPGRADED and the ID or voucher that granted it, which
     * checkIfVoucher reads back.
     */
    private void saveUpgradedGlobal(String skuDetails) {
        SharedPrefsHelper prefsHelper = new SharedPrefsHelper(mContext);
        prefsHelper.writeBool("UPGRADED", true);
        prefsHelper.writeString("UPGRADED_DETALS", skuDetails);
    }

    /**
     * Clears both upgrade keys before returning RESULT_CANCELED, so a saved premium state is
     * dropped until checkBilled finds a purchase or voucher again.
     */
    private void goBackNoUpgrade() {
        SharedPrefsHelper prefsHelper = new SharedPrefsHelper(mContext);
        prefsHelper.writeBool("UPGRADED", false);
        prefsHelper.writeString("UPGRADED_DETALS", null);
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Queries details for the one-time unlimited product; subscriptions need their own query
     * because each query carries one product type.
     */
    private void getInappForSale() {
        List<String> skuList = new ArrayList<>();
        skuList.add(BUY_UNLIMITED);
        SkuDetailsParams.Builder skuDetailsInAppParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsInAppParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsInAppParamsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsListTest) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Appended rather than replaced, so the in-app and subscription
                            // results end up in one list.
                            skusForSale.addAll(skuDetailsListTest);
                        }
                    }
                });
    }

    /**
     * Queries both subscription products in one request; their details join the in-app result in
     * skusForSale.
     */
    private void getSubsForSale() {
        List<String> skuList = new ArrayList<>();
        skuList.add(BUY_MONTHLY);
        skuList.add(BUY_YEARLY);
        SkuDetailsParams.Builder skuDetailsInAppParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsInAppParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(skuDetailsInAppParamsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsListTest) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            skusForSale.addAll(skuDetailsListTest);
                        }
                    }
                });
    }

    /**
     * Linear search by product ID; returns null when nothing is loaded or no entry matches.
     */
    private SkuDetails getSkuDetailsForSkuString(String sku) {
        if (skusForSale != null && skusForSale.size() > 0) {
            for (SkuDetails skuDetails : skusForSale) {
                if (skuDetails.getSku().equals(sku)) {
                    return skuDetails;
                }
            }
        }
        return null;
    }

    /**
     * Each buy control maps to one product ID: monthly and yearly are subscriptions, unlimited is
     * a one-time product.
     */
    @OnClick(R.id.buyMonthly)
    void onClickMonthly() {
        startBilling(BUY_MONTHLY);
    }

    @OnClick(R.id.buyYearly)
    void onClickYearly() {
        startBilling(BUY_YEARLY);
    }

    @OnClick(R.id.buyUnlimited)
    void onClickUnlimited() {
        startBilling(BUY_UNLIMITED);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        // Shows the Up arrow, whose android.R.id.home item onOptionsItemSelected handles like
        // leaving without an upgrade.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without an upgrade; the other two items open the sign-in prompt or an empty
        // voucher dialog.
        switch (item.getItemId()) {
            case android.R.id.home:
                goBackNoUpgrade();
                return true;
            case R.id.action_signin:
                loginAlert();
                return true;
            case R.id.action_voucher:
                voucherAlert(null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before launching the Firebase sign-in; Cancel only closes the dialog.
     */
    private void loginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        builder.setTitle("Did you upgrade to Premium already?");
        builder.setMessage("If you have used PackKing's Login before, please use this Login to access all premium features.");
        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // send login request
                firebaseLogin();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }); // CANCEL
        final AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Shows the voucher prompt. withWrong is null for a fresh prompt; otherwise it holds the
     * rejected code, which is put back into the field with the cursor at its end, and the
     * not-valid text is shown.
     */
    private void voucherAlert(String withWrong) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        View view = inflater.inflate(R.layout.upgrade_voucher_dialog, null);
        builder.setTitle(R.string.upgrade_voucher_question);
        builder.setView(view);

        final EditText voucher = (EditText) view.findViewById(R.id.edit_voucher);
        TextView notValid = (TextView) view.findViewById(R.id.notvalid);
        if(withWrong!=null) {
            notValid.setVisibility(View.VISIBLE);
            voucher.setText(withWrong);
            voucher.setSelection(voucher.getText().length());
        }
        builder.setPositiveButton("Einlösen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String vouchercode = voucher.getText().toString();
                // The code must match exactly, case included; on success it is saved as the
                // upgrade detail, so checkIfVoucher accepts it on later checks. A wrong code
                // reopens this dialog with that code filled in for editing.
                if (vouchercode.equals("COBI2020")) {
                    System.out.println("UpgradeBillingActivity, SUCCESS: " + vouchercode);
                    saveUpgradedGlobal("COBI2020");
                    goBackUpgraded();
                } else {
                    voucherAlert(vouchercode);
                }

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }); // CANCEL
        final AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Shown after a sign-in that created a new account, once that account has been deleted and
     * signed out.
     */
    private void loginFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        builder.setTitle("Sorry!");
        builder.setMessage("We couldn't find your account in our database yet. Please make sure you login with the same account you logged in before or upgrade to premium.");
        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        final AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Offers email and Google sign-in; the result returns to onActivityResult under
     * REQUESTCODE_SIGN_IN.
     */
    private void firebaseLogin() {
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build());

// Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.ic_launcher)
                        .setTheme(R.style.AppTheme)
                        .setPrivacyPolicyUrl("http://app-site.example/imprint")
                        .build(),
                REQUESTCODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful sign-in is handled; a cancelled one leaves the screen open with no
        // message.
        if (requestCode == REQUESTCODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                FirebaseUserMetadata metadata = firebaseAuth.getCurrentUser().getMetadata();
                // Equal creation and last sign-in times mean this sign-in created the account,
                // which is treated as unknown: it is deleted, signed out and loginFailed is shown.
                // Any other account counts as an earlier premium user.
                if (metadata.getCreationTimestamp() == metadata.getLastSignInTimestamp()) {
                    // The user is new: delete account
                    AuthUI.getInstance()
                            .delete(this)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                public void onComplete(@NonNull Task<Void> task) {
                                    // The condition holds either way, so sign-out and the failure
                                    // dialog follow whether or not the deletion succeeded.
                                    if (task.isSuccessful() || !task.isSuccessful()) {
                                        AuthUI.getInstance().signOut(mContext)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        loginFailed();
                                                    }
                                                });
                                    }
                                }
                            });


                } else {
                    // This is an existing user.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("Login+")
                            .setLabel(firebaseAuth.getCurrentUser().getUid())
                            .build());
                    // Existing accounts get RESULT_OK after a login event tagged with the user ID;
                    // nothing is written to shared preferences here, so later checkBilled calls do
                    // not see this upgrade.
                    goBackUpgraded();
                }
            }
        }
    }

    /**
     * Keeps counts of billing-dialog showings in shared preferences; the constructor loads both
     * counters using the activity's mContext.
     */
    class UpgradeBillingStatisticItem {

        public final String BILLINGDIALOG = "BILLINGDIALOG";
        public final String BILLINGDIALOGTRUE = "BILLINGDIALOGTRUE";
        int countBillingDialog, countBillingDialogTrue;
        SharedPrefsHelper prefs;

        public UpgradeBillingStatisticItem() {
            prefs = new SharedPrefsHelper(mContext);
            setCountBillingDialog(prefs.receiveInt(BILLINGDIALOG));
            setCountBillingDialogTrue(prefs.receiveInt(BILLINGDIALOGTRUE));
        }

        /**
         * Writes the loaded count plus one under the given key; for example, a stored 3 for
         * BILLINGDIALOG becomes 4. The fields keep the values loaded at construction, and any
         * other key writes 0 under that key.
         */
        public void addCountToAction(String billingDialogtrue) {
            int count = 0;
            switch (billingDialogtrue) {
                case BILLINGDIALOG:
                    count = getCountBillingDialog();
                    count++;
                    break;
                case BILLINGDIALOGTRUE:
                    count = getCountBillingDialogTrue();
                    count++;
                    break;

            }
            prefs.writeInt(billingDialogtrue, count);
        }

        public void setCountBillingDialog(int countBillingDialog) {
            this.countBillingDialog = countBillingDialog;
        }

        public void setCountBillingDialogTrue(int countBillingDialogTrue) {
            this.countBillingDialogTrue = countBillingDialogTrue;
        }

        public int getCountBillingDialog() {
            return countBillingDialog;
        }

        public int getCountBillingDialogTrue() {
            return countBillingDialogTrue;
        }

        @Override
        public String toString() {
            return "DialogShown=" + countBillingDialog;
        }
    }
}
