package com.flipkart.chatheads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public interface ChatHeadViewAdapter {
  void detachView(Object key, ChatHead chatHead, ViewGroup parent);
  
  Drawable getChatHeadDrawable(Object key);
  
  /**
   * attachView returns the View it placed; detach and remove take the same key, head and parent.
   */
  View attachView(Object key, ChatHead chatHead, ViewGroup parent);
  
  void removeView(Object key, ChatHead chatHead, ViewGroup parent);
}
