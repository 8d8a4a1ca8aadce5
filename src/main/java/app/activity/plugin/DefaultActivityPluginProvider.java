/*
 * Supplies a no-op plugin: getFactory returns a new factory on each call, and that factory ignores
 * the Activity and returns a fresh DefaultActivityPlugin whose start, bindListener and release do
 * nothing.
 */
package app.activity.plugin;

import android.app.Activity;

public class DefaultActivityPluginProvider implements ActivityPluginProvider {

    @Override
    public ActivityPluginFactory getFactory() {
        return new DefaultActivityPluginFactory();
    }

    public static class DefaultActivityPluginFactory implements ActivityPluginFactory {

        @Override
        public ActivityPlugin createPlugin(Activity activity) {
            return new DefaultActivityPlugin();
        }
    }


    public static class DefaultActivityPlugin implements ActivityPlugin {

        @Override
        public void start() {

        }

        @Override
        public void bindListener(PluginListener listener) {

        }

        @Override
        public void release() {

        }


    }

}
