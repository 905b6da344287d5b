// Stand-in for the consent SDK's ConsentInformation (no registry here serves the SDK, and there is
// no consent server): an update succeeds later on the main looper, as the real one answers later,
// and from then on ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation
{
    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private boolean canRequestAds = false;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
    {
        // Ignores the parameters and the failure listener and always succeeds; the SDK asks a
        // server, can report failure, and sets canRequestAds from the consent status.
        new Handler(Looper.getMainLooper()).post(() -> {
            canRequestAds = true;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds()
    {
        return canRequestAds;
    }
}
