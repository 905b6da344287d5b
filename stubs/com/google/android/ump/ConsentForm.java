// Stand-in for the consent SDK's ConsentForm (no registry here serves the SDK).
package com.google.android.ump;

/**
 * Unlike the SDK's interface, this one has no show method.
 */
public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError formError);
    }
}
