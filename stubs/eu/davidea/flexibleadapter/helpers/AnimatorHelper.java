// Stands in for the sectioned-list library's animator helper (eu.davidea.flexibleadapter):
// slide-in animators for a row's view.
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public class AnimatorHelper {

    /**
     * Slides the view in from the left, starting percent of the list's width away.
     */
    public static void slideInFromLeftAnimator(List<Animator> animators, View view, RecyclerView recyclerView, float percent) {
        animators.add(ObjectAnimator.ofFloat(view, "translationX", -recyclerView.getWidth() * percent, 0));
    }

    /**
     * Slides the view in from the right, starting percent of the list's width away.
     */
    public static void slideInFromRightAnimator(List<Animator> animators, View view, RecyclerView recyclerView, float percent) {
        animators.add(ObjectAnimator.ofFloat(view, "translationX", recyclerView.getWidth() * percent, 0));
    }
}
