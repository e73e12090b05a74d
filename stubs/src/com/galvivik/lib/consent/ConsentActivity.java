// Stand-in for the maker's ads consent screen: outside the EU (unless asked to show always) it
// returns RESULT_OK at once; otherwise it shows icon, app name, a consent line and an OK button.
package com.galvivik.lib.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivik.lib.R;

import java.util.Arrays;
import java.util.List;

public class ConsentActivity extends Activity {
    public static final int REQUEST_CONSENT = 4711;

    private static final String EXTRA_APP_NAME = "consent_app_name_res";
    private static final String EXTRA_ICON = "consent_icon_res";
    private static final String EXTRA_ALWAYS_SHOW = "consent_always_show";

    private static final List<String> EU = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE");

    public static void showConsentActivity(Activity activity, int appNameRes, int iconRes,
                                           boolean alwaysShow, boolean fromSettings) {
        Intent intent = new Intent(activity, ConsentActivity.class);
        intent.putExtra(EXTRA_APP_NAME, appNameRes);
        intent.putExtra(EXTRA_ICON, iconRes);
        intent.putExtra(EXTRA_ALWAYS_SHOW, alwaysShow);
        activity.startActivityForResult(intent, REQUEST_CONSENT);
    }

    public static boolean isEu(Context context) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return EU.contains(country.toUpperCase(java.util.Locale.ROOT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (!isEu(this) && !intent.getBooleanExtra(EXTRA_ALWAYS_SHOW, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        ImageView icon = new ImageView(this);
        icon.setImageResource(intent.getIntExtra(EXTRA_ICON, 0));
        layout.addView(icon);

        TextView name = new TextView(this);
        name.setText(intent.getIntExtra(EXTRA_APP_NAME, 0));
        layout.addView(name);

        TextView text = new TextView(this);
        text.setText(R.string.consent_text);
        layout.addView(text);

        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(ok);

        setContentView(layout);
    }
}
