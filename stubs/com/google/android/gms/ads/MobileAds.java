/*
 * Stand-in for the ad SDK's MobileAds (com.google.android.gms:play-services-ads), which the
 * registries here don't serve; ads are not rebuilt, so initializing does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
