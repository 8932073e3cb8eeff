/*
 * Binds the one-to-one call screen. inflate builds the tree from its layout, and bind finds seven
 * child views in a fixed order: the answer and end buttons, the fragment container, the progress
 * bar, the slide control, the toolbar title and the top toolbar. The toolbar title view is wrapped
 * in a nested ApplentiToolbarTitleBinding, so its text is reached through toolbarTitle.titleLabel.
 * Binding either succeeds with every view or throws naming the first id not found.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

import ng.max.slideview.SlideView;

public final class ActivityOneToOneCallBinding implements ViewBinding {
  /**
   * Kept as a plain View because bind never casts the root, so this layout's root may be any view
   * type.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button btnAnswerCall;

  @NonNull
  public final Button btnEndCall;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SlideView slideEndCall;

  @NonNull
  public final ApplentiToolbarTitleBinding toolbarTitle;

  @NonNull
  public final Toolbar topRow;

  private ActivityOneToOneCallBinding(@NonNull View rootView, @NonNull Button btnAnswerCall,
      @NonNull Button btnEndCall, @NonNull FrameLayout fragmentContainer,
      @NonNull ProgressBar progressBar, @NonNull SlideView slideEndCall,
      @NonNull ApplentiToolbarTitleBinding toolbarTitle, @NonNull Toolbar topRow) {
    this.rootView = rootView;
    this.btnAnswerCall = btnAnswerCall;
    this.btnEndCall = btnEndCall;
    this.fragmentContainer = fragmentContainer;
    this.progressBar = progressBar;
    this.slideEndCall = slideEndCall;
    this.toolbarTitle = toolbarTitle;
    this.topRow = topRow;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOneToOneCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOneToOneCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; addView attaches afterwards, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_one_to_one_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOneToOneCallBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing
    int id;
    // Each lookup sets id before searching, so a break leaves id at the view that failed. For
    // example, with every view present except slideEndCall, the search stops there, toolbarTitle
    // and topRow are never looked up, and the message names slideEndCall.
    missingId: {
      id = R.id.btnAnswerCall;
      Button btnAnswerCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAnswerCall == null) {
        break missingId;
      }

      id = R.id.btnEndCall;
      Button btnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCall == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.slideEndCall;
      SlideView slideEndCall = ViewBindings.findChildViewById(rootView, id);
      if (slideEndCall == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      View toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }
      // The wrapping happens right after this lookup succeeds and before topRow is checked. If
      // topRow is then missing, this nested binding is dropped and the exception is thrown.
      ApplentiToolbarTitleBinding binding_toolbarTitle = ApplentiToolbarTitleBinding.bind(toolbarTitle);

      id = R.id.topRow;
      Toolbar topRow = ViewBindings.findChildViewById(rootView, id);
      if (topRow == null) {
        break missingId;
      }

      return new ActivityOneToOneCallBinding(rootView, btnAnswerCall, btnEndCall, fragmentContainer,
          progressBar, slideEndCall, binding_toolbarTitle, topRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
