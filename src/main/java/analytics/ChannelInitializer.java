package analytics;

import android.content.Context;

import com.solvilix.base.http.WalleChannelService;

import app.runtime.AppRuntime;
import identity.AppIdentity;
import startup.Initializer;

/**
 * Fixes the variant and the channel at boot, so AppIdentity and WalleChannelService give one channel value.
 */
public class ChannelInitializer implements Initializer {

    private final String mVariant;

    public ChannelInitializer(String variant) {
        mVariant = variant;
    }

    @Override
    public void init(Context context) {
        AppRuntime.setVariant(mVariant);
        AppIdentity.initChannel(WalleChannelService.getChannel(context));
    }
}
