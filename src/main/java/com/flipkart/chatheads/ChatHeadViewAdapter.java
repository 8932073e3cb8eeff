/*
 * Declares how a client supplies, per key, a chat head's drawable, and attaches, detaches or
 * removes that chat head's view within a parent.
 */
package com.flipkart.chatheads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public interface ChatHeadViewAdapter<T> {
  void detachView(T key, ChatHead<T> chatHead, ViewGroup parent);
  
  Drawable getChatHeadDrawable(T key);
  
  View attachView(T key, ChatHead<T> chatHead, ViewGroup parent);
  
  void removeView(T key, ChatHead<T> chatHead, ViewGroup parent);
}
