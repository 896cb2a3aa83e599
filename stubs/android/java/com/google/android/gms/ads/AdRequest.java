// Stand-in for Google Mobile Ads (not served by any registry): no ad is ever filled.
package com.google.android.gms.ads;

/** A request for an ad; it carries nothing, since no ad is ever filled. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
