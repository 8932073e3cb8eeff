/*
 * Binds the receive_callalert layout: a LinearLayout root holding a message text, a play button
 * and an inner start layout. inflate inflates the layout detached, adds it to parent only when
 * asked and delegates to bind. bind looks up the three ids in order and throws a
 * NullPointerException naming the first missing one, so any returned binding has all fields set.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class ReceiveCallalertBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind requires the root to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Button playButton;

  @NonNull
  public final LinearLayout startLayout;

  private ReceiveCallalertBinding(@NonNull LinearLayout rootView, @NonNull TextView messageText,
      @NonNull Button playButton, @NonNull LinearLayout startLayout) {
    this.rootView = rootView;
    this.messageText = messageText;
    this.playButton = playButton;
    this.startLayout = startLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReceiveCallalertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false even when attachToParent is true, so bind receives the layout root; parent
    // gets it on the next line.
    View root = inflater.inflate(R.layout.receive_callalert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReceiveCallalertBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, reported if it is missing
    int id;
    // Each null lookup breaks out with id still naming that view; the return runs only when all
    // three are found.
    missingId: {
      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.playButton;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.startLayout;
      LinearLayout startLayout = ViewBindings.findChildViewById(rootView, id);
      if (startLayout == null) {
        break missingId;
      }

      // The root cast follows the lookups, so a missing child is reported before a wrong root type
      // would throw ClassCastException.
      return new ReceiveCallalertBinding((LinearLayout) rootView, messageText, playButton,
          startLayout);
    }
    // The numeric id becomes a resource name so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
