package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

/**
 * Stand-in for the CircularReveal library's ViewAnimationUtils, which no registry here serves: it
 * hands on to the platform's circular reveal.
 */
public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
