// Stand-in for the consent SDK's ConsentRequestParameters (no registry here serves the SDK).
package com.google.android.ump;

public class ConsentRequestParameters
{
    private ConsentRequestParameters() {}

    public static class Builder
    {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
        {
            // The flag is dropped here; the SDK's builder keeps it.
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
