/*
 * Declares plugin start, listener binding and release hooks; PluginListener declares no methods.
 */
package app.activity.plugin;

public interface ActivityPlugin {

    void start();

    void bindListener(PluginListener listener);

    void release();

    interface PluginListener {


    }
}
