/*
 * Gates app start on the privacy agreement. When SkeletonBootHelper reports it accepted, only
 * onAlreadyAgreed runs; otherwise a non-cancelable dialog from the notify layout is shown and
 * onShow fires right after. The agree and disagree buttons each dismiss the dialog before calling
 * onAgreed or onQuit, while the two text links open the user agreement or the privacy policy in
 * the in-app web view and leave the dialog open.
 */
package privacy

import android.app.Activity
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import app.web.config.AgreementUrlHolder
import com.solvilix.biz.core.databinding.BizAccountUserNotifyProtocalBinding
import com.solvilix.biz.skeleton.boot.SkeletonBootHelper
import com.solvilix.biz.web.WebViewIntentBuilder
import com.solvilix.biz.web.handler.DefaultWebViewListener
import privacyurl.PrivacyUrls

/**
 * 隐私协议：已同意过则直接回调，否则弹窗请用户同意或退出。
 * 同意记录由 SkeletonBootHelper 在首次同意时保存。
 */
object PrivacyAgreement {

    /**
     * Exactly one of onAlreadyAgreed or onShow runs per check; after onShow, onAgreed or onQuit
     * follows once the user picks a button.
     */
    interface Callback {
        fun onAgreed()
        fun onAlreadyAgreed()
        fun onQuit()
        fun onShow()
    }

    /** 协议文本随弹窗布局提供，无需预先加载。 */
    @JvmStatic
    fun prepare(activity: Activity) {
    }

    @JvmStatic
    fun checkAgreement(activity: Activity, callback: Callback) {
        if (SkeletonBootHelper.isPrivacyAccepted(activity)) {
            callback.onAlreadyAgreed()
            return
        }
        val binding = BizAccountUserNotifyProtocalBinding.inflate(LayoutInflater.from(activity))
        // Not cancelable, so back and outside taps do nothing and a button press is the only way
        // out.
        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(false)
            .create()
        binding.tvProtocol.setOnClickListener { openPage(activity, AgreementUrlHolder.getAgreementUrl()) }
        binding.tvPrivacyPolicy.setOnClickListener { openPage(activity, PrivacyUrls.privacyPolicyUrl(activity)) }
        binding.tvAgree.setOnClickListener {
            dialog.dismiss()
            callback.onAgreed()
        }
        binding.tvDisagree.setOnClickListener {
            dialog.dismiss()
            callback.onQuit()
        }
        dialog.show()
        callback.onShow()
    }

    /**
     * Starts the web screen above the current activity; the dialog stays open underneath.
     */
    private fun openPage(activity: Activity, url: String) {
        activity.startActivity(WebViewIntentBuilder(activity)
            .setUrl(url)
            .setListener(DefaultWebViewListener::class.java)
            .build())
    }
}
