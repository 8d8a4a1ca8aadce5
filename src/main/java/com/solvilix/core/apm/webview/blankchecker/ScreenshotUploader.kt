/*
 * Uploads a local screenshot to OSS and reports the resulting URL through a callback. A media
 * token is fetched from LogFileProvider first. Inside flatMap, uploadToOss then uploads the file
 * synchronously and reads the URL from the server callback body with Gson. The chain is subscribed
 * on the io scheduler and delivers on MainSchedulers. After the callback, the local file is
 * deleted on the success, stream-error and caught-exception paths, so callers must not reuse it.
 */
package com.solvilix.core.apm.webview.blankchecker

import android.content.Context
import com.google.gson.Gson
import com.solvilix.biz.common.model.AliYunOSS
import com.solvilix.biz.common.model.MediaToken
import com.solvilix.biz.common.utils.AliYunClientUtil
import java.io.File
import logging.Logger
import api.LogFileProvider
import rx.Observable
import rx.schedulers.Schedulers
import app.scheduler.MainSchedulers

/**
 * 截图上传工具类
 * 负责将截图上传到OSS并返回URL
 */
object ScreenshotUploader {

    /**
     * 上传回调接口
     */
    interface UploadCallback {
        fun onSuccess(url: String)
        fun onFailure(error: Throwable)
    }

    /**
     * 上传截图到OSS
     * @param context 上下文
     * @param imageFile 截图文件
     * @param callback 上传回调
     * @param tag 日志前缀，用于标识本次上传
     */
    fun uploadScreenshot(context: Context, imageFile: File, callback: UploadCallback, tag: String) {
        val startTime = System.currentTimeMillis()
        
        // This precondition fails before any token request, and the file is not deleted on this
        // path.
        if (!imageFile.exists() || imageFile.length() <= 0) {
            callback.onFailure(IllegalArgumentException("Screenshot file is invalid or empty"))
            return
        }

        try {
            // 获取图片文件扩展名
            val extension = imageFile.extension.ifEmpty { "jpg" }
            
            // 先获取上传Token，然后上传文件
            LogFileProvider.getInstance(context).fetchMediaToken(
                "mobile_log_image",
                extension
            ).flatMap { mediaToken ->
                // Token获取成功后上传文件
                uploadToOss(context, imageFile, mediaToken)
            }.subscribeOn(
                Schedulers.io()
            ).observeOn(
                MainSchedulers.get()
            ).subscribe(
                { imageUrl ->
                    val totalTime = System.currentTimeMillis() - startTime
                    // The size is read here, before deleteScreenshot removes the file.
                    Logger.debug("ScreenshotUploader", "${tag}截图处理总耗时: ${totalTime}ms, 大小: ${imageFile.length() / 1024}KB")
                    callback.onSuccess(imageUrl)
                    // 上传成功后删除本地临时文件
                    deleteScreenshot(imageFile)
                },
                { throwable ->
                    val totalTime = System.currentTimeMillis() - startTime
                    Logger.error("ScreenshotUploader", "${tag}截图处理失败, 总耗时: ${totalTime}ms", throwable)
                    // The caller is notified before the local file is removed.
                    callback.onFailure(throwable)
                    // 上传失败也删除本地临时文件
                    deleteScreenshot(imageFile)
                }
            )
        } catch (e: Exception) {
            // This catches only exceptions thrown while building or subscribing the chain; errors
            // emitted by the stream go to the error lambda above.
            Logger.error("ScreenshotUploader", "Upload screenshot exception", e)
            callback.onFailure(e)
            // 异常时也删除本地临时文件
            deleteScreenshot(imageFile)
        }
    }

    /**
     * 上传文件到OSS
     * @param context 上下文
     * @param imageFile 要上传的文件
     * @param mediaToken OSS上传Token
     * @return 发射上传后URL的 Observable
     */
    private fun uploadToOss(
        context: Context,
        imageFile: File,
        mediaToken: MediaToken
    ): Observable<String> {
        // The upload runs synchronously, and every outcome is wrapped as an Observable, so
        // exceptions reach subscribers as an error rather than escaping flatMap.
        return try {
            // 上传文件到OSS
            val putObjectResult = AliYunClientUtil.uploadFile(
                context,
                mediaToken,
                imageFile.absolutePath
            )
            
            // 解析OSS响应
            val returnBody = putObjectResult.serverCallbackReturnBody
            val aliYunOSS = Gson().fromJson(returnBody, AliYunOSS::class.java)
            
            // 返回文件URL
            val url = aliYunOSS.data?.url
            // A null or empty URL in the parsed body is treated as a failed upload.
            if (!url.isNullOrEmpty()) {
                Observable.just(url)
            } else {
                Observable.error(Exception("Upload URL is null"))
            }
        } catch (e: Exception) {
            Logger.error("ScreenshotUploader", "Upload screenshot failed", e)
            Observable.error(e)
        }
    }

    /**
     * 删除截图文件
     * @param file 截图文件
     */
    private fun deleteScreenshot(file: File) {
        try {
            if (file.exists()) {
                // The result of delete is ignored; only exceptions are logged.
                file.delete()
            }
        } catch (e: Exception) {
            Logger.error("ScreenshotUploader", "Delete screenshot file failed", e)
        }
    }
}
