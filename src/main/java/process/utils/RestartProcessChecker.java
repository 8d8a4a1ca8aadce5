/*
 * Reports whether the calling process is named exactly the package plus ":restart", the same test
 * sendRestartCommand uses to refuse sending.
 */
package process.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.solvilix.kit.BayUtilMisc;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RestartProcessChecker {
    public static boolean isRestartProcess(Context context) {
        String procName = BayUtilMisc.getProcessName(context);
        return TextUtils.equals(procName, context.getPackageName() + ":restart");
    }
}
