/*
 * Binds the send_callalert layout: a LinearLayout root with a bottom status label, play and record
 * buttons, a progress bar, a send layout and a Material TextInputLayout. inflate inflates the
 * layout detached, adds it to parent only when attachToParent is set, then calls bind. bind checks
 * the six ids in order, stops at the first missing one and throws a NullPointerException with its
 * resource name; otherwise it returns a binding with every field non-null.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.wt.poclite.ui.R;

public final class SendCallalertBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root view to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lblBottomStatus;

  @NonNull
  public final Button playButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button recordButton;

  @NonNull
  public final LinearLayout sendLayout;

  /**
   * The TextInputLayout wrapper, not the text box inside it; the editable field is reached through
   * getEditText on this view.
   */
  @NonNull
  public final TextInputLayout textField;

  private SendCallalertBinding(@NonNull LinearLayout rootView, @NonNull TextView lblBottomStatus,
      @NonNull Button playButton, @NonNull ProgressBar progressBar, @NonNull Button recordButton,
      @NonNull LinearLayout sendLayout, @NonNull TextInputLayout textField) {
    this.rootView = rootView;
    this.lblBottomStatus = lblBottomStatus;
    this.playButton = playButton;
    this.progressBar = progressBar;
    this.recordButton = recordButton;
    this.sendLayout = sendLayout;
    this.textField = textField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendCallalertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the view by hand, so bind always receives the layout
    // root rather than the parent.
    View root = inflater.inflate(R.layout.send_callalert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendCallalertBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, reported if it is missing
    int id;
    // A failed lookup leaves id naming the missing view and jumps past the return to the throw.
    missingId: {
      id = R.id.lblBottomStatus;
      TextView lblBottomStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblBottomStatus == null) {
        break missingId;
      }

      id = R.id.playButton;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recordButton;
      Button recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.sendLayout;
      LinearLayout sendLayout = ViewBindings.findChildViewById(rootView, id);
      if (sendLayout == null) {
        break missingId;
      }

      id = R.id.textField;
      // If the view with this id is not a TextInputLayout, assigning it here throws
      // ClassCastException rather than the missing-view exception.
      TextInputLayout textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed.
      return new SendCallalertBinding((LinearLayout) rootView, lblBottomStatus, playButton,
          progressBar, recordButton, sendLayout, textField);
    }
    // The resource name makes the thrown message identify the absent view instead of showing a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
