// Stand-in for the consent SDK's UserMessagingPlatform (no registry here serves the SDK): one
// ConsentInformation per process, and no form to show, so a form is reported dismissed with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform
{
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context)
    {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        // Reports dismissal at once and shows no form; the SDK shows a form whenever consent
        // requires one.
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        listener.onConsentFormDismissed(null);
    }
}
