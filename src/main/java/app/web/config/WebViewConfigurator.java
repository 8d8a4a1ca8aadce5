package app.web.config;

import com.solvilix.biz.common.utils.LinkDispatcher;
import com.solvilix.biz.privacy.web.PrivacyWebListener;
import com.solvilix.biz.teenager.TeenagerWebViewListener;
import com.solvilix.biz.web.handler.DefaultWebViewListener;

/**
 * WebView 配置：注册 PrivacyWebListener 和 teenager 监听器
 */
public class WebViewConfigurator {

    /**
     * Each call hands a new PrivacyWebListener to addHandler, so repeated calls may register it
     * more than once.
     */
    public void configure() {
        // 注册隐私 Web 监听器
        LinkDispatcher.addHandler(new PrivacyWebListener());
        // 注册 teenager WebView 监听器
        DefaultWebViewListener.registerListener(TeenagerWebViewListener.class);
    }
}
