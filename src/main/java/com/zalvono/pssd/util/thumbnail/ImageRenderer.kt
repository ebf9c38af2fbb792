/*
 * Shrinks a bitmap so that one chosen edge fits a target length, using RenderScript. A Gaussian
 * blur first softens the full-size image in proportion to the shrink factor, and a bicubic resize
 * then writes the result into a new bitmap of the computed size. Inputs that are not ARGB_8888 are
 * first copied to a mutable ARGB_8888 bitmap, and that copy is recycled afterwards, while the
 * caller's bitmap is left alone.
 */
package com.zalvono.pssd.util.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.ScriptIntrinsicResize
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object ImageRenderer {
    /**
     * ScriptIntrinsicBlur accepts only radii above 0 and up to 25, so the computed radius is
     * clamped into this range.
     */
    private const val GAUSSIAN_RADIUS_MAX = 25.0f
    private const val GAUSSIAN_RADIUS_MIN = 0.0001f

    enum class LimitBy {
        ShortEdge,
        LongEdge,
    }

    fun resizeBitmap(
        context: Context,
        src: Bitmap,
        goalSize: Int,
        limitBy: LimitBy = LimitBy.ShortEdge
    ): Bitmap {
        // When the chosen edge is already at or below goalSize, the same src instance is returned,
        // so callers must check identity before recycling.
        when (limitBy) {
            LimitBy.ShortEdge -> {
                if (getShortLength(src) <= goalSize) return src
            }
            LimitBy.LongEdge -> {
                if (getLongLength(src) <= goalSize) return src
            }
        }
        // check config
        var bitmap = src
        // The blur runs with a U8_4 element, which expects four bytes per pixel.
        if (bitmap.config != Bitmap.Config.ARGB_8888) {
            bitmap = src.copy(Bitmap.Config.ARGB_8888, true)
        }
        val bitmapConfig = bitmap.config
        val rs = RenderScript.create(context)
        // The radius grows with the integer quotient width / destWidth. For 4000 to 1000 the
        // quotient is 4, giving 4/π·2.5−1.5 ≈ 1.68. For 1500 to 1000 the quotient is 1, which
        // gives a negative value that is clamped up to GAUSSIAN_RADIUS_MIN.
        try {
            // calculate resize source to target
            val destWidthHeightPair = getResizePair(bitmap, goalSize, limitBy)
            // blur radius
            val blurRadius = (bitmap.width / destWidthHeightPair.first / Math.PI.toFloat() * 2.5f - 1.5f)
                .coerceAtMost(GAUSSIAN_RADIUS_MAX)
                .coerceAtLeast(GAUSSIAN_RADIUS_MIN)
            // need-to-blur image
            val initialAllocation = Allocation.createFromBitmap(rs, bitmap)
            // This allocation receives the blurred full-size image and becomes the input of the
            // resize step.
            val secondaryAllocation = Allocation.createTyped(rs, initialAllocation.type)
            val blurInstrinct = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            blurInstrinct.setRadius(blurRadius)
            blurInstrinct.setInput(initialAllocation)
            blurInstrinct.forEach(secondaryAllocation)
            // recycle destroy
            initialAllocation.destroy()
            blurInstrinct.destroy()
            // create the resized output bitmap
            val resizedBitmap = Bitmap.createBitmap(
                destWidthHeightPair.first,
                destWidthHeightPair.second,
                bitmapConfig ?: Bitmap.Config.ARGB_8888
            )
            // The allocation is backed by resizedBitmap, and copyTo moves the bicubic output into
            // that bitmap.
            val newAllocation = Allocation.createFromBitmap(rs, resizedBitmap)
            val resizeInstrinct = ScriptIntrinsicResize.create(rs)
            resizeInstrinct.setInput(secondaryAllocation)
            resizeInstrinct.forEach_bicubic(newAllocation)
            newAllocation.copyTo(resizedBitmap)
            // recycle destroy
            secondaryAllocation.destroy()
            newAllocation.destroy()
            resizeInstrinct.destroy()
            return resizedBitmap
        } finally {
            // This runs on success and on exception, so the RenderScript context is always
            // released, and only the ARGB copy made above is recycled.
            rs.destroy()
            if (bitmap != src) {
                bitmap.recycle()
            }
        }
    }

    private fun getShortLength(bitmap: Bitmap): Int {
        return if (bitmap.width < bitmap.height) {
            bitmap.width
        } else {
            bitmap.height
        }
    }

    private fun getLongLength(bitmap: Bitmap): Int {
        return if (bitmap.width > bitmap.height) {
            bitmap.width
        } else {
            bitmap.height
        }
    }

    private fun getResizePair(
        srcBitmap: Bitmap,
        goalSize: Int,
        limitBy: LimitBy
    ): Pair<Int, Int> {
        val width: Int
        val height: Int

        val srcWidth = srcBitmap.width
        val srcHeight = srcBitmap.height
        val isVertical = srcWidth < srcHeight
        val isHorizontal = srcWidth > srcHeight
        val isShortEdgeVertical = (limitBy == LimitBy.ShortEdge && isVertical)
        val isLongEdgeHorizontal = (limitBy == LimitBy.LongEdge && isHorizontal)
        // The chosen edge is set to goalSize and the other edge is scaled by the same ratio. For
        // LongEdge, 4000x3000 is horizontal, giving width 1000 and height 750. For a square image,
        // or ShortEdge on a horizontal one, the else branch sets the height instead.
        if (isShortEdgeVertical || isLongEdgeHorizontal) {
            width = goalSize
            val ratio = goalSize.toFloat() / srcWidth
            height = (srcHeight * ratio).roundToInt()
        } else {
            height = goalSize
            val ratio = goalSize.toFloat() / srcHeight
            width = (srcWidth * ratio).roundToInt()
        }
        // A very thin image can round an edge to 0, and createBitmap rejects zero dimensions, so
        // each edge is held at 1 or more.
        return width.coerceAtLeast(1) to height.coerceAtLeast(1)
    }
}
