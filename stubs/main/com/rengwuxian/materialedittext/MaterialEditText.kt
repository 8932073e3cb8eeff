// Stands in for com.rengwuxian.materialedittext.MaterialEditText (library 2.1.4 is served, but it
// extends the old support library's AppCompatEditText, which can't stand beside AndroidX here,
// there being no Jetifier): the view of ChangePasswordFragmentBinding's layout, an AndroidX
// AppCompatEditText showing its hint.
package com.rengwuxian.materialedittext

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class MaterialEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
