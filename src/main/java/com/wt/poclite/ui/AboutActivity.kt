package com.wt.poclite.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val copyrightText = findViewById<TextView>(R.id.textView)
        copyrightText.text = FlavorConfigBase.COPYRIGHT
    }
}
