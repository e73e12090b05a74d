// Stand-in for the maker's library class GalvivikLib: keeps the game font, opens plain
// share/mail/store intents and a quit dialog; shows no ads, no rating prompt, no app promotion.
package com.galvivik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class GalvivikLib {
    private static Typeface font;

    private GalvivikLib() {
    }

    public static void initializeGalvivikLib(Application application, String trackingId, String fontAsset) {
        font = Typeface.createFromAsset(application.getAssets(), fontAsset);
    }

    /** The font loaded by initializeGalvivikLib, or null before it ran (used by StrokedTextView). */
    public static Typeface getFont() {
        return font;
    }

    /** Store flag of this build: not the Amazon store. */
    public static boolean isAmazonOn() {
        return false;
    }

    /** No ad is shown, so the caller goes on. */
    public static boolean showHomeAd(Fragment fragment) {
        return false;
    }

    public static void showQuitApps(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.quit_question)
                .setPositiveButton(R.string.ok, (dialog, which) -> activity.finish())
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void showCookiesView(Activity activity) {
    }

    public static void tryToShowRate(Activity activity, String appName, int iconRes) {
    }

    public static void showRate(Activity activity, String appName, int iconRes) {
        start(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void share(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, intent);
    }

    public static void sendEmail(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, intent);
    }

    /** No more-apps promotion in this build: the view is hidden. */
    public static void setImageMoreApps(View view, Activity activity) {
        view.setVisibility(View.GONE);
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
