/*
 * Builds a developer screen of setting sections for logs, WebView, session, channel, voice
 * evaluation and any extra views, all stacked into one vertical container in onCreate. Most items
 * act on click through helper singletons. The channel item opens an edit dialog, and its result is
 * written back and then re-read into the label. The session section is created empty in onCreate
 * and filled on every onResume by a background fetch, so its lateinit labels must exist before the
 * first resume. Extra sections come from a process-wide provider that is set through the companion
 * before the activity is created.
 */
package com.solvilix.biz.misc.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.solvilix.biz.common.BizActivity
import com.solvilix.biz.web.WebFeatureFlags
import com.solvilix.biz.web.WebViewIntentBuilder
import com.solvilix.biz.web.handler.DefaultWebViewListener
import com.solvilix.biz.web.handler.audio.unisound.HiVoiceDebugActivity
import extras.ExtraViewProvider
import identity.AppIdentity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogFlusher
import logupload.LogUploader
import app.res3.IdRes2
import app.res3.LayoutIds
import rx.schedulers.Schedulers
import app.scheduler.MainSchedulers
import session.SessionRepository
import ui.settings.ClickableSettingItem
import ui.settings.ClickableSettingItemBuilder
import ui.settings.SettingArea
import ui.settings.ToggleSettingItemBuilder
import tracking.EventTracker

class DebugActivity : BizActivity() {
    companion object {

        /**
         * This lives in the companion, so one provider serves every DebugActivity instance. It is
         * read only in onCreate, so a change affects only screens created afterwards. Null means
         * no extra sections.
         */
        private var extraViewProvider: ExtraViewProvider? = null

        /**
         * JvmStatic lets Java callers invoke DebugActivity.setExtraProvider directly on the class.
         */
        @JvmStatic
        fun setExtraProvider(provider: ExtraViewProvider?) {
            extraViewProvider = provider
        }
    }

    private lateinit var container: LinearLayout
    /**
     * Kept as a field so saveChannel can refresh its info text after an edit.
     */
    private lateinit var channelLabel: ClickableSettingItem
    /**
     * Both session labels are assigned in createSessionDebugView during onCreate and written in
     * onResume, so lateinit relies on onCreate running first.
     */
    private lateinit var sessionStatusLabel: ClickableSettingItem
    private lateinit var sessionExpLabel: ClickableSettingItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.biz_activity_debug)
        container = findViewById(IdRes2.debug_container)
        // debug logger
        container.addView(createLogDebugView())
        container.addView(createWebViewDebugView())
        // session
        container.addView(createSessionDebugView())
        // channel
        container.addView(createChannelDebugView())
        container.addView(createHiVoiceDebugView())
        // Every view the provider returns is appended after the built-in sections, in list order.
        // A null provider or a null list adds nothing.
        extraViewProvider?.createViews(container)?.forEach {
            container.addView(it)
        }
    }

    private fun createLogDebugView(): View? {
        // debug logger
        val logFlush = ClickableSettingItemBuilder(this)
                .setLabel("立刻上传神策、Kibbeat 日志")
                .setOnClick {
                    LogFlusher.get(this).flush()
                    EventTracker.flush()
                }
                .build()
        val localLogFlush = ClickableSettingItemBuilder(this)
                .setLabel("上传本地日志")
                .setOnClick {
                    showToast("开始上传本地日志")
                    // The upload is subscribed on the IO scheduler and observed on the main
                    // scheduler, so UploadLogSubscriber's callbacks run on the main thread. The
                    // toast appears before any upload work starts.
                    LogUploader.upload(this)
                            .subscribeOn(Schedulers.io())
                            .observeOn(MainSchedulers.get())
                            .subscribe(UploadLogSubscriber(this))
                }
                .build()
        // Both log items sit in one section, and the array order is the display order.
        return SettingArea(this, "日志", arrayOf(logFlush, localLogFlush)).view
    }

    private fun createHiVoiceDebugView(): View? {
        val item = ClickableSettingItemBuilder(this)
                .setLabel("HiVoice 评测调试")
                .setOnClick {
                    HiVoiceDebugActivity.start(this)
                }.build()
        return SettingArea(this, "HiVoice", arrayOf(item)).view
    }

    private fun createWebViewDebugView(): View? {
        return SettingArea(
                this,
                "WebView",
                arrayOf(
                        // 是否启用调试
                        ToggleSettingItemBuilder(this)
                                .setLabel("WebView 开启调试模式")
                                .setChecked(WebFeatureFlags.isEnabled(this))
                                .setOnCheckedChange {
                                    // The new state is persisted on each toggle, and the initial
                                    // checked state is read back from WebFeatureFlags.
                                    WebFeatureFlags.setEnabled(this, it!!)
                                }
                                .build(),
                        // 前端调试页面
                        ClickableSettingItemBuilder(this)
                                .setLabel("前端调试页面")
                                .setOnClick {
                                    // Both document items wrap the builder's result in a fresh
                                    // Intent and attach DefaultWebViewListener. They differ only
                                    // in the URL passed to setUrl.
                                    startActivity(
                                            Intent(
                                                    WebViewIntentBuilder(this)
                                                            .setUrl("https://www.app.example/web/zero/urls")
                                                            .setListener(DefaultWebViewListener::class.java)
                                                            .build()
                                            )
                                    )
                                }
                                .build(),
                        // Bay Native Bridge 文档
                        ClickableSettingItemBuilder(this)
                                .setLabel("Bay Native Bridge 文档")
                                .setOnClick {
                                    startActivity(
                                            Intent(
                                                    WebViewIntentBuilder(this)
                                                            .setUrl("https://docs.app-docs.example/bay-native-bridge-doc")
                                                            .setListener(DefaultWebViewListener::class.java)
                                                            .build()
                                            )
                                    )
                                }
                                .build()
                )
        ).view
    }

    private fun createChannelDebugView(): View? {
        // The info text holds the channel as read at build time, and later edits update it through
        // saveChannel.
        channelLabel = ClickableSettingItemBuilder(this)
                .setLabel("渠道值")
                .setInfo(AppIdentity.getChannel(this))
                .setOnClick {
                    showChannelEditDialog()
                }
                .build()
        return SettingArea(this, "渠道", arrayOf(channelLabel)).view
    }

    private fun createSessionDebugView(): View {
        // Neither label has a click handler or info text yet, because onResume fills both after
        // fetching the session.
        sessionStatusLabel = ClickableSettingItemBuilder(this)
                .setLabel("Session 状态")
                .build()
        sessionExpLabel = ClickableSettingItemBuilder(this)
                .setLabel("Session 过期时间")
                .build()
        return SettingArea(this, "Session", arrayOf(sessionStatusLabel, sessionExpLabel)).view
    }

    private fun saveChannel(channel: String?) {
        AppIdentity.setChannel(this, channel)
        // The label re-reads the channel rather than echoing the argument, so it shows what
        // AppIdentity now reports, including after a null reset.
        channelLabel.getInfoView().text = AppIdentity.getChannel(this)
        showToast("渠道值已保存，请重启应用生效")
    }

    private fun showChannelEditDialog() {
        val input = EditText(this)
        // Plain text with suggestions turned off, so the keyboard does not alter the exact channel
        // string.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        input.isSingleLine = true
        input.hint = "例如 huawei-channel"
        input.setText(AppIdentity.getChannel(this))
        // Moves the cursor after the prefilled value; an empty value gives position 0.
        input.setSelection(input.text.length)
        AlertDialog.Builder(this)
                .setTitle("修改渠道值")
                .setMessage("请输入完整渠道值，留空恢复 APK 渠道。保存后请重启应用生效。")
                .setView(input)
                .setPositiveButton("保存") { _, _ ->
                    saveChannel(input.text.toString())
                }
                .setNeutralButton("恢复默认") { _, _ ->
                    saveChannel(null)
                }
                .setNegativeButton("取消", null)
                .show()
    }

    override fun onResume() {
        super.onResume()
        // The coroutine is launched in lifecycleScope, so it is cancelled when the activity is
        // destroyed. It starts again on each resume, which refreshes the session labels every time
        // the screen returns to the foreground.
        lifecycleScope.launch {
            try {
                // The fetch runs on the IO dispatcher. The code after withContext resumes on the
                // scope's main dispatcher, where the labels are updated.
                val session = withContext(Dispatchers.IO) {
                    SessionRepository.get(this@DebugActivity).fetchSession()
                }
                // 状态
                sessionStatusLabel.getInfoView().text = when (session.status) {
                    0 -> "0: 正常状态"
                    1 -> "1: 已经被登出，即将失效"
                    else -> "${session.status}: 未知状态"
                }
                // 过期时间
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault())
                sdf.timeZone = TimeZone.getDefault()
                // exp is treated as seconds and multiplied by 1000 because Date takes
                // milliseconds; for example, exp 60 becomes Date(60000).
                sessionExpLabel.getInfoView().text = sdf.format(Date(session.exp * 1000))
            } catch (e: Throwable) {
                // Any failure in fetching or formatting lands here, and the labels keep their
                // previous text. Throwable.message can be null, and it is passed to showToast as
                // is.
                e.printStackTrace()
                showToast(e.message)
            }
        }

    }
}
