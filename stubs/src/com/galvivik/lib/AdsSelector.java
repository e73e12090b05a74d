// Stand-in for the maker's ad service AdsSelector: no ad is ever shown or loaded;
// init completes at once and a rewarded video is never ready.
package com.galvivik.lib;

import android.app.Activity;
import android.content.Context;

public final class AdsSelector {
    private static final AdsSelector INSTANCE = new AdsSelector();

    public interface OnInitCompleteListener {
        void onInitCompleteListener();
    }

    public interface InterstitialListener {
        void onAdClose();

        void onAdLeftApplication();
    }

    public interface RewardedListener {
        void onCloseVideoRewarded();

        void onRewardedNotReady();

        void onRewardUser();
    }

    private AdsSelector() {
    }

    public static AdsSelector getInstance() {
        return INSTANCE;
    }

    public void initAdmob(Activity activity, String removeAdsPrefKey, String bannerId, OnInitCompleteListener listener) {
        listener.onInitCompleteListener();
    }

    public void showBanner(Activity activity) {
    }

    public void resumeBanner(Activity activity) {
    }

    public void destroyBanner(Activity activity) {
    }

    public void setInterstitial(Activity activity, String id, InterstitialListener listener) {
    }

    /** False: no ad shown, the caller goes on. */
    public boolean showInterstitial(Activity activity, int clicks) {
        return false;
    }

    public void setRewardedVideo(Activity activity, RewardedListener listener, String id) {
    }

    public boolean isRewardedReady() {
        return false;
    }

    public void showRewarded(Activity activity, RewardedListener listener) {
        listener.onRewardedNotReady();
    }

    public void setLastAdShownTime(Context context) {
    }
}
