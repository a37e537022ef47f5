/*
 * Enables change animations on a ViewGroup through LayoutTransition and removes them afterwards.
 * When disable is called while a transition is running, a shared listener is attached so that the
 * removal happens when the transition ends.
 */
package com.zenlabex.android.ui.transition;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LayoutTransitionAnimator extends LayoutAnimator {
    /**
     * When a transition ends, disable runs again on the container. If the transition is still
     * running, the listener is already attached and is not added a second time.
     */
    private static final LayoutTransition.TransitionListener endListener = new LayoutTransition.TransitionListener() {

        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                int transitionType) {
            // No action
        }

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                int transitionType) {
            create().disable(container);
        }
    };

    @Override
    public void enable(ViewGroup group) {
        LayoutTransition transition = group.getLayoutTransition();
        if (transition == null) {
            transition = new LayoutTransition();
            group.setLayoutTransition(transition);
        } else if (transition.getTransitionListeners() != null) {
            transition.getTransitionListeners().remove(endListener);
        }
        // On Jelly Bean and later, CHANGING animations must be switched on explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
        }
    }

    @Override
    public void disable(ViewGroup group) {
        LayoutTransition transition = group.getLayoutTransition();
        if (transition != null) {
            if (!transition.isRunning()) {
                group.setLayoutTransition(null);
            } else {
                if (transition.getTransitionListeners() == null || !transition.getTransitionListeners().contains(endListener)) {
                    transition.addTransitionListener(endListener);
                }
            }
        }
    }

    @Override
    public long getDuration(ViewGroup group) {
        LayoutTransition transition = group.getLayoutTransition();
        if (transition != null) {
            return transition.getDuration(LayoutTransition.CHANGING);
        }
        // Reports 0 when the group has no transition, for example after disable has removed it.
        return 0;
    }
}
