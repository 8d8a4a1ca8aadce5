/*
 * Debug screen for speech scoring that records a clip, uploads it for scoring, and lists every
 * scored attempt with playback, copy and compare actions. A tap on the record button creates or
 * reuses a RecordEngine and calls prepare; the listener then starts recording in onPrepared, flags
 * the running state in onRecordStarted, and hands the finished file to uploadToUniSound. Each
 * upload result, success or failure, becomes a HiVoiceDebugRecord stored in the
 * HiVoiceDebugManager singleton, and the list is rebuilt from there. The recording and uploading
 * flags decide what the single record button does and shows, and a parallel baydn upload later
 * attaches a CDN URL to the matching record.
 */
package com.solvilix.biz.web.handler.audio.unisound;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.common.utils.StorageUtils;
import com.solvilix.biz.web.handler.audio.baydn.BaydnHelper;
import com.solvilix.biz.web.handler.audio.record.engine.PrepareConfig;
import com.solvilix.biz.web.handler.audio.record.engine.RecordEngine;

import hivoice.HiVoiceDebugManager;
import recorder.PromptAudioFlag;
import recorder.RecordEngineFactory;
import app.res3.IdRes2;
import app.res3.LayoutIds;
import rx.schedulers.Schedulers;
import app.scheduler.MainSchedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * HiVoice 评测调试页：录音、上传评测，并列出本地录音与云端评测结果。
 */
public class HiVoiceDebugActivity extends BizActivity {

    /**
     * Request code that onRequestPermissionsResult matches, so it only reacts to the microphone
     * request made in startRecognition.
     */
    private static final int PERMISSION_REQUEST_AUDIO = 0x4321;
    private static final String TAG = "HiVoiceDebug";

    private LinearLayout recordContainer;
    private TextView summaryText;
    private TextView recordStatus;
    private EditText targetInput;
    private EditText modeInput;
    private EditText coefInput;
    private RadioGroup engineGroup;
    private CheckBox promptCheck;
    private Button recordButton;
    /**
     * Formats record timestamps for the list rows and the compare text; it is only used from UI
     * callbacks, which all run on the main thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Player for the prompt sound, kept separate from localPlayer so playing a saved clip never
     * cuts off the prompt during recording.
     */
    private MediaPlayer promptPlayer;
    /**
     * Engine reused across recordings while the selected engine type matches currentEngine; it is
     * null before the first recording and after releaseEngine.
     */
    private com.solvilix.biz.web.handler.audio.record.engine.RecordEngine recordEngine;
    private String currentEngine;
    private String lastRecordPath;
    private MediaPlayer localPlayer;
    /**
     * True from onRecordStarted until the engine reports finish or failure, or stop throws; it
     * decides whether the button starts or stops.
     */
    private boolean recording;
    /**
     * True from upload start until showResult runs; while set, the record button is disabled and
     * taps are rejected.
     */
    private boolean uploading;

    /**
     * Record picked as side A of a comparison; it stays null until the first compare tap and is
     * cleared after the dialog opens or the same record is tapped again.
     */
    @Nullable
    private HiVoiceDebugRecord selectedRecord;

    /**
     * Opens the debug screen from any context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HiVoiceDebugActivity.class);
        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK or the platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.biz_activity_hivoice_debug);
        recordContainer = findViewById(IdRes2.biz_hivoice_debug_container);
        summaryText = findViewById(IdRes2.biz_hivoice_debug_summary);
        targetInput = findViewById(IdRes2.biz_hivoice_debug_target_input);
        modeInput = findViewById(IdRes2.biz_hivoice_debug_mode_input);
        coefInput = findViewById(IdRes2.biz_hivoice_debug_coef_input);
        engineGroup = findViewById(IdRes2.biz_hivoice_debug_engine_group);
        promptCheck = findViewById(IdRes2.biz_hivoice_debug_prompt_check);
        recordButton = findViewById(IdRes2.biz_hivoice_debug_record_btn);
        recordStatus = findViewById(IdRes2.biz_hivoice_debug_record_status);

        // Each click handler reports the tap to SensorsDataAutoTrackHelper after doing its own
        // work.
        findViewById(IdRes2.biz_hivoice_debug_refresh).setOnClickListener(v -> {
                refreshRecordList();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
});
        findViewById(IdRes2.biz_hivoice_debug_clear).setOnClickListener(v -> {
                // Clears the stored records and the pending comparison pick together, so the
                // summary never reports a selection that no longer appears in the list.
                HiVoiceDebugManager.getInstance().clear();
                selectedRecord = null;
                refreshRecordList();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
});
        recordButton.setOnClickListener(v -> {
            onRecordButtonClick();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        setStatus("idle");

        refreshRecordList();
    }

    @Override
    protected void onDestroy() {
        // Releases both players and the engine so no audio resource outlives the screen;
        // releaseEngine also nulls recordEngine, and onPrepared checks for that.
        releasePlayer();
        releasePromptPlayer();
        releaseEngine();
        super.onDestroy();
    }

    private void onRecordButtonClick() {
        // The upload check comes first, so a tap during upload neither stops nor starts anything.
        if (uploading) {
            showToast("上传中，请稍候");
            return;
        }
        if (recording) {
            stopRecording();
        } else {
            startRecognition();
        }
    }

    /**
     * Starts the two-step start: it prepares the engine here, and the actual recording begins in
     * the listener's onPrepared callback.
     */
    private void startRecognition() {
        String target = targetInput.getText().toString().trim();
        if (target.isEmpty()) {
            showToast("请输入目标词");
            return;
        }
        // Without the microphone permission it asks for it and returns; onRequestPermissionsResult
        // calls this method again once the user grants it.
        if (!hasRecordPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_AUDIO);
            return;
        }
        // Any radio choice other than the aec button, including no selection, falls back to the
        // "default" engine.
        String engine = engineGroup.getCheckedRadioButtonId() == IdRes2.biz_hivoice_debug_engine_aec
                ? "aec"
                : "default";
        prepareEngine(engine);
        PrepareConfig config = new PrepareConfig();
        config.engine = engine;
        // The prompt URL goes into the config for either engine; the page plays it itself only for
        // the default engine (see onRecordStarted).
        if (promptCheck.isChecked()) {
            PrepareConfig.PromptAudio promptAudio = new PrepareConfig.PromptAudio();
            promptAudio.url = PROMPT_AUDIO_URL;
            config.promptAudio = promptAudio;
        }
        // A new listener is attached before every prepare, so callbacks always act on this
        // activity's current fields.
        recordEngine.setListener(createRecorderCallback());
        try {
            recordEngine.prepare(config);
        } catch (Exception e) {
            Log.e(TAG, "prepare failed", e);
            showToast("prepare 失败: " + e.getMessage());
        }
    }

    /**
     * Common end of an upload, reached from both the success and the failure path: it clears
     * uploading, re-enables the button and reloads the list so the new record shows.
     */
    private void showResult(String statusText) {
        uploading = false;
        updateRecordButton();
        setStatus(statusText);
        refreshRecordList();
    }

    /**
     * Plays a local path or a remote URL (cloud and CDN buttons reuse it); an empty argument does
     * nothing.
     */
    private void playLocalFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Drops any earlier playback first, so only one clip plays at a time.
        releasePlayer();
        Log.d(TAG, "[hivoice-debug] play start: " + path);
        try {
            localPlayer = new MediaPlayer();
            localPlayer.setDataSource(path);
            localPlayer.setOnPreparedListener(this::onPlayerPrepared);
            localPlayer.setOnCompletionListener(this::onPlayerCompletion);
            localPlayer.setOnErrorListener(this::onPlayerError);
            // Preparation runs asynchronously; onPlayerPrepared starts playback, and the
            // completion or error callback releases the player.
            localPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "play failed: " + path, e);
            showToast("播放失败: " + e.getMessage());
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (localPlayer != null) {
            try {
                localPlayer.release();
            } catch (Throwable ignored) {
            }
            localPlayer = null;
        }
    }

    /**
     * Streams the prompt sound and releases it when it finishes or fails.
     */
    private void playPrompt() {
        releasePromptPlayer();
        try {

                promptPlayer = new MediaPlayer();
                promptPlayer.setDataSource(PROMPT_AUDIO_URL);
                // Playback begins as soon as async preparation ends, with no extra handling.
                promptPlayer.setOnPreparedListener(MediaPlayer::start);
                promptPlayer.setOnCompletionListener(this::onPromptCompletion);
                promptPlayer.setOnErrorListener(this::onPromptError);
                promptPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "[hivoice-debug] prompt play failed", e);
            releasePromptPlayer();
        }
    }

    /**
     * Asks the engine to stop; the recording flag is left set until onRecordFinished or
     * onRecordFailed arrives.
     */
    private void stopRecording() {
        if (recordEngine == null) {
            return;
        }
        try {
            recordEngine.stop();
            setStatus("stopping...");
        } catch (Exception e) {
            Log.e(TAG, "stop failed", e);
            showToast("stop 失败: " + e.getMessage());
            // If stop throws, no finish callback is expected, so the flag is reset here to let the
            // button start a new recording.
            recording = false;
            updateRecordButton();
        }
    }

    private void releaseEngine() {
        if (recordEngine != null) {
            try {
                recordEngine.release();
            } catch (Throwable ignored) {
            }
            recordEngine = null;
            // Clearing currentEngine makes the next prepareEngine call build a fresh engine.
            currentEngine = null;
        }
    }

    private void releasePromptPlayer() {
        if (promptPlayer != null) {
            try {
                promptPlayer.release();
            } catch (Throwable ignored) {
            }
            promptPlayer = null;
        }
    }

    /**
     * Rebuilds the whole list from the manager on every call, so rows always match the stored
     * records and the current comparison pick.
     */
    private void refreshRecordList() {
        recordContainer.removeAllViews();

        List<HiVoiceDebugRecord> records = HiVoiceDebugManager.getInstance().getRecords();
        summaryText.setText("共 " + records.size() + " 条记录"
                + (selectedRecord != null ? "（已选 1 条待对比）" : ""));
        // With no records the list shows a grey placeholder text instead of rows.
        if (records.isEmpty()) {
            TextView emptyView = new TextView(this);
            emptyView.setText("暂无评测记录");
            emptyView.setTextColor(0xFF888888);
            emptyView.setPadding(24, 48, 24, 48);
            recordContainer.addView(emptyView);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (HiVoiceDebugRecord r : records) {
            View item = inflater.inflate(LayoutIds.biz_item_hivoice_debug, recordContainer, false);
            bindRecordItem(item, r);
            recordContainer.addView(item);
        }
    }

    /**
     * Fills one row and wires its buttons; the listeners capture this record and its URLs as they
     * were at bind time.
     */
    private void bindRecordItem(View item, HiVoiceDebugRecord r) {
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_score)).setText(String.valueOf(r.score));
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_timestamp)).setText(dateFormat.format(new Date(r.timestamp)));
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_engine))
                .setText("engine=" + (r.engineName != null ? r.engineName : "?"));
        String target = r.targetText();
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_target)).setText("目标: " + target);
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_recognized))
                .setText("识别: " + (r.userText != null ? r.userText : "<空>"));
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_file)).setText(
                "本地: " + (r.localFilePath != null ? r.localFilePath : "<无>")
                        + "  " + formatFileSize(r.localFileSize));
        // The cloud URL comes from the record's session info; a record without one (for example, a
        // failed upload) shows the missing session-id marker.
        String audioPlayUrl = r.sessionInfo != null ? r.sessionInfo.audioPlayUrl : null;
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_url)).setText(
                "云端: " + (audioPlayUrl != null ? audioPlayUrl : "<无 session-id>"));
        String cdnUrl = r.cdnUrl;
        ((TextView) item.findViewById(IdRes2.biz_hivoice_item_cdn))
                .setText("CDN: " + (cdnUrl != null ? cdnUrl : "<无>"));
        TextView errorView = item.findViewById(IdRes2.biz_hivoice_item_error);
        if (r.errorMessage != null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText("error: " + r.errorMessage);
        } else {
            errorView.setVisibility(View.GONE);
        }
        Button playLocal = item.findViewById(IdRes2.biz_hivoice_item_play_local);
        Button playCloud = item.findViewById(IdRes2.biz_hivoice_item_play_cloud);
        Button playCdn = item.findViewById(IdRes2.biz_hivoice_item_play_cdn);
        Button copyUrl = item.findViewById(IdRes2.biz_hivoice_item_copy_url);
        Button copyJson = item.findViewById(IdRes2.biz_hivoice_item_copy_json);
        Button compareBtn = item.findViewById(IdRes2.biz_hivoice_item_compare);

        // Local playback is enabled only if the file still exists when the row is bound; a cache
        // file deleted later leaves the button enabled until the next refresh.
        playLocal.setEnabled(r.localFilePath != null
                && new java.io.File(r.localFilePath).exists());
        playLocal.setOnClickListener(v -> {
                playLocalFile(r.localFilePath);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
});

        playCloud.setEnabled(!TextUtils.isEmpty(audioPlayUrl));
        playCloud.setOnClickListener(v -> {
                playLocalFile(audioPlayUrl);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
});

        playCdn.setEnabled(!TextUtils.isEmpty(cdnUrl));
        playCdn.setOnClickListener(v -> {
                playLocalFile(cdnUrl);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
});

        copyUrl.setEnabled(!TextUtils.isEmpty(audioPlayUrl));
        copyUrl.setOnClickListener(v -> {
                copyToClipboard("hivoice_url", audioPlayUrl);
            showToast("已复制云端 URL");
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
});
        copyJson.setEnabled(!TextUtils.isEmpty(r.responseJson));
        copyJson.setOnClickListener(v -> {
                copyToClipboard("hivoice_json", r.responseJson);
            showToast("已复制响应 JSON");
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
});

        // The compare button is always enabled; toggleCompareSelection decides if this tap
        // selects, cancels or opens the dialog.
        compareBtn.setOnClickListener(v -> {
            toggleCompareSelection(r);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    /**
     * Reuses the existing engine if it is the same type, otherwise releases it and creates a new
     * one from the factory with the application context.
     */
    private void prepareEngine(String engine) {
        if (recordEngine != null && engine.equals(currentEngine)) {
            return;
        }
        releaseEngine();
        recordEngine = RecordEngineFactory.create(getApplicationContext(), engine);
        currentEngine = engine;
    }

    @NonNull
    private static Map<String, String> buildUploadHeaders(String scoreCoefficient) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("session-id", UUID.randomUUID().toString());
        headers.put("appkey", HIVOICE_APP_KEY);
        headers.put("score-coefficient", scoreCoefficient);
        headers.put("device-id", "");
        headers.put("repeat", "0");
        return headers;
    }
    /**
     * Turns a scoring response into a stored record; a null result leaves responseJson and
     * sessionInfo null, and score and user text are parsed from whatever JSON is present.
     */
    private void onUploadSuccess(String engineName, String filePath, long fileSize,
                                 Map headers, Map body, HiVoiceUploadResult result) {
                                 String responseJson = result != null ? result.responseJson : null;
                                 HiVoiceSessionInfo sessionInfo = result != null ? result.sessionInfo : null;
        int score = HiVoiceDebugManager.parseScore(responseJson);
        String userText = HiVoiceDebugManager.parseUserText(responseJson);
        Log.d(TAG, "[hivoice-debug] upload success score=" + score
                + " userText=" + userText
                + " audioUrl=" + (sessionInfo != null ? sessionInfo.audioPlayUrl : null));
        // The record's error field is null here, which is what makes the list hide its error line.
        HiVoiceDebugManager.getInstance().addRecord(new HiVoiceDebugRecord(
                System.currentTimeMillis(), engineName, filePath, fileSize,
                headers, body, responseJson, sessionInfo, null, score, userText));
        showResult("完成 score=" + score + " 识别=" + (userText == null ? "<空>" : userText)
                + " 文件=" + fileSize + "B");
    }

    /**
     * Stores a failed attempt with no response or session info, score -1 and the error message (or
     * "unknown" when no throwable is given), so failures stay in the list too.
     */
    private void onUploadFailure(String engineName, String filePath, long fileSize,
                                 Map headers, Map body, Throwable tr) {
        String msg = tr != null ? tr.getMessage() : "unknown";
        Log.e(TAG, "[hivoice-debug] upload failed", tr);
        HiVoiceDebugManager.getInstance().addRecord(new HiVoiceDebugRecord(
                System.currentTimeMillis(), engineName, filePath, fileSize,
                headers, body, null, null, msg, -1, null));
        showResult("失败: " + msg);
    }
    /**
     * baydn 上传完成后，把 CDN URL 按本地文件路径存入调试记录，并刷新列表。
     */
    private void onBaydnUploaded(String localFilePath, String cdnUrl) {
        if (cdnUrl == null) {
            Log.w(TAG, "[hivoice-debug] baydn returned null url");
            return;
        }
        // The record is found by its local file path, which is the link between this upload and
        // the scoring upload started for the same file.
        HiVoiceDebugManager.getInstance().updateCdnUrl(localFilePath, cdnUrl);
        Log.d(TAG, "[hivoice-debug] baydn success file=" + localFilePath + " url=" + cdnUrl);
        refreshRecordList();
    }

    /**
     * Reads the form, fills in defaults, and starts the scoring upload and the baydn upload for
     * one finished recording.
     */
    private void uploadToUniSound(String filePath) {
        String target = targetInput.getText().toString().trim();
        String mode = modeInput.getText().toString().trim();
        String coefficient = coefInput.getText().toString().trim();
        // Empty fields fall back to target "brother", mode "E" and coefficient "1.4"; for example,
        // leaving every field blank sends text=brother, mode=E, score-coefficient=1.4.
        if (target.isEmpty()) {
            target = "brother";
        }
        if (mode.isEmpty()) {
            mode = "E";
        }
        if (coefficient.isEmpty()) {
            coefficient = "1.4";
        }
        Map<String, String> headers = buildUploadHeaders(coefficient);
        Map<String, String> body = new HashMap<>();
        body.put("text", target);
        body.put("mode", mode);
        // The engine name is captured now, so the record names the engine that made this recording
        // even if the engine changes before the upload ends.
        String engine = currentEngine;
        File file = new File(filePath);
        // A missing file gives size -1, which formatFileSize shows as an empty string.
        long fileSize = file.exists() ? file.length() : -1L;
        // Copies of the header and body maps go to the log and to the stored record, separate from
        // the maps passed to the upload helper.
        final Map<String, String> headersCopy = new LinkedHashMap<>(headers);
        final Map<String, String> bodyCopy = new HashMap<>(body);
        uploading = true;
        updateRecordButton();
        setStatus("上传中… session-id=" + headersCopy.get("session-id"));

        // 同时把本地录音上传到 baydn，拿到 CDN URL 后存入调试记录
        uploadToBaydn(filePath);

        Log.d(TAG, "[hivoice-debug] upload start engine=" + engine
                + " file=" + filePath + " size=" + fileSize
                + " headers=" + headersCopy + " body=" + bodyCopy);
        // The upload runs on the io scheduler and its result is delivered on the main scheduler,
        // so both callbacks can touch views directly.
        UniSoundUploadHelper.upload(this, headers, body, file)
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(result -> onUploadSuccess(engine, filePath, fileSize,
                                headersCopy, bodyCopy, result),
                        tr -> onUploadFailure(engine, filePath, fileSize,
                                headersCopy, bodyCopy, tr));
    }

    /**
     * 异步把本地录音上传到 baydn，成功后把 CDN URL 存入调试记录。
     * 失败只打日志，不影响 UI。
     */
    private void uploadToBaydn(String localFilePath) {
        // The baydn upload needs a media code that the manager must already hold; without it the
        // upload is skipped and only a warning is logged.
        String mediaCode = HiVoiceDebugManager.getInstance().getMediaCode();
        if (mediaCode == null) {
            Log.w(TAG, "[hivoice-debug] skip baydn upload: mediaCode 尚未捕获，先在 H5 跑一次评测");
            return;
        }
        BaydnHelper.upload(getApplicationContext(), mediaCode, new java.io.File(localFilePath))
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(url -> onBaydnUploaded(localFilePath, url),
                        HiVoiceDebugActivity::logBaydnFailure);
    }

    /**
     * Uploading wins over recording: during an upload the button is disabled whatever the
     * recording flag says.
     */
    private void updateRecordButton() {
        if (uploading) {
            recordButton.setEnabled(false);
            recordButton.setText("上传中");
            return;
        }
        recordButton.setEnabled(true);
        recordButton.setText(recording ? "停止" : "开始录音");
    }

    private void setStatus(String text) {
        recordStatus.setText(text);
    }

    /**
     * Handles a compare tap in three cases: the first pick is stored; tapping the same record
     * again cancels it; a different record opens the A/B dialog with the earlier pick as A.
     */
    private void toggleCompareSelection(HiVoiceDebugRecord record) {
        if (selectedRecord == null) {
            selectedRecord = record;
            showToast("已选第 1 条，点另一条 [对比] 弹出对照");
            refreshRecordList();
            return;
        }
        // Records are matched by reference, not by content.
        if (selectedRecord == record) {
            selectedRecord = null;
            showToast("已取消对比选择");
            refreshRecordList();
            return;
        }
        HiVoiceDebugRecord other = selectedRecord;
        // The selection is cleared before the dialog opens, so the next compare tap starts a new
        // pair.
        selectedRecord = null;
        showCompareDialog(other, record);
        refreshRecordList();
    }

    private void showCompareDialog(HiVoiceDebugRecord a, HiVoiceDebugRecord b) {
        String message = "【A】" + formatRecord(a)
                + "\n\n【B】" + formatRecord(b);
        new AlertDialog.Builder(this)
                .setTitle("对比")
                .setMessage(message)
                .setPositiveButton("关闭", null)
                .setNeutralButton("复制对比", (dialog, which) -> {
                    copyToClipboard("hivoice_compare", message);
                    showToast("已复制对比文本");
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                })
                .show();
    }

    /**
     * Builds the multi-line text for one side of the comparison; the same string is shown in the
     * dialog and copied by the neutral button.
     */
    private String formatRecord(HiVoiceDebugRecord r) {
        String cloud = r.sessionInfo != null ? r.sessionInfo.audioPlayUrl : null;
        return "时间: " + dateFormat.format(new Date(r.timestamp))
                + "\n引擎: " + r.engineName
                + "\n目标: " + r.targetText()
                + "\n识别: " + (r.userText != null ? r.userText : "<空>")
                + "\n分数: " + r.score
                + "\n本地: " + r.localFilePath + " " + formatFileSize(r.localFileSize)
                + "\n云端: " + (cloud != null ? cloud : "<无>")
                + "\nCDN: " + (r.cdnUrl != null ? r.cdnUrl : "<无>")
                + (r.errorMessage != null ? "\n错误: " + r.errorMessage : "");
    }

    /**
     * Shows byte counts in whole units, rounded down: 800 gives "(800 B)", 1536 gives "(1 KB)",
     * 3145728 gives "(3 MB)"; negative sizes, meaning the file was missing, give an empty string.
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 0) {
            return "";
        }
        if (bytes < 1024) {
            return "(" + bytes + " B)";
        }
        if (bytes < 1024L * 1024) {
            return "(" + bytes / 1024 + " KB)";
        }
        return "(" + bytes / 1024 / 1024 + " MB)";
    }

    private void copyToClipboard(String label, String text) {
        // Null text is ignored, so a copy button tapped for a missing value changes nothing,
        // though the caller still shows its toast.
        if (text == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_AUDIO) {
            // An empty results array, which the platform returns when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecognition();
            } else {
                showToast("没有录音权限");
            }
        }
    }

    private com.solvilix.biz.web.handler.audio.record.engine.RecordEngine.RecordEngineListener createRecorderCallback() {
        return new com.solvilix.biz.web.handler.audio.record.engine.RecordEngine.RecordEngineListener() {
            @Override
            public void onRecordFinished(String filePath) {
                recording = false;
                updateRecordButton();
                releasePromptPlayer();
                uploadToUniSound(filePath);
            }

            @Override
            public void onVolume(double amplitude) {
            }

            @Override
            public void onRecordFailed(String err) {
                recording = false;
                updateRecordButton();
                setStatus("idle");
                releasePromptPlayer();
                showToast("录音失败: " + err);
            }

            @Override
            public void onRecordStarted() {
                recording = true;
                updateRecordButton();
                setStatus("录音中…");
                // The page plays the prompt only for the default engine; with the aec engine it
                // does not play it here.
                if (promptCheck.isChecked() && "default".equals(currentEngine)) {
                    playPrompt();
                }
            }

            @Override
            public void onPrepared() {
                // Guards against a callback that arrives after onDestroy has released the engine.
                if (recordEngine == null) {
                    return;
                }
                try {
                    // Each recording gets a new timestamped .aac file in the public cache
                    // directory, so earlier clips remain playable from their rows.
                    lastRecordPath = StorageUtils.getPublicDir(StorageUtils.Type.TYPE_CACHE) + File.separator
                            + "hivoice_debug_" + System.currentTimeMillis() + ".aac";
                    boolean usePrompt = promptCheck.isChecked();
                    recordEngine.start(
                            new File(lastRecordPath),
                            new PromptAudioFlag(usePrompt)
                    );
                } catch (Exception e) {
                    Log.e(TAG, "startRecord failed", e);
                    showToast("startRecord 失败: " + e.getMessage());
                }
            }

            @Override
            public void onPrepareFailed(String err) {
                // A prepare failure only resets the status; the recording flag was never set, so
                // the button stays in its start state.
                showToast("prepare 失败: " + err);
                setStatus("idle");
            }
        };
    }

    /** 提示音地址：写入 PrepareConfig，default 引擎下另由本页播放。 */
    private static final String PROMPT_AUDIO_URL =
            "https://media-audio.example/prompt.mp3";

    /**
     * Sent as the appkey header on every scoring upload.
     */
    private static final String HIVOICE_APP_KEY = "YOUR_HIVOICE_APP_KEY";

    private static void logBaydnFailure(Throwable tr) {
        Log.e(TAG, "[hivoice-debug] baydn upload failed", tr);
    }

    private void onPlayerPrepared(MediaPlayer mp) {
        // The duration in milliseconds is shown in a toast before playback starts.
        int duration = mp.getDuration();
        Log.d(TAG, "[hivoice-debug] play prepared duration=" + duration + "ms");
        showToast("播放中 " + duration + "ms");
        mp.start();
    }

    private void onPlayerCompletion(MediaPlayer mp) {
        Log.d(TAG, "[hivoice-debug] play complete");
        releasePlayer();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener; the player is released here instead.
     */
    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "[hivoice-debug] play error what=" + what + " extra=" + extra);
        showToast("播放失败 what=" + what + " extra=" + extra);
        releasePlayer();
        return true;
    }

    private void onPromptCompletion(MediaPlayer mp) {
        releasePromptPlayer();
    }

    /**
     * Prompt errors are logged and the player is released without a toast, so a failed prompt does
     * not interrupt recording.
     */
    private boolean onPromptError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "[hivoice-debug] prompt play err what=" + what + " extra=" + extra);
        releasePromptPlayer();
        return true;
    }
}
