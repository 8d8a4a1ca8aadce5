/*
 * Goods-specific name for DefaultWebViewListener, adding no behaviour of its own.
 */
package com.velrator.goods.webview

import app.activity.lifecycle.ActivityHost
import com.solvilix.biz.web.handler.DefaultWebViewListener

class GoodsWebViewListener(host: ActivityHost) : DefaultWebViewListener(host)
