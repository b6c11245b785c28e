/*
 * Stand-in for the StartApp ad network's StartAppAd, which is not rebuilt here. It keeps only the
 * members DetectorActivity calls, and shows and loads no ads.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void showAd() {
    }

    public void loadAd() {
    }

    public void onBackPressed() {
    }
}
