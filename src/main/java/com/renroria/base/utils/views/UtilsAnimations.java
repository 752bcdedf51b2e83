/*
 * Builds and starts view animations: a looping bounce and a one-shot cancel-selection animation
 * loaded from XML resources, plus alpha fades built in code. fadeIn and fadeOut pair the
 * getFade*Animation builders with a listener that changes the view's visibility. A faded-in view
 * becomes visible as its fade starts, and a faded-out view is set GONE only once its fade has
 * finished.
 */
package com.renroria.base.utils.views;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.renroria.R;

public class UtilsAnimations {

    public static Animation getBounceAnimation(Context context) {
        Animation bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce_animation);
        // Setting the repeat count here overrides whatever the XML sets, so the bounce loops until
        // it is cancelled, for example by stopBounceAnimation.
        bounceAnimation.setRepeatCount(Animation.INFINITE);
        return bounceAnimation;
    }

    public static Animation getCancelSelectionAnimation(Context context) {
        Animation cancelSelectionAnimation = AnimationUtils.loadAnimation(context, R.anim.cancel_selection_animation);
        // A repeat count of 0 plays the animation exactly once, whatever the XML resource sets.
        cancelSelectionAnimation.setRepeatCount(0);
        return cancelSelectionAnimation;
    }

    public static void startBounceAnimation(Context context, View view) {
        view.startAnimation(getBounceAnimation(context));
    }

    public static void stopBounceAnimation(View view) {
        // Cancels whichever animation is attached to the view at that moment, such as the one set
        // by startBounceAnimation.
        view.getAnimation().cancel();
    }

    public static AlphaAnimation getFadeInAnimation(AnimationListener listener, int durationMills) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setAnimationListener(listener);
        // fillBefore holds alpha 0 before the start, and fillAfter holds alpha 1 after the end, so
        // the view does not snap back to its old alpha.
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(durationMills);
        return animation;
    }

    public static void fadeIn(View view, int durationMills) {
        AlphaAnimation animation = getFadeInAnimation(new AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is set when the fade starts, so a GONE or INVISIBLE view shows up
                // while its alpha rises from 0.
                view.setVisibility(View.VISIBLE);
            }

        }, durationMills);
        view.startAnimation(animation);
    }

    public static AlphaAnimation getFadeOutAnimation(AnimationListener listener, int durationMills) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(durationMills);
        animation.setAnimationListener(listener);
        // fillAfter keeps the view at alpha 0 after the end, so it does not flash back to full
        // opacity before the listener hides it.
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        return animation;
    }

    public static void fadeOut(View view, int durationMills) {
        AlphaAnimation animation = getFadeOutAnimation(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting GONE only at the end lets the fade play fully, then frees the view's
                // layout space.
                view.setVisibility(View.GONE);
            }

        }, durationMills);
        view.startAnimation(animation);
    }

}
