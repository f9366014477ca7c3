// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): an interstitial that never fills. Each
// load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), posted to the main thread; a load requested before
// any listener is set fails when the first listener is set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean failedLoad;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        failedLoad = true;
        handler.post(this::reportFailure);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
        handler.post(this::reportFailure);
    }

    private void reportFailure() {
        if (failedLoad && listener != null) {
            failedLoad = false;
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
