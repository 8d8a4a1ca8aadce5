package assist;

import android.content.Context;

import com.solvilix.base.http.cellular.CellularNetworkManager;
import com.solvilix.base.http.cellular.NetworkOptimizationHelper;
import com.solvilix.base.http.cellular.NetworkTipManager;

/**
 * "Cellular assist" for playback: while the user has it on, playback keeps the cellular network up as a
 * second route; a playback error offers the user to turn it on.
 */
public final class CellularAssist {

    private static boolean sStarted;

    private CellularAssist() {
    }

    public static synchronized void onPlay(Context context) {
        if (NetworkOptimizationHelper.isCellularAssistEnabled() && !sStarted) {
            CellularNetworkManager.init(context);
            CellularNetworkManager.getInstance().start();
            sStarted = true;
        }
    }

    public static void onRenderError(Context context) {
        NetworkTipManager.init(context);
        NetworkTipManager.getInstance().showNetworkTip();
    }

    public static synchronized void setEnabled(boolean enabled) {
        if (!enabled && sStarted) {
            CellularNetworkManager.getInstance().stop();
            sStarted = false;
        }
    }
}
