/*
 * Wraps a view that is itself a CoordinatorLayout, with no children to look up and no inflate
 * method. The same object is returned by getRoot and exposed as the container field.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

public final class ContainerFrameBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout container;

  private ContainerFrameBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContainerFrameBinding bind(@NonNull View rootView) {
    // A null argument would pass the cast silently, so this check makes bind fail at once with the
    // message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    CoordinatorLayout container = (CoordinatorLayout) rootView;

    return new ContainerFrameBinding((CoordinatorLayout) rootView, container);
  }
}
