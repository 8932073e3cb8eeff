package com.wt.poclite.ui.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the SMS screen: the message's text and its time. The layout binds no variable.
 */
public abstract class ShowSmsActivityBinding extends ViewDataBinding {
  @NonNull
  public final TextView payload;

  @NonNull
  public final TextView timestamp;

  protected ShowSmsActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView payload, TextView timestamp) {
    super(_bindingComponent, _root, _localFieldCount);
    this.payload = payload;
    this.timestamp = timestamp;
  }
}
