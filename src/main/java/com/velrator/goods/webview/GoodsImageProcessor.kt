/*
 * Image processing modes; value is the string handed to the picker activity.
 */
package com.velrator.goods.webview

enum class GoodsImageProcessor(val value: String) {
    NATIVE("native"),
    WEB("web")
}
