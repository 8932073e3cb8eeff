/*
 * Wraps a progress layout whose root LinearLayout holds one required progress bar; bind finds that
 * bar by id, fails with a NullPointerException naming the id when it is absent, and returns the
 * holder.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class FullscreenProgressBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull public final ProgressBar markerProgress;
    /**
     * Refers to the root view itself, not to a separate child.
     */
    @NonNull public final LinearLayout progressItems;

    private FullscreenProgressBinding(@NonNull LinearLayout rootView,
                                      @NonNull ProgressBar markerProgress,
                                      @NonNull LinearLayout progressItems) {
        this.rootView = rootView;
        this.markerProgress = markerProgress;
        this.progressItems = progressItems;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FullscreenProgressBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.marker_progress;
        ProgressBar markerProgress = ViewBindings.findChildViewById(rootView, id);
        if (markerProgress == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // The root is passed twice, as rootView and as progressItems, so both fields name the same
        // LinearLayout and the cast throws if the root is another type.
        return new FullscreenProgressBinding((LinearLayout) rootView, markerProgress,
                (LinearLayout) rootView);
    }
}
