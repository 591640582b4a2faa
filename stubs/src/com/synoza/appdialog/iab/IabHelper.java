/*
 * Stand-in for the in-app billing helper, which no registry serves. Billing is never available
 * here: setup always reports BILLING_UNAVAILABLE (unpaid) and there are no subscription tokens.
 */
package com.synoza.appdialog.iab;

import android.content.Context;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing unavailable"));
    }

    public String getSubscriptionTokens() {
        return "";
    }
}
