/*
 * Binds the camera screen layout to typed fields. inflate builds the view tree from the layout
 * resource and passes it to bind, which finds the capture button, the centre guideline and the
 * preview view by id. The first view not found stops binding with an exception naming that id, so
 * a returned binding always holds all three views.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button imageCaptureButton;

  @NonNull
  public final Guideline verticalCenterline;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private, so instances come only from bind, after every view has been checked to be non-null.
   */
  private ActivityCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button imageCaptureButton, @NonNull Guideline verticalCenterline,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.imageCaptureButton = imageCaptureButton;
    this.verticalCenterline = verticalCenterline;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when not attaching, so the inflater can build layout params for
    // the root from it. Attaching is done separately by addView, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing
    int id;
    // Views are looked up in a fixed order, and the first miss breaks out of this block. For
    // example, if the button is found but the guideline is not, the message names
    // vertical_centerline.
    missingId: {
      id = R.id.image_capture_button;
      Button imageCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (imageCaptureButton == null) {
        break missingId;
      }

      id = R.id.vertical_centerline;
      Guideline verticalCenterline = ViewBindings.findChildViewById(rootView, id);
      if (verticalCenterline == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type throws ClassCastException here.
      return new ActivityCameraBinding((ConstraintLayout) rootView, imageCaptureButton,
          verticalCenterline, viewFinder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
