/*
 * Shows or hides an overlay view with a 500 ms fade, during which a child panel slides in from
 * below or out downward by its own height. Each call also makes a tap on the panel hide the
 * overlay. On show inside a ScrollView, it adds a single scroll listener that can hide the overlay
 * again and then removes itself.
 */
package com.zennoria;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.zennoria.soccer.R;

public class HabiMaterial {
    public static void revealMaterialOverlay(final View materialOverlay, final View materialFragment, final boolean show) {
        // measure(0, 0) passes UNSPECIFIED specs, giving the panel's natural height even before
        // layout.
        materialFragment.measure(0, 0);
        final int fragHeight = materialFragment.getMeasuredHeight();

        // For a 300 px panel, showing slides it from 300 px below its place up to 0, and hiding
        // moves it from 0 down to 300.
        final Animation translateAnimation = new TranslateAnimation(0, 0, show ? fragHeight : 0, show ? 0 : fragHeight);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimation.setDuration(500);

        Animation alphaAnimation = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setDuration(500);
        // The slide is started from onAnimationStart, so it begins together with the fade after
        // the 100 ms offset.
        alphaAnimation.setStartOffset(100);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The overlay becomes visible before fading in and is set GONE only after fading
                // out, so it stays on screen until the fade ends.
                if (show)
                    materialOverlay.setVisibility(View.VISIBLE);

                if (materialOverlay instanceof ScrollView)
                    ((ScrollView)materialOverlay).smoothScrollTo(0, 0);

                materialFragment.startAnimation(translateAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show)
                    materialOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });


        materialOverlay.startAnimation(alphaAnimation);




        materialFragment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                revealMaterialOverlay(materialOverlay, materialFragment, false);
            }
        });



        if (show && materialOverlay instanceof ScrollView
                && materialOverlay.getTag(R.integer.tagHasScrollListener) == null) {
            // the tag makes sure the scroll listener is registered only once
            materialOverlay.setTag(R.integer.tagHasScrollListener, "S");
            materialOverlay.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                // Last seen scroll offset, compared with the current one on each change.
                private int y = 0;

                @Override
                public void onScrollChanged() {
                    int curY = materialOverlay.getScrollY();

                    // hide the overlay only when arriving at the top from a negative offset
                    if (curY == 0 && curY - y > 0) {
                        revealMaterialOverlay(materialOverlay, materialFragment, false);

                        // Removing the listener and clearing the tag lets a later show register a
                        // fresh one.
                        materialOverlay.getViewTreeObserver().removeOnScrollChangedListener(this);
                        materialOverlay.setTag(R.integer.tagHasScrollListener, null);

                    } else
                        y = curY;
                }
            });
        }

    }
}
