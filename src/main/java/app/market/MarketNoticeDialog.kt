/*
 * Shows at most one confirmation dialog per activity window and runs a caller's action only when
 * the positive button is pressed. show() claims a tag on the decor view, then ties the dialog to
 * the activity lifecycle and, for instances built by createFor, to the page's DESTROY state. Every
 * close path funnels into dismiss(), which clears the fields first. The dialog field also serves
 * as an identity check, so callbacks left over from an earlier show call do nothing.
 */
package app.market

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.res3.StringIds
import app.res.ViewIds
import com.solvilix.lib.runtime.ui.Renderable

class MarketNoticeDialog(context: Context) {

    private val activity = context.findActivity()
    private var dialog: AlertDialog? = null
    private var pendingAction: Runnable? = null
    private var page: Renderable? = null
    private var stateBinding: Renderable.StateListener? = null
    /**
     * Stop or destroy closes the dialog, so the action cannot run once the activity leaves the
     * foreground.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
            dismiss()
        }
    }

    fun show(action: Runnable): Boolean {
        val host = activity ?: return false
        val container = host.window.decorView
        // Refuses when this instance is already showing, when the activity is not alive, or when
        // any dialog already holds the decor-view tag.
        if (dialog != null || !host.isAlive || container.getTag(ViewIds.biz_market_confirm_dialog) != null) {
            return false
        }

        val confirmationDialog = AlertDialog.Builder(host)
            .setMessage(StringIds.biz_market_notice_message)
            .setPositiveButton(StringIds.biz_market_notice_ok, null)
            .setNegativeButton(StringIds.biz_market_launch_cancel, null)
            .create()
        dialog = confirmationDialog
        pendingAction = action
        container.setTag(ViewIds.biz_market_confirm_dialog, confirmationDialog)
        // Covers closings that bypass the buttons, such as back press; after dismiss() the field
        // is already null, so the check stops any re-entry.
        confirmationDialog.setOnDismissListener {
            if (dialog == confirmationDialog) {
                dismiss()
            }
        }
        (host as? LifecycleOwner)?.lifecycle?.addObserver(lifecycleObserver)
        page?.let { currentPage ->
            val binding = Renderable.StateListener { _ ->
                if (dialog == confirmationDialog) {
                    dismiss()
                }
            }
            stateBinding = binding
            currentPage.bindState(Renderable.State.DESTROY, binding)
        }
        // A synchronous page destroy inside bindState() can already dismiss this dialog.
        if (dialog != confirmationDialog) return false
        // A RuntimeException from show() counts as failure: state is torn down and false returned.
        try {
            confirmationDialog.show()
        } catch (ignored: RuntimeException) {
            dismiss()
            return false
        }

        confirmationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (dialog != confirmationDialog) {
                return@setOnClickListener
            }

            // The action is captured before dismiss() nulls it, kept only if the dialog still
            // shows and the activity is alive, and run after the dialog is closed.
            val confirmedAction = pendingAction.takeIf {
                confirmationDialog.isShowing && host.isAlive
            }
            dismiss()
            confirmedAction?.run()
        }
        confirmationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            if (dialog == confirmationDialog) {
                dismiss()
            }
        }
        return true
    }

    fun dismiss() {
        // Clearing the field first makes repeat calls, including the dismiss listener fired by the
        // last line, return here.
        val confirmationDialog = dialog ?: return
        dialog = null
        pendingAction = null

        val host = activity ?: return
        val container = host.window.decorView
        // The tag is cleared only if it still points to this dialog, leaving a newer claim intact.
        if (container.getTag(ViewIds.biz_market_confirm_dialog) === confirmationDialog) {
            container.setTag(ViewIds.biz_market_confirm_dialog, null)
        }
        (host as? LifecycleOwner)?.lifecycle?.removeObserver(lifecycleObserver)
        val pageBinding = stateBinding
        stateBinding = null
        if (pageBinding != null) {
            // Unbind on a later turn of the main thread rather than right away.
            page?.let { currentPage ->
                container.post {
                    currentPage.unbindState(Renderable.State.DESTROY, pageBinding)
                }
            }
        }
        confirmationDialog.dismiss()
    }

    /**
     * Activities that are not LifecycleOwners count as resumed, because a null state makes the
     * comparison with false true.
     */
    private val Activity.isAlive: Boolean
        get() = !isFinishing && !isDestroyed &&
            (this as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != false

    companion object {
        @JvmStatic
        fun createFor(page: Renderable): MarketNoticeDialog {
            return MarketNoticeDialog(page.context).also { dialog ->
                dialog.page = page
            }
        }

        private fun Context.findActivity(): Activity? {
            var current = this
            // Walks the baseContext chain to the first Activity; a wrapper that is its own base,
            // or a non-Activity end, yields null.
            while (current is ContextWrapper) {
                if (current is Activity) return current
                val base = current.baseContext
                if (base === current) return null
                current = base
            }
            return this as? Activity
        }
    }
}
