package app.activity.plugin;

import android.app.Activity;

public interface ActivityPluginProvider {

    /**
     * @return 创建 {@link ActivityPlugin} 的工厂
     */
    ActivityPluginFactory getFactory();

    /**
     * Called with the owning activity. Each call is expected to return a new plugin.
     */
    interface ActivityPluginFactory {

        /**
         * @param activity 插件所属的 Activity
         * @return 新建的插件
         */
        ActivityPlugin createPlugin(Activity activity);
    }
}
