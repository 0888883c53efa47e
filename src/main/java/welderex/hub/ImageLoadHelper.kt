/*
 * Each public loader differs only in the model it hands to the private load: a resource id, a
 * Bitmap, a url string, or a File made from a path. load turns the flags into Glide RequestOptions
 * and starts a request bound to the view. getFileImageSize and setTint work without Glide, while
 * pause and resume act on Glide's requests for a context.
 */
package welderex.hub

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File

/**
 * Loads images into ImageViews with Glide. defaultResId (when not 0) is the placeholder and the
 * error image; asCircle crops to a circle, radius rounds the corners, isFit fits the view.
 */
object ImageLoadHelper {

    /**
     * Resource images never get rounded corners or a size override, because radius is 0 and width
     * and height keep their defaults.
     */
    fun loadResImage(imageView: ImageView?, id: Int, isGif: Boolean, asCircle: Boolean, defaultResId: Int, isFit: Boolean) =
        load(imageView, id, defaultResId, isGif, asCircle, 0, isFit)

    fun loadBitmapImage(
        imageView: ImageView?, b: Bitmap?, defaultResId: Int, isGif: Boolean, asCircle: Boolean, radius: Int,
        isFit: Boolean, width: Int = 0, height: Int = 0,
    ) = load(imageView, b, defaultResId, isGif, asCircle, radius, isFit, width, height)

    fun loadNetImage(
        imageView: ImageView?, url: String?, defaultResId: Int, isGif: Boolean, asCircle: Boolean, radius: Int,
        isFit: Boolean, width: Int, height: Int,
    ) = load(imageView, url, defaultResId, isGif, asCircle, radius, isFit, width, height)

    /**
     * url is a local path wrapped in a File; a null path hands Glide a null model.
     */
    fun loadFileImage(imageView: ImageView?, url: String?, defaultResId: Int, isGif: Boolean, asCircle: Boolean, radius: Int, isFit: Boolean) =
        load(imageView, url?.let { File(it) }, defaultResId, isGif, asCircle, radius, isFit)

    /** A frame of the video file at url, at the video's size. */
    fun loadFileThumbnail(imageView: ImageView?, url: String?, videoWidth: Int, videoHeight: Int, isGif: Boolean, defaultResId: Int, isFit: Boolean) =
        load(imageView, url?.let { File(it) }, defaultResId, isGif, false, 0, isFit, videoWidth, videoHeight)

    /** Width and height of the image file at url, read from its header; null when it is no image. */
    fun getFileImageSize(url: String?): IntArray? {
        url ?: return null
        // inJustDecodeBounds reads only the header, so no pixel memory is allocated for the size
        // check.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(url, options)
        // BitmapFactory leaves outWidth at -1 when it cannot decode the file, so a missing or
        // non-image file yields null.
        return if (options.outWidth > 0) intArrayOf(options.outWidth, options.outHeight) else null
    }

    fun setTint(imageView: ImageView?, color: Int?) {
        imageView ?: return
        // A null colour passes a null tint list, which clears any tint.
        ImageViewCompat.setImageTintList(imageView, color?.let { ColorStateList.valueOf(it) })
    }

    fun pauseImageLoad(context: Context?) {
        context?.let { Glide.with(it).pauseRequests() }
    }

    fun resumeImageLoad(context: Context?) {
        context?.let { Glide.with(it).resumeRequests() }
    }

    private fun load(
        imageView: ImageView?, model: Any?, defaultResId: Int, isGif: Boolean, asCircle: Boolean, radius: Int,
        isFit: Boolean, width: Int = 0, height: Int = 0,
    ) {
        // A null view means there is nothing to load into, so no request starts.
        imageView ?: return
        // Transformations run in list order, with fitting first and then cropping. asCircle wins
        // over radius: asCircle=true with radius=8 gives CircleCrop only.
        val transformations = listOfNotNull<Transformation<Bitmap>>(
            if (isFit) FitCenter() else null,
            if (asCircle) CircleCrop() else if (radius > 0) RoundedCorners(radius) else null,
        )
        var options = RequestOptions()
        // With no transformations, Glide's defaults stay untouched rather than being replaced by
        // an empty transform.
        if (transformations.isNotEmpty()) {
            options = options.transform(*transformations.toTypedArray())
        }
        // 0 means no placeholder; otherwise one resource serves as both the placeholder and the
        // error image.
        if (defaultResId != 0) {
            options = options.placeholder(defaultResId).error(defaultResId)
        }
        // Both sizes must be positive. Width 100 with height 0 gives no override, so Glide sizes
        // the image to the view.
        if (width > 0 && height > 0) {
            options = options.override(width, height)
        }
        // Glide.with(imageView) ties the request to the lifecycle of the view's host. asGif
        // decodes only GIFs, while asDrawable takes any image.
        val manager = Glide.with(imageView)
        (if (isGif) manager.asGif() else manager.asDrawable()).load(model).apply(options).into(imageView)
    }
}
