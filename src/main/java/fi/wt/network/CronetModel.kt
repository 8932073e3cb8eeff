/*
 * Offers an onCreate hook that takes a Context and does nothing.
 */
package fi.wt.network

import android.content.Context

object CronetModel {
  fun onCreate(ctx: Context) {
  }
}
