/*
 * Shows introductory web content in a BridgeWebView and closes itself when the page navigates to
 * the register link.
 */
package com.solvilix.biz.account.user.signup.telephone.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.res3.IdRes2;
import app.res3.LayoutIds;
import app.webview.api.BridgeWebView;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.common.utils.NightModeUtils;
import com.solvilix.nightmode.renderer.NightThemeCover;

import websupport.UrlInterceptor;

public class SolvilixIntroActivty extends BizActivity {

    @Override
    protected Toolbar findToolbarById() {
        return findViewById(IdRes2.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.biz_account_user_activity_solvilix_intro);
        BridgeWebView webView = (BridgeWebView) findViewById(IdRes2.web_view);
        // canHandleUrl claims only the exact register URL, and handleUrl finishes the activity for
        // it; any other URL is left to the base interceptor's handling.
        webView.addInterceptor(new UrlInterceptor() {
            @Override
            public boolean handleUrl(String url) {
                if ("learnapp.native.app://welcome/intro/register".equals(url)) {
                    finish();
                    return true;
                }
                return super.handleUrl(url);
            }

            @Override
            public boolean canHandleUrl(String url) {
                return "learnapp.native.app://welcome/intro/register".equals(url);
            }
        });
        webView.loadUrl("https://www.learnapp.example/web/mobile/intro");
        // The night check runs once, after loadUrl has been called, and the cover goes on the view
        // returned by getView rather than on the BridgeWebView itself.
        if(NightModeUtils.isNightMode()){
            NightThemeCover.apply(webView.getView());
        }
    }

}
