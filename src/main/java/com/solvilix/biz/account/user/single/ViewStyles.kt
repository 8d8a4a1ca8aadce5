/*
 * Kotlin extension helpers that tint buttons, checkboxes, text fields and plain views with a theme
 * color, plus helpers that write and read login data in a Bundle. Each tint helper first calls
 * isValidColor and returns without touching the view when the color equals DEFAULT_COLOR, so the
 * view keeps its existing styling. The ColorStateList and StateListDrawable entries are matched in
 * order, so specific states come before the empty catch-all entry.
 */
package com.solvilix.biz.account.user.single

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat
import app.res3.ColorRes
import app.res3.DimenRes

/**
 * A themeColor equal to this value counts as unset, so every styling helper returns early.
 */
private const val DEFAULT_COLOR = 0xFF28BEA0.toInt()

fun Button.applyButtonTheme(themeColor: Int) {
    if (!isValidColor(themeColor)) return

    val disabledColor = ContextCompat.getColor(this.context, ColorRes.color_eee_gray)
    val cornerRadius = this.resources.getDimension(DimenRes.height100)
    // Stroke is the screen density truncated to an int, at least 1 pixel; density 2.75 gives 2,
    // density 0.75 gives 0 and is raised to 1.
    val strokeWidth = this.resources.displayMetrics.density.toInt().coerceAtLeast(1)

    // The first matching state wins, so the disabled entry must precede the empty entry; reversed,
    // disabled buttons would show the theme stroke.
    val drawable = StateListDrawable().apply {
        addState(
            intArrayOf(-android.R.attr.state_enabled),
            createButtonBackground(cornerRadius, strokeWidth, disabledColor),
        )
        addState(
            intArrayOf(),
            createButtonBackground(cornerRadius, strokeWidth, themeColor),
        )
    }

    this.background = drawable
    this.setTextColor(themeColor)
}

/**
 * Builds an outline-only background: a transparent fill with a rounded stroke in the given color.
 */
private fun createButtonBackground(
    cornerRadius: Float,
    strokeWidth: Int,
    strokeColor: Int,
) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    this.cornerRadius = cornerRadius
    setColor(Color.TRANSPARENT)
    setStroke(strokeWidth, strokeColor)
}

fun CheckBox.applyCheckBoxTint(themeColor: Int) {
    if (!isValidColor(themeColor)) return

    val grayColor = ContextCompat.getColor(this.context, ColorRes.color_base_line1)
    // Checked boxes take the theme color and all other states the gray line color.
    CompoundButtonCompat.setButtonTintList(
        this,
        ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(),
            ),
            intArrayOf(
                themeColor,
                grayColor,
            ),
        ),
    )
}

fun EditText.applyEditTextTint(themeColor: Int) {
    if (!isValidColor(themeColor)) return

    val grayColor = ContextCompat.getColor(this.context, ColorRes.color_base_line1)
    val focusedStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(),
        ),
        intArrayOf(
            themeColor,
            grayColor,
        ),
    )

    // The underline tint follows focus: the theme color while focused, gray otherwise.
    ViewCompat.setBackgroundTintList(this, focusedStateList)

    // Set cursor color (Android 10+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // mutate stops the tint from reaching other views that share the same cursor drawable;
        // setting the property back applies the tinted copy. The textCursorDrawable property needs
        // API 29, hence the version check.
        this.textCursorDrawable?.mutate()?.let { drawable ->
            DrawableCompat.setTint(drawable, themeColor)
            this.textCursorDrawable = drawable
        }
    }
}

fun View.applyBackgroundTint(themeColor: Int) {
    if (!isValidColor(themeColor)) return
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(themeColor))
}

fun View.applyStateTint(themeColor: Int) {
    if (!isValidColor(themeColor)) return

    val disabledColor = ContextCompat.getColor(this.context, ColorRes.color_base_button_disable)
    val pressedColor = scaleColor(themeColor)

    // Disabled is checked before pressed, so a disabled view stays gray even while pressed.
    ViewCompat.setBackgroundTintList(
        this,
        ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(),
            ),
            intArrayOf(
                disabledColor,
                pressedColor,
                themeColor,
            ),
        ),
    )
}

@Suppress("detekt.MagicNumber")
private fun scaleColor(color: Int, factor: Float = 0.85f): Int {
    return Color.rgb(
        (Color.red(color) * factor).toInt(),
        (Color.green(color) * factor).toInt(),
        (Color.blue(color) * factor).toInt(),
    )
}

/**
 * 将 View 包装在 ScrollView 中
 */
fun View.wrapInScrollView(): ScrollView {
    val scrollView = ScrollView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Stretches the child to at least the scroll view's height, so short content still fills
        // the screen.
        isFillViewport = true
    }
    // addView throws if this view already has a parent, so it must be detached before being
    // wrapped.
    scrollView.addView(this)
    return scrollView
}

/**
 * 检查颜色是否有效（非默认颜色）
 */
fun isValidColor(color: Int): Boolean {
    return color != DEFAULT_COLOR
}

/**
 * 从 Bundle 中解析登录模式
 */
fun getLoginMode(bundle: Bundle?): LoginMode {
    // A null bundle, a missing key or a name that is not a LoginMode constant all fall back to
    // LoginMode.LOGIN.
    return bundle?.getString("login_mode")?.let {
        try {
            LoginMode.valueOf(it)
        } catch (e: IllegalArgumentException) {
            LoginMode.LOGIN
        }
    } ?: LoginMode.LOGIN
}

/**
 * 将登录模式转换为 Bundle
 */
fun modeToBundle(mode: LoginMode): Bundle {
    return Bundle().apply {
        // Stores the enum name under the same key that getLoginMode reads back with valueOf.
        putString("login_mode", mode.name)
    }
}

/**
 * 创建第三方登录 Bundle
 */
fun createSocialAuthBundle(
    authType: Int,
    appName: String,
    token: String,
): Bundle {
    // Readers must use these exact keys, and the type that matches each one, to get the values
    // back.
    return Bundle().apply {
        putInt("social_auth_type", authType)
        putString("social_app_name", appName)
        putString("social_token", token)
    }
}
