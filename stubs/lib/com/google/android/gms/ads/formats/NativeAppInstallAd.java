// Stand-in for Google Mobile Ads' NativeAppInstallAd: a served app-install ad (none ever is) and its loaded-listener.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
