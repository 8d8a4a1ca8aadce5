/*
 * prepare only checks that the device accepts this format and reports the outcome on the main
 * thread. start opens the recorder on the caller's thread, starts the prompt and spawns a
 * record-engine thread running run, which writes a placeholder header, streams PCM and loudness
 * until the recording flag drops, then fills in the real header and frees the recorder. stop and
 * cancel only clear that flag; the loop ends after its current read. Every listener callback and
 * all prompt handling go through the main-thread handler.
 */
package recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.solvilix.biz.web.handler.audio.record.engine.PrepareConfig;
import com.solvilix.biz.web.handler.audio.record.engine.RecordEngine;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import logging.Logger;

/**
 * Records 16 kHz mono 16-bit sound from the microphone with AudioRecord into a WAV file (what
 * the speech evaluation takes), reporting loudness as it goes. With echo cancelling on, the
 * platform's AcousticEchoCanceler is attached where the device has one. The prompt, when asked
 * for, plays through MediaPlayer while recording.
 */
final class AudioRecordEngine implements RecordEngine {

    private static final String TAG = "AudioRecordEngine";
    /**
     * 16000 samples of 2 bytes each make 32000 bytes per second, the byte rate written into the
     * header.
     */
    private static final int SAMPLE_RATE = 16000;

    private final Context context;
    private final boolean echoCancel;
    /**
     * Listener callbacks are all posted here, so the listener is always called on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    @Nullable
    private RecordEngineListener listener;
    @Nullable
    private PrepareConfig config;
    private boolean prepared;
    /**
     * Written by the caller and read by the record thread, hence volatile; the loop checks
     * recording between reads.
     */
    private volatile boolean recording;
    private volatile boolean cancelled;
    @Nullable
    private Thread thread;
    @Nullable
    private MediaPlayer prompt;

    AudioRecordEngine(Context context, boolean echoCancel) {
        this.context = context.getApplicationContext();
        this.echoCancel = echoCancel;
    }

    @Override
    public void setListener(RecordEngineListener listener) {
        this.listener = listener;
    }

    @Override
    public void prepare(PrepareConfig config) {
        this.config = config;
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the format is unsupported; then
        // prepared stays false and start throws.
        if (size <= 0) {
            prepared = false;
            post(() -> {
                if (listener != null) listener.onPrepareFailed("audio record not supported: " + size);
            });
            return;
        }
        prepared = true;
        post(() -> {
            if (listener != null) listener.onPrepared();
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start(File file, PromptAudioFlag flag) {
        if (!prepared) {
            throw new IllegalStateException("not prepared");
        }
        if (recording) {
            throw new IllegalStateException("already recording");
        }
        // Waits for the previous record thread to write its header and release its recorder before
        // a new recorder is opened; if interrupted, the flag is restored and start goes on without
        // waiting.
        Thread previous = thread;
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        // At least 16000 / 5 * 2 = 6400 bytes, which is 3200 samples or 200 ms; each read takes up
        // to this many bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5 * 2);
        AudioRecord record = new AudioRecord(
                echoCancel ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A recorder that failed to initialize is released before throwing, so nothing stays open.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("audio record not initialized");
        }
        // create may return null even when the effect is reported available, hence the null check.
        AcousticEchoCanceler canceler = echoCancel && AcousticEchoCanceler.isAvailable()
                ? AcousticEchoCanceler.create(record.getAudioSessionId()) : null;
        if (canceler != null) {
            canceler.setEnabled(true);
        }
        record.startRecording();
        // recording must be true before the thread starts or its loop would exit at once;
        // cancelled is reset so a cancel left over from the last recording does not delete this
        // file.
        recording = true;
        cancelled = false;
        // Any prompt still held is released before a new one is started.
        stopPrompt();
        startPrompt(flag);
        post(() -> {
            if (listener != null) listener.onRecordStarted();
        });
        // run compares this field with its own thread to learn whether it still owns the prompt.
        thread = new Thread(() -> run(record, canceler, file, bufferSize), "record-engine");
        thread.start();
    }

    private void run(AudioRecord record, @Nullable AcousticEchoCanceler canceler, File file, int bufferSize) {
        String error = null;
        // setLength(0) is needed because opening with "rw" keeps the old contents of a longer
        // existing file.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            // Reserves the 44-byte header; it is written after the loop, once the data length is
            // known.
            out.write(new byte[44]);
            byte[] buffer = new byte[bufferSize];
            long total = 0;
            while (recording) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    error = "audio record read " + read;
                    break;
                }
                if (read == 0) {
                    continue;
                }
                out.write(buffer, 0, read);
                total += read;
                // Computed here on the record thread because the buffer is overwritten by the next
                // read; only the number is posted.
                final double volume = volume(buffer, read);
                post(() -> {
                    // Checking recording again drops volume updates that arrive on the main thread
                    // after a stop.
                    if (listener != null && recording) listener.onVolume(volume);
                });
            }
            out.seek(0);
            out.write(wavHeader(total));
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, e);
            // A null exception message becomes the text "null", so a failure always has a non-null
            // reason.
            error = String.valueOf(e.getMessage());
        } finally {
            // recording is cleared on every path, so isRecording turns false even after an error,
            // and the recorder and echo canceler are always released.
            recording = false;
            record.stop();
            record.release();
            if (canceler != null) {
                canceler.release();
            }
        }
        final String failure = error;
        // Captured now because a later start resets cancelled and replaces thread before this
        // runnable runs.
        final boolean dropped = cancelled;
        final Thread self = Thread.currentThread();
        post(() -> {
            // If a newer recording has already started, its prompt is left playing.
            if (thread == self) {
                stopPrompt();
            }
            // A cancelled recording deletes its file and calls no listener method.
            if (dropped) {
                file.delete();
            } else if (listener != null) {
                if (failure != null) {
                    listener.onRecordFailed(failure);
                } else {
                    listener.onRecordFinished(file.getAbsolutePath());
                }
            }
        });
    }

    /** Root mean square of the samples, 0..1. */
    private static double volume(byte[] buffer, int length) {
        double sum = 0;
        // Samples are 16-bit little-endian, low byte unsigned, high byte signed; an odd trailing
        // byte is skipped. Example: every pair 0x00, 0x40 is 16384, giving 16384 / 32767 ≈ 0.5.
        int samples = length / 2;
        for (int i = 0; i + 1 < length; i += 2) {
            short sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
            sum += (double) sample * sample;
        }
        return samples == 0 ? 0 : Math.sqrt(sum / samples) / Short.MAX_VALUE;
    }

    private static byte[] wavHeader(long dataLength) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[44];
        writeAscii(h, 0, "RIFF");
        // RIFF size is the file length minus 8: the 36 header bytes after this field plus the
        // data. Ten seconds gives 320000 data bytes and 320036 here.
        writeInt(h, 4, (int) (36 + dataLength));
        writeAscii(h, 8, "WAVE");
        writeAscii(h, 12, "fmt ");
        // Chunk size 16 marks plain PCM format data; bytes 20 to 35 are 16-bit little-endian
        // fields whose high bytes stay 0.
        writeInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        writeInt(h, 24, SAMPLE_RATE);
        writeInt(h, 28, byteRate);
        h[32] = 2; // block align
        h[34] = 16; // bits per sample
        writeAscii(h, 36, "data");
        writeInt(h, 40, (int) dataLength);
        return h;
    }

    private static void writeAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, as WAV requires: the lowest byte goes first.
     */
    private static void writeInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private void startPrompt(PromptAudioFlag flag) {
        // The prompt URL comes from the config given to prepare; no prompt plays when the flag is
        // null or disabled or the URL is empty.
        String url = config != null && config.promptAudio != null ? config.promptAudio.url : null;
        if (flag == null || !flag.isEnabled() || TextUtils.isEmpty(url)) {
            return;
        }
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(url);
            // Playback starts as soon as the async prepare completes; returning true from the
            // error listener marks the error as handled.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnErrorListener((mp, what, extra) -> {
                Logger.warn(TAG, "prompt failed what=" + what + " extra=" + extra);
                return true;
            });
            player.prepareAsync();
            // Kept only once prepareAsync has been called; on any exception the half-built player
            // is released instead.
            prompt = player;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, e);
            if (player != null) {
                player.release();
            }
        }
    }

    private void stopPrompt() {
        MediaPlayer player = prompt;
        prompt = null;
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void stop() {
        // The thread still finishes its current read, writes the header and posts onRecordFinished
        // or onRecordFailed.
        recording = false;
    }

    @Override
    public void cancel() {
        // cancelled is set before recording is cleared so the thread, reading cancelled after its
        // loop, sees it.
        cancelled = true;
        recording = false;
    }

    @Override
    public void release() {
        cancel();
        stopPrompt();
        prepared = false;
        // Posted callbacks read the listener when they run, so any still queued after release call
        // nothing.
        listener = null;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
