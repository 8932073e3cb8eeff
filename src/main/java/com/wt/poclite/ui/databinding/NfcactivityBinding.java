/*
 * Holds typed references to the views of the nfcactivity layout: an error text, a progress bar, a
 * resend button, result and tag texts, a success area, an editable test field and a wait time
 * text. inflate produces the layout unattached, adds it to parent only when attachToParent is
 * true, and hands it to bind. bind can also be called directly on a view inflated elsewhere.
 * Lookups run in a fixed order and stop at the first missing id, which is named in the thrown
 * NullPointerException; otherwise every field is set and non-null.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class NfcactivityBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind requires the root view to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button resendButton;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final LinearLayout successResponseArea;

  @NonNull
  public final TextView tagContent;

  @NonNull
  public final EditText testContent;

  @NonNull
  public final TextView waittime;

  private NfcactivityBinding(@NonNull LinearLayout rootView, @NonNull TextView errorText,
      @NonNull ProgressBar progressBar, @NonNull Button resendButton,
      @NonNull TextView resultText, @NonNull LinearLayout successResponseArea,
      @NonNull TextView tagContent, @NonNull EditText testContent, @NonNull TextView waittime) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.progressBar = progressBar;
    this.resendButton = resendButton;
    this.resultText = resultText;
    this.successResponseArea = successResponseArea;
    this.tagContent = tagContent;
    this.testContent = testContent;
    this.waittime = waittime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcactivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns the layout detached and without parent layout params, so the caller must add
    // getRoot() to a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NfcactivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here even when attachToParent is true, so the result is the layout root; it
    // is added to parent on the next line instead.
    View root = inflater.inflate(R.layout.nfcactivity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NfcactivityBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, reported if it is missing
    int id;
    // Any null lookup breaks out with id naming the missing view; the return runs only when all
    // eight children are found.
    missingId: {
      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.resendButton;
      Button resendButton = ViewBindings.findChildViewById(rootView, id);
      if (resendButton == null) {
        break missingId;
      }

      id = R.id.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.successResponseArea;
      LinearLayout successResponseArea = ViewBindings.findChildViewById(rootView, id);
      if (successResponseArea == null) {
        break missingId;
      }

      id = R.id.tagContent;
      TextView tagContent = ViewBindings.findChildViewById(rootView, id);
      if (tagContent == null) {
        break missingId;
      }

      id = R.id.testContent;
      EditText testContent = ViewBindings.findChildViewById(rootView, id);
      if (testContent == null) {
        break missingId;
      }

      id = R.id.waittime;
      TextView waittime = ViewBindings.findChildViewById(rootView, id);
      if (waittime == null) {
        break missingId;
      }

      // The root is cast only after every child lookup succeeded, so a missing child is reported
      // before a wrong root type would raise ClassCastException.
      return new NfcactivityBinding((LinearLayout) rootView, errorText, progressBar, resendButton,
          resultText, successResponseArea, tagContent, testContent, waittime);
    }
    // Converts the missing id to its resource name so the exception message identifies the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
