/*
 * Makes the fragment's quick-control panel invisible once its slide-back animation ends; invisible
 * rather than gone, so its layout height stays available for the next show.
 */
package com.valvino.bluetoothremote.ui.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideQControlsListener extends AnimatorListenerAdapter {
    final ControlFragment controlFragment;

    HideQControlsListener(ControlFragment controlFragment) {
        this.controlFragment = controlFragment;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        controlFragment.qControls.setVisibility(View.INVISIBLE);
    }
}
