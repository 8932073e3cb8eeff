/*
 * Shrinks and rotates a camera image into a JPEG file. The EXIF orientation is read first and
 * turned into a rotation matrix. The bounds-only decode gives the original size, which picks a
 * power-of-two sample factor. The image is then decoded at reduced size, rotated if needed, and
 * compressed to the output file. Every failure is logged and returns false rather than throwing.
 */
package fi.wt.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import roboguice.util.Ln

object ScalingUtilities {
    fun scaleAndRotateFile(path: String, outfile: File, sizeValue: ImageScaleValue): Boolean {
        var fnOriginal = path

        val matrix: Matrix? = try {
            val exif = ExifInterface(fnOriginal)
            val orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // Flipped orientations keep only their rotation part, for example TRANSPOSE gives 90
            // degrees, and no mirroring is applied; an unknown or missing tag gives 0, so no
            // matrix is built.
            val angle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> 0
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
                ExifInterface.ORIENTATION_TRANSVERSE -> 270
                ExifInterface.ORIENTATION_TRANSPOSE -> 90
                else -> 0
            }
            Ln.d("UPDEBUG exif rotation $orientation angle $angle")
            if (angle != 0) {
                Matrix().apply { postRotate(angle.toFloat()) }
            } else null
        } catch (e: IOException) {
            Ln.e(e,"Could not read %s", fnOriginal)
            // An unreadable file stops here, before any decode is tried.
            return false
        }

        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(fnOriginal, options)
        val origWidth = options.outWidth
        val origHeight = options.outHeight
        // The factor is handed to inSampleSize, which divides each dimension. A 4000x3000 MEDIUM
        // image has height 3000 > 2160, so it gets factor 4 and decodes at about 1000x750. A
        // 1920x1080 image gets factor 2 and decodes at 960x540.
        val scaleFactor = when (sizeValue) {
                    ImageScaleValue.MEDIUM -> if (origHeight > 2160) 4 else 2 // Target: 1080p -> 540p, 4K -> 1080p
                    ImageScaleValue.LOW -> 8 // Target 270p
                    else -> 2 // Target: 1080p -> 540p
                }

        Ln.i("UPDEBUG image width: %d height: %d scaling down by factor %d", origWidth, origHeight, scaleFactor)

        // The first decode only filled outWidth and outHeight; switching this off makes the next
        // decode return real pixels.
        options.inJustDecodeBounds = false
        // decode with inSampleSize
        options.inSampleSize = scaleFactor

        options.inPurgeable = true
        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory against ARGB_8888
        // and is enough for a JPEG.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inDither = true
        var outbmp = BitmapFactory.decodeFile(fnOriginal, options)
        if (matrix != null && outbmp != null) {
            // The rotated copy is made from the already shrunk bitmap, so the rotation works on
            // the smaller pixel count.
            outbmp = Bitmap.createBitmap(outbmp, 0, 0, outbmp.width, outbmp.height, matrix, true)
        }

        if (outbmp == null) {
            Ln.e("Could not create bitmap")
            return false
        }

        // The stream is opened outside the compress block so that finally only runs once fos is
        // assigned; false means the file is overwritten, not appended to.
        val fos: FileOutputStream
        try {
            fos = FileOutputStream(outfile, false)
        } catch (e: NullPointerException) {
            Ln.e(e,"Could not write to file $outfile")
            return false
        } catch (e: FileNotFoundException) {
            Ln.e(e,"Could not write to file $outfile")
            return false
        }
        // 75% compression quality
        try {
            if (!outbmp.compress(Bitmap.CompressFormat.JPEG, 75, fos)) {
                Ln.e("Could not write to file $outfile")
                return false
            }
        } catch (e: NullPointerException) {
            Ln.e(e,"Could not write to file $outfile")
            return false
        } catch (e: FileNotFoundException) {
            Ln.e(e,"Could not write to file $outfile")
            return false
        } finally {
            try {
                fos.close()
            } catch (e: IOException) {
                // doesn't matter
            }
        }
        return true
    }

    enum class ImageScaleValue {
        LOW, // Target 270p
        MEDIUM, // Target: 1080p -> 540p, 4K -> 1080p
        HIGH, // Target: 1080p -> 540p
        MAX,
    }
}
