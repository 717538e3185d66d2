/*
 * Crossfades two states of a multi-state overlay by animating the alpha of an incoming StateView
 * from 0 to 1 and an outgoing one from 1 to 0 together in one AnimatorSet. The constructor builds
 * the set, and start() unblocks the incoming view and runs the set. The set's end callback and an
 * explicit cancel() both lead into terminate(), which hides the outgoing view by adding the
 * overlay as its visibility blocker. A lock object supplied by the caller guards start and
 * terminate, and a completion handler receives the incoming view only when the animation finishes
 * by itself.
 */
package com.evlaria.vector.free01.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Crossfaded animation between two overlayviews.
 */
public class SlideshowAnimator implements Animator.AnimatorListener {

    /**
     * Either view may be null but not both, and every use below checks for null.
     */
    private final StateView                            _fadeOutView;
    private final StateView                            _fadeInView;
    private final MultiStateOverlayView                _msoView;
    @Inject
    AnimatorSetFactory                                   _animatorSetFactory;

    private final AnimatorSet                          _animatorSet;

    /**
     * Set only on the cancel path; once true, terminate does nothing, which also silences the
     * onAnimationEnd that end() raises.
     */
    private boolean                                    _isCanceled            = false;

    /**
     * Set by either terminate path, after which start() does nothing.
     */
    private boolean                                    _isTerminated          = false;

    private Signal.Handler<StateView>                  _handler               = null;

    /**
     * True only on API level 15, and used to put both views on software layers for the run.
     */
    private final boolean                              _needsSoftwareRendering;

    private final Object                               _synchronizer;

    public SlideshowAnimator(final MultiStateOverlayView msoView, final StateView fadeInView, final StateView fadeOutView, final int animationDuration,
            final SignalFactory signalFactory, final Object controlSynchronizer) {

        // Injection has to come first because _animatorSetFactory is read a few lines below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (fadeInView == null && fadeOutView == null) {
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = controlSynchronizer;

        _animatorSet = _animatorSetFactory.createAnimatorSet();

        final Collection<Animator> animatables = new ArrayList<Animator>();
        if (fadeInView != null) {
            final ObjectAnimator animation = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            animation.setDuration(animationDuration);
            animatables.add(animation);
        }
        if (fadeOutView != null) {
            final ObjectAnimator animation = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            animation.setDuration(animationDuration);
            animatables.add(animation);
        }
        // Registering this as the listener routes the set's end into terminate(true).
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animatables);
        // Software layers are only forced on API level 15
        _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public void setAnimationsCompleteHandler(final Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    public void start() {
        synchronized (_synchronizer) {
            if (!_isTerminated) {
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                    // The overlay is lifted as a blocker so the incoming view can appear while its
                    // alpha rises; the outgoing view is hidden only later, in terminate.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                if (_fadeOutView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }
                _animatorSet.start();
            }
        }
    }

    public void cancel() {
        terminate(false);
    }

    public boolean isCanceled() {
        return _isCanceled;
    }

    @Override
    public void onAnimationStart(final Animator animation) {
        // nothing
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        terminate(true);
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        // nothing
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {
        // nothing
    }

    /**
     * Both paths mark the animator terminated and hide the outgoing view; only the cancel path
     * ends a running set and restores hardware layers, and only the natural end calls the handler.
     * end() notifies listeners, so it comes back here on the same thread through the reentrant
     * monitor; that nested call finds _isCanceled already true and returns.
     */
    private void terminate(final boolean fromAnimationEnd) {
        synchronized (_synchronizer) {
            if (!_isCanceled) {
                _isTerminated = true;
                if (!fromAnimationEnd) {
                    _isCanceled = true;
                    if (_animatorSet.isRunning()) {
                        _animatorSet.end();
                    }
                    if (_fadeInView != null && _needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                    if (_fadeOutView != null && _needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }
                if (_fadeOutView != null) {
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }
                // The handler receives null when only a fade-out view was given.
                if (fromAnimationEnd && _handler != null) {
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }
}
