/*
 * Displays the image whose URI arrives in the launching intent, and offers it for sharing once it
 * has been saved. onCreate starts a Glide load while a progress bar spins, and requestListener
 * handles the result. On success, a bitmap image is inserted into MediaStore and a send intent for
 * it is handed to the toolbar's ShareActionProvider. On failure, a broken-image icon appears and
 * the share item is hidden. The listener reaches shareItem and myShareActionProvider only through
 * null-safe calls, because they stay null until onCreateOptionsMenu has run.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.wt.poclite.service.PTTPrefs

import roboguice.util.Ln

class DownloadImageActivity : AppCompatActivity() {

  private lateinit var url: String
  private lateinit var imageView: ImageView
  private var myShareActionProvider: ShareActionProvider? = null
  private var shareItem: MenuItem? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before super.onCreate and setContentView so that the inflated layout
    // and toolbar use it.
    PTTPrefs.setMyTheme(this)
    super.onCreate(savedInstanceState)
    this.setContentView(R.layout.download_image_activity)

    val toolbar: Toolbar? = this.findViewById(R.id.toolbar)
    toolbar?.let { tb ->
      this.setSupportActionBar(tb)
    }
    val supporActionBar = this.supportActionBar
    supporActionBar?.setDisplayHomeAsUpEnabled(true)
    supporActionBar?.title = ""

    // A missing extra falls back to an empty string, so the lateinit url is always initialised
    // before it is logged and parsed.
    this.url = this.intent.getStringExtra(URL) ?: ""
    this.imageView = this.findViewById(R.id.image)
    val pb = this.findViewById<ProgressBar>(R.id.progressBar)
    pb.visibility = View.VISIBLE
    Ln.d("loading $url")
    Glide.with(this)
      .load(Uri.parse(this.url))
      .placeholder(ColorDrawable(Color.TRANSPARENT))
      .listener(requestListener)
      .into(this.imageView)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    this.menuInflater.inflate(R.menu.menu_download_image, menu)
    val item = menu.findItem(R.id.menu_item_share).also { this.shareItem = it }
    // If the menu item's action provider is not a ShareActionProvider, the share item is hidden
    // and no share intent can be attached.
    this.myShareActionProvider = MenuItemCompat.getActionProvider(item) as? ShareActionProvider
    if (this.myShareActionProvider == null) {
      item.isVisible = false
    }
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      this.finish()
      return true
    }
    return super.onOptionsItemSelected(item)

  }

  /**
   * The listener returns true on failure, so Glide does not apply its own error handling to the
   * target. It returns false on success, so Glide still puts the drawable into imageView.
   */
  private val requestListener: RequestListener<Drawable> = object : RequestListener<Drawable> {
    override fun onLoadFailed(
      e: GlideException?, model: Any?, target: Target<Drawable>,
      isFirstResource: Boolean

    ): Boolean {
      Ln.e(e,"onLoadFailed")
      val pb = findViewById<ProgressBar>(R.id.progressBar)
      pb.visibility = View.GONE
      imageView.setImageResource(R.drawable.ic_baseline_broken_image_24)
      shareItem?.isVisible = false
      return true
    }

    override fun onResourceReady(
      resource: Drawable, model: Any,
      target: Target<Drawable>,
      dataSource: DataSource,
      isFirstResource: Boolean
    ): Boolean {
      val pb = findViewById<ProgressBar>(R.id.progressBar)
      pb.visibility = View.GONE
      Ln.d("Image loaded")
      // Drawables that are not BitmapDrawable are still displayed, but they skip saving and
      // sharing, and the share item keeps whatever visibility it already had.
      val bd = resource as? BitmapDrawable ?: return false
      // insertImage returns a content URI string, or null if the insert fails; a null result
      // leaves sharing unconfigured.
      val saved = MediaStore.Images.Media.insertImage(contentResolver, bd.bitmap, "download", null)
      saved ?: return false
      myShareActionProvider?.let { sap ->
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
          type = "image/jpeg"
          // The saved MediaStore URI string is parsed back into a Uri and attached as the stream
          // for receiving apps.
          putExtra(Intent.EXTRA_STREAM, Uri.parse(saved))
        }
        sap.setShareIntent(sendIntent)
      }
      shareItem?.isVisible = true
      return false
    }
  }


  companion object {
    private const val URL = "url"
    /**
     * Builds the launch intent, storing the image URL under the same key that onCreate reads back.
     */
    fun newInstance(context: Context, url: String): Intent {
      return Intent(context, DownloadImageActivity::class.java).apply {
        putExtra(URL, url)
      }
    }
  }
}
