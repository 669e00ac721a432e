/*
 * Stand-in for the ad SDK's AdView (com.google.android.gms:play-services-ads), which the
 * registries here don't serve; ads are not rebuilt. A plain View that layouts inflate: the banner
 * shows as the solid background its layout gives it, and loading an ad fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
