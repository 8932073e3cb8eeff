// Stands in for com.flipkart.chatheads.ChatHead of Flipkart's chat heads library (not served):
// the round head a ChatHeadManager shows on the screen for one key.
package com.flipkart.chatheads

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView

@SuppressLint("ViewConstructor")
class ChatHead<T>(context: Context, val key: T, val isSticky: Boolean) : ImageView(context)
