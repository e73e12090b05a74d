// Stand-in for the maker's library class Common: shows a hidden button with a scale-in.
package com.galvivik.lib;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public final class Common {
    private Common() {
    }

    public static void scaleButton(Button button) {
        button.setVisibility(View.VISIBLE);
        ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300);
        button.startAnimation(scale);
    }
}
