/*
 * Bitmap utilities. Most methods turn null or empty input into null, false or 0 instead of
 * throwing, and write failures are caught and logged under TAG. Rotation follows the EXIF angle
 * from getBitmapDegree. QR work uses ZXing's writer and reader. Sampled decoding reads the bounds
 * first and then decodes at a power-of-two reduction.
 */
package welderex.hub

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.io.File
import java.io.FileOutputStream

/** Screenshots, rotation, QR codes, stitching, saving and sampled decoding. */
object BitmapHelper {
    private const val TAG = "BitmapHelper"

    fun getViewScreenShot(view: View?): Bitmap? {
        // A view that has not been laid out has zero size, which createBitmap would reject, so
        // null is returned instead.
        if (view == null || view.width <= 0 || view.height <= 0) {
            return null
        }
        // view.draw paints the view and its children from its own origin, whatever its place on
        // screen.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /**
     * A missing or undecodable file makes decodeFile return null, and that null passes straight
     * through.
     */
    fun rotateBitmapByDegree(path: String?, degree: Int): Bitmap? = rotateBitmapByDegree(path?.let { BitmapFactory.decodeFile(it) }, degree)

    fun rotateBitmapByDegree(bitmap: Bitmap?, degree: Int): Bitmap? {
        // Multiples of 360, including 0 and -360, return the same instance, not a copy, so
        // recycling the result also recycles the input.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap
        }
        val matrix = Matrix().apply { postRotate(degree.toFloat()) }
        // For 90 or 270 the width and height swap. filter=true smooths the rotated pixels, and the
        // input is left for the caller to recycle.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** The image upright: as it is when its EXIF says so, else a rotated copy in the cache folder. */
    fun getRotatedUri(activity: Activity, path: String?): Uri? {
        path ?: return null
        val degree = getBitmapDegree(path)
        // Without an EXIF rotation the original file is used untouched.
        if (degree == 0) {
            return Uri.fromFile(File(path))
        }
        // The same source name always maps to the same cache file, so a later call overwrites it;
        // the content is PNG whatever the name's extension.
        val rotated = File(activity.cacheDir, "rotated_${File(path).name}")
        // Null when the file does not decode or the PNG cannot be written.
        return if (saveShareBitmap(rotateBitmapByDegree(path, degree), rotated.path)) Uri.fromFile(rotated) else null
    }

    /** A black-on-white QR code of text; imgBuilderSize is its quiet zone in modules. */
    fun createQrCodeBitmap(text: String?, width: Int, height: Int, imgBuilderSize: Int): Bitmap? {
        if (text.isNullOrEmpty() || width <= 0 || height <= 0) {
            return null
        }
        // MARGIN sets the quiet zone in modules, and CHARACTER_SET lets non-ASCII text encode as
        // UTF-8.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to imgBuilderSize)
        // encode throws WriterException when the text is too long to fit in a QR code.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        // The pixels are filled row by row: index i is column i % width and row i / width. With
        // width 200, index 450 is (50, 2).
        val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Null parts are skipped and the rest are stacked from top to bottom; if all three are null
     * the result is null.
     */
    fun stitchingBitmap(context: Context, topBitmap: Bitmap?, middleBitmap: Bitmap?, bottomBitmap: Bitmap?): Bitmap? =
        stitchingAnyBitmap(*listOfNotNull(topBitmap, middleBitmap, bottomBitmap).toTypedArray())

    /** The bitmaps one under another on white, as wide as the widest. */
    fun stitchingAnyBitmap(vararg bitmaps: Bitmap): Bitmap? {
        if (bitmaps.isEmpty()) {
            return null
        }
        // Example: bitmaps of 300x100 and 200x50 give a 300x150 canvas.
        val result = Bitmap.createBitmap(bitmaps.maxOf { it.width }, bitmaps.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        // The white fill comes first, so the space beside narrower bitmaps is white, not
        // transparent.
        val canvas = Canvas(result).apply { drawColor(Color.WHITE) }
        var top = 0f
        for (bitmap in bitmaps) {
            canvas.drawBitmap(bitmap, 0f, top, null)
            top += bitmap.height
        }
        return result
    }

    /** Saves a PNG at imagePath; false when there is nothing to save or writing fails. */
    fun saveShareBitmap(targetBitmap: Bitmap?, imagePath: String): Boolean {
        targetBitmap ?: return false
        return try {
            // Missing parent folders are created. The result of mkdirs is not checked; a failure
            // surfaces as an exception from the stream.
            File(imagePath).parentFile?.mkdirs()
            // The method returns compress's own result. Quality 100 has no effect for PNG, which
            // is lossless.
            FileOutputStream(imagePath).use { targetBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            false
        }
    }

    /** Adds a JPEG to the gallery's Pictures folder; its Uri, or null. */
    fun saveImageToGallery(bitmap: Bitmap?): Uri? {
        bitmap ?: return null
        val resolver = AppBaseApplication.getContext().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "welderex_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        return try {
            // If insert returns null, the method ends with null before anything is written.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            uri
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            null
        }
    }

    /** Finds the QR code in the image at filePath and crops to it with its quiet zone; null when none. */
    fun smartGenerateQrCode(filePath: String?): Bitmap? {
        // The image is decoded at full size, with no sampling.
        val bitmap = filePath?.let { BitmapFactory.decodeFile(it) } ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        // getPixels fills ARGB ints row by row, and RGBLuminanceSource turns them into luminance.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val points = try {
            // TRY_HARDER spends more time searching. A NotFoundException, or any other failure,
            // gives null.
            QRCodeReader().decode(source, mapOf(DecodeHintType.TRY_HARDER to true)).resultPoints
        } catch (e: Exception) {
            WelderexLogApi.nLog("$TAG->smartGenerateQrCode() no QR code in $filePath")
            return null
        }
        // The points are the finder pattern centres; half their spread covers the outer modules and the quiet zone.
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // Example: points at (100,100), (300,100) and (100,300) give a spread of 200 and a pad of
        // 100, so the crop runs from 0 to 400 on both axes before clamping.
        val pad = maxOf(maxX - minX, maxY - minY) / 2
        // Each edge is clamped to the bitmap, so a code near the border loses part of its padding
        // instead of failing.
        val left = (minX - pad).toInt().coerceAtLeast(0)
        val top = (minY - pad).toInt().coerceAtLeast(0)
        val right = (maxX + pad).toInt().coerceAtMost(bitmap.width)
        val bottom = (maxY + pad).toInt().coerceAtMost(bitmap.height)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    fun recycleBitmap(bitmap: Bitmap?) {
        // The isRecycled check makes a second call a no-op. A recycled bitmap must not be drawn
        // afterwards.
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    /** The rotation that the image's EXIF asks for, 0 when it has none or can't be read. */
    fun getBitmapDegree(path: String?): Int {
        path ?: return 0
        return try {
            // rotationDegrees turns the EXIF orientation tag into 0, 90, 180 or 270.
            ExifInterface(path).rotationDegrees
        } catch (e: Exception) {
            // Unreadable files or bad EXIF count as upright.
            0
        }
    }

    /**
     * Uses the same sampling as decodeBitmapFromBuffer, applied to a resource.
     */
    fun decodeBitmapFromResource(resources: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap? =
        decodeSampled(reqWidth, reqHeight) { BitmapFactory.decodeResource(resources, resId, it) }

    fun decodeBitmapFromBuffer(b: ByteArray?, reqWidth: Int, reqHeight: Int): Bitmap? {
        b ?: return null
        return decodeSampled(reqWidth, reqHeight) { BitmapFactory.decodeByteArray(b, 0, b.size, it) }
    }

    /** Decodes at the largest power-of-two reduction that still covers the requested size. */
    private fun decodeSampled(reqWidth: Int, reqHeight: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        // The first pass reads only the size into outWidth and outHeight; its return value is
        // dropped.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(options)
        var sampleSize = 1
        // The sample size doubles while the next halving still meets both requested sides. For
        // 4000x3000 asked as 1000x700 it goes 1, 2, 4 and stops, because 4000/8 is 500, so the
        // result is about 1000x750.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        // The second pass decodes the pixels with the chosen inSampleSize.
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return decode(options)
    }
}
