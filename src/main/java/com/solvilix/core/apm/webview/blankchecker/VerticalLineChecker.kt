/*
 * Judges whether a bitmap, or a region of a View, is blank by comparing five vertical pixel
 * columns. Both entry points place the columns at x = w*(i+1)/6 and read each over the full height
 * as grayscale through readGrayColumn. columnsMatch then requires every column to stay within 30
 * gray levels of the first at each row. isBlankRegion first draws the view into a temporary
 * ARGB_8888 bitmap shifted by the region's top-left corner, and it recycles that bitmap
 * afterwards.
 */
package com.solvilix.core.apm.webview.blankchecker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import kotlin.math.abs

/**
 * 竖线取样灰度相似度判定白屏：
 * - 在图像的 1/6, 2/6, 3/6, 4/6, 5/6 位置读取竖直像素采样线
 * - 将 RGB 转为灰度值，按采样线比较 5 条线是否一致（容错阈值为 30）
 * - 只要有一条线与第一条线不一致，则判定为非空白（返回 false）
 * - 宽度过小(<6像素)的情况下默认返回 false（视为非空白，避免误判）
 */
object VerticalLineChecker {
    /**
     * 直接传入 Bitmap 进行判定。
     *
     * @param bitmap 待判断的图片
     * @return true 表示“空白(或纯色)”图片；false 表示存在噪声/图案。
     */
    @JvmStatic
    fun isBlank(bitmap: Bitmap): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        if (w < 6) {
            // 小尺寸：按非空白处理
            return false
        }

        // Width 12 gives columns 2, 4, 6, 8 and 10; width 7 gives 7/6 ≈ 1.17, so the columns are 1
        // through 5.
        return try {
            // RGB->Gray，按阈值 30 做一致性容错对比
            // 采样线 x 位置（内部五条）
            val xs = IntArray(5) { i ->
                // 限制在 [0, w-1] 范围内，避免触发 getPixel() 报错
                ((i + 1) * (w.toFloat() / 6)).toInt().coerceIn(0, w - 1)
            }
            // 采样 y 区间
            val yStart = 0
            val yEnd = h - 1

            // 读取每条竖线的灰度值
            val grayCols = Array(5) { k -> readGrayColumn(bitmap, xs[k], yStart, yEnd) }

            // 比较是否一致
            columnsMatch(grayCols)
        } catch (t: Throwable) {
            // 异常视为非空白，保守处理
            false
        }
    }

    /**
     * 以UI坐标裁剪 view 的子区域后判定是否空白。
     * 坐标均以 View 左上为原点。
     */
    @JvmStatic
    fun isBlankRegion(view: View, leftUI: Float, topUI: Float, rightUI: Float, bottomUI: Float): Boolean {
        // Float bounds are truncated, so left 10.5 to right 20.2 gives width 9, and a reversed
        // region becomes width 1 and returns false below.
        val rw = (rightUI - leftUI).toInt().coerceAtLeast(1)
        val rh = (bottomUI - topUI).toInt().coerceAtLeast(1)
        if (rw < 6) {
            // 小尺寸：按非空白处理
            return false
        }

        var bmp: Bitmap? = null
        return try {
            bmp = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.save()
            // Shifting by the negative corner puts the region's top-left at the bitmap origin, and
            // anything drawn outside rw × rh is clipped away.
            canvas.translate(-leftUI, -topUI)
            view.draw(canvas)
            canvas.restore()

            // RGB->Gray，按阈值比较
            val xs = IntArray(5) { i ->
                // 限制在 [0, rw-1] 范围内，避免触发 getPixel() 报错
                ((i + 1) * (rw.toFloat() / 6)).toInt().coerceIn(0, rw - 1)
            }
            val grayCols = Array(5) { k -> readGrayColumn(bmp, xs[k], 0, rh - 1) }
            // 比较是否一致
            columnsMatch(grayCols)
        } catch (_: Throwable) {
            false
        } finally {
            // Recycling in finally frees the temporary bitmap on both the success and the error
            // path; bmp is still null if createBitmap threw.
            bmp?.recycle()
        }
    }

    /**
     * The bound is inclusive: 100 and 130 match, but 100 and 131 do not.
     */
    private fun valuesClose(a: Int, b: Int): Boolean = abs(a - b) <= 30

    /**
     * Every column is compared only with the first, so columns at 70 and 130 both match a first
     * column at 100 even though they differ by 60 from each other; the first mismatch ends the
     * scan.
     */
    private fun columnsMatch(cols: Array<IntArray>): Boolean {
        if (cols.isEmpty()) return false
        val base = cols[0]
        for (k in 1 until cols.size) {
            val other = cols[k]
            if (base.size != other.size) return false
            for (y in base.indices) {
                if (!valuesClose(base[y], other[y])) return false
            }
        }
        return true
    }

    private fun readGrayColumn(bitmap: Bitmap, x: Int, y0: Int, y1: Int): IntArray {
        val h = bitmap.height
        if (h <= 0) return IntArray(0)
        val start = y0.coerceIn(0, h - 1)
        val end = y1.coerceIn(0, h - 1)
        // Both ends are clamped to the bitmap height; with the callers' 0..h-1 range, len equals
        // h.
        val len = (end - start + 1).coerceAtLeast(1)
        val out = IntArray(len)
        var idx = 0
        for (y in start..end) {
            val pixel = bitmap.getPixel(x, y)
            // Only the RGB bytes of the packed ARGB pixel are used, so alpha is ignored; pure red
            // (255, 0, 0) maps to 0.299 × 255 ≈ 76.
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = (pixel) and 0xFF
            val grayPixel = (0.299f * r + 0.587f * g + 0.114f * b).toInt()
            out[idx++] = grayPixel
        }
        return out
    }
}
