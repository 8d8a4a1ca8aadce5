/*
 * Wraps a ReliableNetworkUploader in a no-argument action that starts a new upload every time it
 * runs.
 */
package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.Lambda

private class PreparationHandlerUploadLambda(
    private val uploader: ReliableNetworkUploader,
) : Lambda<Unit>(0), () -> Unit {
    // 上传结果回调不做处理
    override fun invoke() {
        uploader.upload { }
    }
}
