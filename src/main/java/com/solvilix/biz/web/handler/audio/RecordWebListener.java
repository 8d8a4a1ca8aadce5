/*
 * Bridges recorder commands from a web page to a native recording engine: handleUrl matches five
 * custom-scheme URLs (prepare, start, cancel, finish, volume_capability) and routes them, reading
 * JSON query parameters with Gson into the shared prepareConfig, baydnOption, uniSoundOption and
 * promptAudioFlag fields. Prepare and start each pick or reuse an engine by name, attach a fresh
 * listener, then prepare or start it; start only records once both upload options are set and the
 * microphone permission is held. A finished file is uploaded to two services on the io scheduler,
 * with results delivered on the main scheduler. Outcomes go back to the page as guarded JavaScript
 * calls on window.bayHivoiceRecorder, and the processing flag blocks overlapping starts until
 * finish, failure or cancel clears it.
 */
package com.solvilix.biz.web.handler.audio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.solvilix.biz.common.utils.StorageUtils;
import com.solvilix.biz.web.handler.WebViewListenerAdapter;
import com.solvilix.biz.web.handler.audio.baydn.BaydnHelper;
import com.solvilix.biz.web.handler.audio.record.engine.PrepareConfig;
import com.solvilix.biz.web.handler.audio.record.engine.RecordEngine;
import com.solvilix.biz.web.handler.audio.unisound.HiVoiceDebugRecord;
import com.solvilix.biz.web.handler.audio.unisound.HiVoiceSessionInfo;
import com.solvilix.biz.web.handler.audio.unisound.HiVoiceUploadResult;
import com.solvilix.biz.web.handler.audio.unisound.UniSoundUploadHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import hivoice.HiVoiceDebugManager;

import kotlin.text.StringsKt;

import app.activity.lifecycle.ActivityHost;

import permission.PermissionHelper;

import recorder.PromptAudioFlag;
import recorder.RecordEngineFactory;

import rx.schedulers.Schedulers;

import app.scheduler.MainSchedulers;

import app.webview.api.BridgeWebView;

public class RecordWebListener extends WebViewListenerAdapter {
    /**
     * Each pattern starts with ^ and is used with find(), so any URL that begins with the prefix
     * matches, including one that carries a query string such as ?recorder=...
     */
    private static final java.util.regex.Pattern preparePattern = java.util.regex.Pattern.compile("^solvilix.native.app://hivoice/prepare");
    private static final java.util.regex.Pattern startPattern = java.util.regex.Pattern.compile("^solvilix.native.app://hivoice/start");
    private static final java.util.regex.Pattern cancelPattern = java.util.regex.Pattern.compile("^solvilix.native.app://hivoice/cancel");
    private static final java.util.regex.Pattern finishPattern = java.util.regex.Pattern.compile("^solvilix.native.app://hivoice/finish");

    private static final java.util.regex.Pattern volumeCapabilityPattern = java.util.regex.Pattern.compile("^solvilix.native.app://hivoice/volume_capability");

    /**
     * The hosting activity, used for permission checks, permission requests and the application
     * context handed to the engine factory.
     */
    private final android.app.Activity activity;
    /**
     * Set in onPageCreated; every notify method returns without doing anything while it is still
     * null.
     */
    private BridgeWebView webView;

    /**
     * Created lazily by the first permission request and released when the page is destroyed.
     */
    private PermissionHelper permissionHelper;

    /**
     * Parsed from the "oss" parameter of a start URL; startRecording is only reached when this and
     * uniSoundOption are both non-null.
     */
    private BaydnHelper.BaydnOption baydnOption;

    /**
     * Parsed from the "hivoice" parameter of a start URL; its header and body maps are sent with
     * the upload.
     */
    private UniSoundUploadHelper.UniSoundOption uniSoundOption;

    /**
     * Reused across calls while the requested name equals engineName; prepareEngine swaps it out
     * otherwise.
     */
    private RecordEngine engine;
    private String engineName;

    /**
     * Filled from the "recorder" parameter and kept across calls until the page is destroyed, so a
     * start can reuse what an earlier prepare parsed.
     */
    private PrepareConfig prepareConfig;

    // Whether the prepare config carries a prompt audio url
    private boolean hasPromptAudio;

    /**
     * Set in startRecording and cleared when recording finishes, fails, is cancelled or lacks
     * permission; it makes a repeated start a no-op.
     */
    private boolean processing = false;

    protected RecordWebListener(ActivityHost activityHost) {
        super(activityHost);
        this.activity = activityHost.getActivity();
    }

    @Override
    public boolean canHandleUrl(String url) {
        // Covers the same five prefixes that handleUrl acts on, so the host routes exactly those
        // URLs here.
        return preparePattern.matcher(url).find() ||
                startPattern.matcher(url).find() ||
                cancelPattern.matcher(url).find() ||
                finishPattern.matcher(url).find()||
                volumeCapabilityPattern.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
        // Request code 4096 is the one used by requestRecordPermission; results for other codes
        // return false and are left unhandled here.
        host.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode != 4096) {
                    return false;
                }
                if (permissionHelper != null) {
                    permissionHelper.onPermissionsResult(requestCode);
                }
                return true;
            }
        });
    }

    @Override
    public void onPageDestroyed() {
        // Clears all recorder state so a later page starts fresh; an engine that throws on release
        // is still dropped.
        if (permissionHelper != null) {
            permissionHelper.release();
        }
        if (engine != null) {
            try {
                engine.release();
            } catch (Exception e) {
                Log.e("RecordWebListener", "Release engine failed", e);
            }
            engine = null;
        }
        processing = false;
        engineName = null;
        prepareConfig = null;
        baydnOption = null;
        uniSoundOption = null;
        promptAudioFlag = null;
        super.onPageDestroyed();
    }

    @Override
    public void onUrlChanged(String url) {
        // Navigating away cancels any permission request that is still pending.
        if (this.permissionHelper != null) {
            this.permissionHelper.cancel();
        }
        super.onUrlChanged(url);
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (url == null) return false;
        // While a permission request is in flight, prepare and start URLs are consumed without
        // effect so they cannot start engine work before the user answers; cancel and finish still
        // go through.
        if (permissionHelper != null) {
            if (permissionHelper.isRequesting()) {
                if (preparePattern.matcher(url).find() ||
                        startPattern.matcher(url).find()) {
                    return true;
                }
            }
        }

        if (preparePattern.matcher(url).find()) {
            handlePrepare(url);
            return true;
        }

        if (startPattern.matcher(url).find()) {
            handleStart(url);
            return true;
        }

        // Cancel also stops a pending permission request; processing is cleared in the finally
        // block even if the engine throws, but stays unchanged when there is no engine.
        if (cancelPattern.matcher(url).find()) {
            if (this.permissionHelper != null) {
                this.permissionHelper.cancel();
            }
            if (engine != null) {
                try {
                    engine.cancel();
                } catch (Exception e) {
                    Log.e("RecordWebListener", "Cancel record failed", e);
                } finally {
                    processing = false;
                }
            }
            return true;
        }

        // A successful stop does not clear processing here; the listener's onRecordFinished does
        // that once the file is ready, and only a throwing stop clears it at once.
        if (finishPattern.matcher(url).find()) {
            if (engine != null) {
                try {
                    engine.stop();
                } catch (Exception e) {
                    Log.e("RecordWebListener", "Stop record failed", e);
                    notifyRecordFailed("Stop record failed: " + e.getMessage());
                    processing = false;
                }
            }
            return true;
        }
        if (volumeCapabilityPattern.matcher(url).find()) {
            // The answer is a constant true, so any page that asks learns volume callbacks are
            // available.
            notifyVolumeCapability();
            return true;
        }




        return false;

    }


    // === 音频播放开关参数（在 start 的 URL 中通过 query 指定）===
    private static class PromptAudioOptions {

        /**
         * A boxed Boolean, so a JSON object without "enabled" leaves it null and parsePromptAudio
         * falls back to the default.
         */
        Boolean enabled; // true: 播放题目音频; false: 不播放
    }

    /* 开始录音时传给引擎的题目音频开关 */
    private PromptAudioFlag promptAudioFlag;

    /**
     * Parses the recorder options, derives whether a prompt audio url exists, then selects the
     * engine, attaches a new listener and calls prepare; success or failure reaches the page
     * through onPrepared or onPrepareFailed.
     */
    private void handlePrepare(String url) {
        final Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            notifyPrepareFailed("invalid url");
            return;
        }

        // 1. 解析录制相关参数，目前是录制音频相关
        parseRecorderOption(uri);
        // parseRecorderOption leaves an earlier config in place when the parameter is missing, so
        // this fails only when no config was ever parsed.
        if (prepareConfig == null) {
            // 录制选项缺失，直接走 onPrepareFailed()
            notifyPrepareFailed("recorder options is null");
            return;
        }


        // 默认值：如果录制配置中包含 promptAudio.url，则默认播放题目音频；否则默认不播放
        hasPromptAudio = prepareConfig.promptAudio != null && prepareConfig.promptAudio.url != null && !prepareConfig.promptAudio.url.isEmpty();

        // 2. 切换引擎
        prepareEngine(prepareConfig.engine);

        // 3. 注册引擎监听器
        engine.setListener(createEngineListener());

        // 4. 准备引擎
        engine.prepare(prepareConfig);
    }

    /**
     * Reads any missing recorder options plus the upload and prompt-audio options from the start
     * URL; a parse error here is reported as a record failure rather than a prepare failure.
     */
    private void handleStart(String url) {
        if (processing) {
            Log.w("RecordWebListener", "Already processing record start, ignore this call");
            return;
        }

        final Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            notifyRecordFailed("invalid url");
            return;
        }

        // A start with no earlier prepare reads options from its own URL, and falls back to an
        // empty PrepareConfig so startRecording has a non-null config.
        if (prepareConfig == null) {
            parseRecorderOption(uri);
            if (prepareConfig == null) {
                prepareConfig = new PrepareConfig();
            }
        }
        // 解析 oss 和 hivoice 上传参数
        parseOssOption(uri);

        // 解析 promptAudio
        promptAudioFlag = parsePromptAudio(uri);

        // A missing oss or hivoice parameter has already been reported by parseOssOption; a JSON
        // parse error keeps the earlier value, so an option set by a previous start still counts.
        if (baydnOption != null && uniSoundOption != null) {
            startRecording();
        }

    }

    private static String newRecordFilePath() {
        // Yields "<cache dir>/<current millis>.aac", a new name for each start.
        return StorageUtils.getPublicDir(StorageUtils.Type.TYPE_CACHE) + File.separator + System.currentTimeMillis() + ".aac";
    }

    /**
     * Runs on the main scheduler; the file-to-url mapping is cached in HiVoiceDebugManager before
     * the page hears of the url.
     */
    private void onBaydnUploaded(String filePath, String url) {
        // 没有拿到 url 时通知上传失败
        if (url == null) {
            notifyUploadFailed("get baydn url failed");
            return;
        }
        //把录音文件和 baydn 上传返回的 url 建立映射关系并缓存
        HiVoiceDebugManager.getInstance().putUploadUrl(filePath, url);
        Log.d("RecordWebListener", "[baydn] upload success file=" + filePath + " url=" + url);
        notifyUploadSucceed(url);
    }

    private void onBaydnUploadFailed(Throwable e) {
        notifyUploadFailed(e.getMessage());
    }

    /**
     * Runs on the main scheduler; score and userText are parsed from the raw response and stored
     * with the request context in a debug record before the page is told the result.
     */
    private void onUniSoundUploaded(
            String engineName,
            String filePath,
            long fileSize,
            Map headers,
            Map body,
            HiVoiceUploadResult result
    ) {
        String responseJson = result != null ? result.responseJson : null;
        HiVoiceSessionInfo sessionInfo = result != null ? result.sessionInfo : null;

        // score / userText 在本地解析
        int score = HiVoiceDebugManager.parseScore(responseJson);
        String userText = HiVoiceDebugManager.parseUserText(responseJson);

        Log.d("RecordWebListener", "[hivoice] upload success engine=" + engineName +
                " score=" + score +
                " userText=" + userText +
                " sessionId=" + (sessionInfo != null ? sessionInfo.sessionId : null) +
                " audioUrl=" + (sessionInfo != null ? sessionInfo.audioPlayUrl : null));

        final HiVoiceDebugRecord record = new HiVoiceDebugRecord(
                System.currentTimeMillis(),
                engineName,
                filePath,
                fileSize,
                headers,
                body,
                responseJson,
                sessionInfo,
                null,
                score,
                userText
        );
        HiVoiceDebugManager.getInstance().addRecord(record);

        if (responseJson != null) {
            // Base64 with NO_WRAP yields only letters, digits, '+', '/' and '=', so the text fits
            // the quoted JS string without escapeJs.
            notifyEvaluateSucceed(Base64.encodeToString(responseJson.getBytes(), Base64.NO_WRAP));
        } else {
            notifyEvaluateFailed("unisound result is null");
        }
    }

    private void onUniSoundUploadFailed(
            String engineName,
            String filePath,
            long fileSize,
            Map headers,
            Map body,
            Throwable e
    ) {
        // The debug record for a failure keeps the error text and uses -1 as the score.
        String error = e != null ? e.getMessage() : "unknown";
        Log.e("RecordWebListener", "[hivoice] upload failed engine=" + engineName + " err=" + error, e);

        final HiVoiceDebugRecord record = new HiVoiceDebugRecord(
                System.currentTimeMillis(),
                engineName,
                filePath,
                fileSize,
                headers,
                body,
                null,
                null,
                error,
                -1,
                null
        );
        HiVoiceDebugManager.getInstance().addRecord(record);

        notifyEvaluateFailed(error);
    }

    /**
     * Each generated script checks that window.bayHivoiceRecorder and the named method exist
     * before calling it, so a page without the handler gets no script error.
     */
    private void notifyPermissionDenied() {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onGrandPermissionFailed&&" +
                "window.bayHivoiceRecorder.onGrandPermissionFailed()";
        webView.executeScript(code);
    }

    private void notifyPrepareFailed(String errorMessage) {
        if (webView == null) return;
        // Only single quotes are escaped here, and a null message becomes an empty string.
        String filter = errorMessage == null ? "" : errorMessage.replace("'", "\\\'");
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onPrepareFailed&&" +
                "window.bayHivoiceRecorder.onPrepareFailed('" + filter + "')";
        webView.executeScript(code);
    }

    private void notifyPrepared() {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onPrepareSuccess&&" +
                "window.bayHivoiceRecorder.onPrepareSuccess()";
        webView.executeScript(code);
    }

    private void notifyRecordStarted() {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onRecordStart&&" +
                "window.bayHivoiceRecorder.onRecordStart()";
        webView.executeScript(code);
    }

    private void notifyUploadFailed(String errorMessage) {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onUploadFailed&&" +
                "window.bayHivoiceRecorder.onUploadFailed('" + escapeJs(errorMessage) + "')";
        webView.executeScript(code);
    }

    private void notifyUploadSucceed(String url) {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onUploadSucceed&&" +
                "window.bayHivoiceRecorder.onUploadSucceed('" + escapeJs(url) + "')";
        webView.executeScript(code);
    }

    //通知前端
    private void notifyEvaluateFailed(String errorMessage) {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onEvaluateFailed&&" +
                "window.bayHivoiceRecorder.onEvaluateFailed('" + escapeJs(errorMessage) + "')";
        webView.executeScript(code);
    }

    private void notifyEvaluateSucceed(String result) {
        if (webView == null) return;
        // The result is inserted unescaped; its one caller passes Base64 text.
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onEvaluateSucceed&&" +
                "window.bayHivoiceRecorder.onEvaluateSucceed('" + result + "')";
        webView.executeScript(code);
    }

    private void notifyVolume(double volume) {
        if (webView == null) return;
        // The double is joined as Java prints it, so 0.5 becomes onVolume(0.5).
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onVolume&&" +
                "window.bayHivoiceRecorder.onVolume(" + volume + ")";
        webView.executeScript(code);
    }

    private void notifyVolumeCapability() {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.onVolumeCapability&&" +
                "window.bayHivoiceRecorder.onVolumeCapability(" + true + ")";
        webView.executeScript(code);
    }

    private void notifyRecordFailed(String errorMessage) {
        if (webView == null) return;
        String code = "window.bayHivoiceRecorder && window.bayHivoiceRecorder.onRecordFailed && " +
                "window.bayHivoiceRecorder.onRecordFailed('" + escapeJs(errorMessage) + "')";
        webView.executeScript(code);
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private static String escapeJs(String value) {
        // String.valueOf turns null into "null"; backslashes are doubled first so the escapes
        // added later are not doubled again, e.g. it's becomes it\'s.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Each parameter is handled on its own, so a missing "oss" is reported and "hivoice" is still
     * read; a JSON error is only printed and leaves the old field value.
     */
    private void parseOssOption(Uri uri) {
        String oss = uri.getQueryParameter("oss");
        if (oss != null) {
            try {
                baydnOption = new Gson().fromJson(oss, BaydnHelper.BaydnOption.class);
                // The mediaCode is handed to HiVoiceDebugManager as soon as it is parsed, before
                // any upload.
                if (baydnOption != null && baydnOption.mediaCode != null) {
                    //设置 mediaCode
                    HiVoiceDebugManager.getInstance().setMediaCode(baydnOption.mediaCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notifyRecordFailed("oss options is null");
        }

        String hivoice = uri.getQueryParameter("hivoice");
        if (hivoice != null) {
            try {
                uniSoundOption = new Gson().fromJson(
                        hivoice,
                        com.solvilix.biz.web.handler.audio.unisound.UniSoundUploadHelper.UniSoundOption.class
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notifyRecordFailed("unisound options is null");
        }
    }

    /**
     * An explicit "enabled" wins; otherwise the flag follows hasPromptAudio, e.g.
     * promptAudio={"enabled":false} turns playback off even when the config has a prompt url.
     */
    private PromptAudioFlag parsePromptAudio(Uri uri) {
        String promptAudio = uri.getQueryParameter("promptAudio");
        if (promptAudio == null) {
            return new PromptAudioFlag(hasPromptAudio ? true: false);
        }
        try {
            PromptAudioOptions opts = new Gson().fromJson(promptAudio, PromptAudioOptions.class);
            if (opts != null && opts.enabled != null) {
                return new PromptAudioFlag(opts.enabled);
            }
        } catch (Exception e) {
            Log.w("RecordWebListener", "parse promptAudio failed: " + e.getMessage());
        }
        // 解析失败或未指定时，回退到默认策略
        return new PromptAudioFlag(hasPromptAudio ? true: false);
    }

    /**
     * A missing parameter or a Gson error leaves prepareConfig unchanged; Gson gives null for JSON
     * null, which clears it.
     */
    private void parseRecorderOption(Uri uri) {
        String recorderOptions = uri.getQueryParameter("recorder");
        if (recorderOptions == null) {
            return;
        }
        try {
            prepareConfig = new Gson().fromJson(recorderOptions, PrepareConfig.class);
        } catch (Exception e) {
            Log.e("RecordWebListener", "parse recorder options failed", e);
        }
    }

    /**
     * Uses the page's explanation text when it is not blank, else a built-in message; if the
     * helper does not take the request, the system dialog is asked for directly with code 4096.
     */
    private void requestRecordPermission() {
        if (webView == null) return;
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(activity);
        }

        String explain = null;
        if (prepareConfig != null) {
            explain = prepareConfig.permissionExplainMessage;
        }
        if (explain == null || StringsKt.isBlank(explain)) {
            explain = "麦克风权限：用于当前页面的录音功能；拒绝后无法录音。";
        }

        // 优先通过 explain dialog 申请
        if (permissionHelper.requestPermissions(4096,
                new String[]{Manifest.permission.RECORD_AUDIO}, Collections.singletonMap(Manifest.permission.RECORD_AUDIO, explain),
                this::requestPermissions, null)) {
            return;
        }

        //未处理时直接申请权限
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                4096);
    }

    /**
     * Passed to PermissionHelper as the call it uses to ask the system for permissions.
     */
    private void requestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * The engine is chosen and its listener attached before the permission check; without
     * permission, processing is cleared, the page is told, and a request is started, and this call
     * records nothing.
     */
    private void startRecording() {
        if (processing) {
            Log.w("RecordWebListener", "Already processing, ignore this call");
            return;
        }
        if (engine != null && engine.isRecording()) {
            Log.w("RecordWebListener", "Already recording, ignore this call");
            return;
        }
        processing = true;

        // 1. 切换引擎
        String requestEngineName = prepareConfig != null ? prepareConfig.engine : null;
        prepareEngine(requestEngineName);

        // 2. 注册引擎监听器
        engine.setListener(createEngineListener());

        // 3. 检查录音权限
        if (!hasRecordPermission()) {
            processing = false;
            notifyPermissionDenied();
            requestRecordPermission();
            return;
        }

        // 4. 开始录音
        try {
            // Prepares here when no prepare URL ran or prepareEngine just swapped in a new engine.
            if (!engine.isPrepared()) {
                engine.prepare(prepareConfig);
            }
            // 这里获取 promptAudioFlag
            PromptAudioFlag flag = promptAudioFlag != null ? promptAudioFlag : new PromptAudioFlag(hasPromptAudio ? true: false);
            // A new file path per call; the stored prompt-audio flag wins, otherwise the default
            // from hasPromptAudio is used.
            engine.start(new File(newRecordFilePath()), flag);
        } catch (Exception e) {
            // A failed start clears processing so the page can call start again.
            processing = false;
            Log.e("RecordWebListener", "Start record failed", e);
            notifyRecordFailed("Start record failed: " + e.getMessage());
        }
    }

    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Skipped silently when no oss option was parsed; the success value is passed on as the upload
     * url.
     */
    private void uploadBaydn(String filePath) {
        if (baydnOption == null) {
            return;
        }
        BaydnHelper.upload(activity, baydnOption.mediaCode, new File(filePath))
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(signature -> {
                            onBaydnUploaded(filePath, signature);
                        },
                        this::onBaydnUploadFailed
                );
    }

    /**
     * Skipped silently without a hivoice option; the upload sends the option's maps, while copies,
     * the file size and the current engine name are bound into the callbacks for logging and debug
     * records.
     */
    private void uploadUniSound(String filePath) {
        if (uniSoundOption == null) {
            return;
        }

        final File file = new File(filePath);
        // -1 marks a file that does not exist when the upload starts.
        final long fileSize = file.exists() ? file.length() : -1;
        final String engineName = this.engineName;
        final Map headers = copyMap(uniSoundOption.header);
        final Map body = copyMap(uniSoundOption.body);

        Log.d("RecordWebListener", "[hivoice] upload start engine=" + engineName +
                " file=" + filePath +
                " size=" + fileSize +
                " headers=" + (headers != null ? headers.keySet() : null) +
                " body=" + body);

        com.solvilix.biz.web.handler.audio.unisound.UniSoundUploadHelper.upload(activity, uniSoundOption.header, uniSoundOption.body, file)
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(
                        new UploadSuccessCallback(this, engineName, filePath, fileSize, headers, body),
                        new UploadFailureCallback(this, engineName, filePath, fileSize, headers, body)
                );
    }

    /**
     * A public static entry point so UploadFailureCallback, a separate class, can reach the
     * private failure handler.
     */
    public static void dispatchUploadFailure(RecordWebListener listener, String engineName, String filePath, long fileSize,
            Map headers, Map body, Throwable e) {
        listener.onUniSoundUploadFailed(engineName, filePath, fileSize, headers, body, e);
    }

    /**
     * A public static entry point so UploadSuccessCallback can reach the private success handler.
     */
    public static void dispatchUploadSuccess(RecordWebListener listener, String engineName, String filePath, long fileSize,
            Map headers, Map body, HiVoiceUploadResult result) {
        listener.onUniSoundUploaded(engineName, filePath, fileSize, headers, body, result);
    }

    /**
     * A shallow copy; null stays null.
     */
    private static Map<String, String> copyMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        return new HashMap<>(map);
    }

    /**
     * A null name becomes "default"; if the current engine has the same name it is reused,
     * otherwise it is released (failures only logged) and the factory builds a new one, e.g.
     * "default" then "x" releases the first engine.
     */
    private void prepareEngine(String reqEngineName) {
        if (reqEngineName == null) {
            reqEngineName = "default";
        }
        if (this.engine != null) {
            if (reqEngineName.equals(this.engineName)) {
                return;
            }
            try {
                this.engine.release();
            } catch (Exception e) {
                Log.w("RecordWebListener", "release stale engine failed", e);
            }
            this.engine = null;
        }
        this.engine = RecordEngineFactory.create(activity.getApplicationContext(), reqEngineName);
        this.engineName = reqEngineName;
    }

    /**
     * A new listener for each prepare or start; its callbacks turn engine events into page
     * notifications and uploads.
     */
    private RecordEngine.RecordEngineListener createEngineListener() {
        return new RecordEngine.RecordEngineListener() {
            @Override
            public void onRecordStarted() {
                notifyRecordStarted();
            }

            @Override
            public void onRecordFinished(String filePath) {
                // Both uploads only subscribe here and finish later, so processing is cleared
                // while they are still running and a new start may begin.
                uploadBaydn(filePath);
                uploadUniSound(filePath);
                processing = false;
            }

            @Override
            public void onVolume(double volume) {
                notifyVolume(volume);
            }

            @Override
            public void onPrepared() {
                notifyPrepared();
            }

            @Override
            public void onRecordFailed(String errorMessage) {
                notifyRecordFailed(errorMessage);
                processing = false;
            }

            @Override
            public void onPrepareFailed(String errorMessage) {
                notifyPrepareFailed(errorMessage);
            }
        };
    }
}
