/*
 * Stand-in for the ad SDK's AdRequest (com.google.android.gms:play-services-ads), which the
 * registries here don't serve; ads are not rebuilt, so a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
