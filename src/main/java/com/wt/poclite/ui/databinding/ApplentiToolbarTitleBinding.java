/*
 * Wraps a layout made of a single TextView in a binding whose root and titleLabel are the same
 * view. It has only bind, and is reached as a nested binding, for instance from
 * ActivityOneToOneCallBinding.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ApplentiToolbarTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView titleLabel;

  private ApplentiToolbarTitleBinding(@NonNull TextView rootView, @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ApplentiToolbarTitleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no child lookup because the root itself is the label, so a root that is not a
    // TextView throws ClassCastException.
    TextView titleLabel = (TextView) rootView;

    return new ApplentiToolbarTitleBinding((TextView) rootView, titleLabel);
  }
}
