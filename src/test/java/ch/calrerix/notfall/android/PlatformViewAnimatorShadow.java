package ch.calrerix.notfall.android;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's ShadowViewAnimator, which keeps its own displayed index while
 * ViewSwitcher.getNextView() reads the platform's: a TextSwitcher then writes its texts into the
 * view it hides. Without methods of its own, the platform code runs.
 */
@Implements(ViewAnimator.class)
public class PlatformViewAnimatorShadow extends ShadowViewGroup {
}
