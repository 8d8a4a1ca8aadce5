/*
 * Runs the automatic log upload flow. It fetches the server-side upload option and, if enabled,
 * zips the logs and uploads the file with up to two retries. It then clears the option and sends a
 * result report. Failures in the prepare or upload stage are turned into failure reports instead
 * of errors. Every step goes through a LogUploadSource, so the flow does not depend on how each
 * step is done. A static running flag, shared by all instances, allows one active run at a time. A
 * per-instance started flag lets autoUpload begin at most once, while hotStartUpload can start
 * again after a run ends.
 */
package app.log.upload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.functions.Func1;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

final class LogUploadController {

    // 30 minutes in milliseconds
    private static final long UPLOAD_LOG_INTERVAL = 1800000L;

    /**
     * Static, so it is shared by every controller. It is true from startUpload until the run
     * terminates or is unsubscribed.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private final LogUploadSource source;
    /**
     * Once set, autoUpload returns an unsubscribed subscription for the rest of this object's
     * life, even after the run has ended.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    LogUploadController(LogUploadSource source) {
        this.source = source;
    }

    Subscription autoUpload(boolean isDebug) {
        // When isDebug is false, started is left untouched, so a later call with true can still
        // start a run.
        if (!isDebug || !started.compareAndSet(false, true)) {
            return Subscriptions.unsubscribed();
        }
        return startUpload();
    }

    /**
     * Ignores started, so it can start repeatedly, but only while no other run holds running.
     */
    Subscription hotStartUpload() {
        return startUpload();
    }

    private Subscription startUpload() {
        // A run already in progress yields an already-unsubscribed subscription, the same return
        // value as a skipped autoUpload.
        if (!running.compareAndSet(false, true)) {
            return Subscriptions.unsubscribed();
        }
        // Both hooks below can fire for the same run. finished makes sure running is cleared
        // exactly once per run.
        AtomicBoolean finished = new AtomicBoolean(false);
        return fetchOptionAndUpload()
                .doAfterTerminate(
                        () -> {
                            if (finished.compareAndSet(false, true)) {
                                running.set(false);
                            }
                        })
                .doOnUnsubscribe(
                        () -> {
                            if (finished.compareAndSet(false, true)) {
                                running.set(false);
                            }
                        })
                .subscribe(
                        new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {}

                            @Override
                            public void onNext(Void aVoid) {}
                        });
    }

    /**
     * A failed option fetch becomes empty, and so does a false option. Either way the run ends
     * with no report.
     */
    private Observable<Void> fetchOptionAndUpload() {
        return source.fetchUploadOption()
                .onErrorResumeNext(Observable.empty())
                .flatMap(
                        new Func1<Boolean, Observable<Void>>() {
                            @Override
                            public Observable<Void> call(Boolean uploadEnabled) {
                                if (!uploadEnabled) {
                                    return Observable.empty();
                                }
                                return prepareAndUpload();
                            }
                        });
    }

    /**
     * Errors reaching this point come from zipping or the token fetch, because uploadFile handles
     * its own errors. They are reported with stage PREPARE.
     */
    private Observable<Void> prepareAndUpload() {
        return source.prepareLogZip()
                .flatMap(
                        new Func1<String, Observable<Void>>() {
                            @Override
                            public Observable<Void> call(String logFilePath) {
                                return uploadFile(logFilePath);
                            }
                        })
                .onErrorResumeNext(LogUploadController.this::reportPrepareFailure);
    }

    private Observable<Void> uploadFile(String logFilePath) {
        // retry(2) resubscribes up to twice, so there are three upload attempts in total before an
        // UPLOAD failure report.
        return source.uploadLog(logFilePath)
                .retry(2)
                .flatMap(
                        new Func1<String, Observable<Void>>() {
                            @Override
                            public Observable<Void> call(String key) {
                                return uploadAndReport(key);
                            }
                        })
                .onErrorResumeNext(LogUploadController.this::reportUploadFailure);
    }

    /**
     * The delete step emits no items, so ignoreElements plus cast yields an empty stream, and
     * concatWith appends a success ack. If delete fails, onErrorReturn replaces the stream with a
     * failed ack. Either way exactly one ack reaches reportUploaded.
     */
    private Observable<Void> uploadAndReport(String key) {
        return source.deleteUploadOption()
                .ignoreElements()
                .cast(AckResult.class)
                .concatWith(Observable.just(AckResult.succeeded()))
                .onErrorReturn(LogUploadController::toAckResult)
                .flatMap(ack -> reportUploaded(key, ack));
    }

    /**
     * The uploaded key is sent as oss_url. ack_error is added only when clearing the option
     * failed.
     */
    private Observable reportUploaded(String key, AckResult ack) {
        Map<String, String> values = baseParams();
        values.put("oss_url", key);
        if (ack.error != null) {
            values.put("ack_error", errorMessage(ack.error));
        }
        return sendReport(values);
    }

    /**
     * Raw Observable return types let these be passed as method references to onErrorResumeNext.
     */
    private Observable reportPrepareFailure(Throwable error) {
        return reportFailure("PREPARE", error);
    }

    private Observable reportUploadFailure(Throwable error) {
        return reportFailure("UPLOAD", error);
    }

    /**
     * stage records which step failed, beside the common app parameters.
     */
    private Observable<Void> reportFailure(String stage, Throwable error) {
        Map<String, String> values = baseParams();
        values.put("error_msg", errorMessage(error));
        values.put("stage", stage);
        return sendReport(values);
    }

    /**
     * Each report gets its own copy, so adding keys never changes the source's map. LinkedHashMap
     * keeps the insertion order.
     */
    private Map<String, String> baseParams() {
        return new LinkedHashMap<>(source.buildCommonParams());
    }

    private Observable<Void> sendReport(Map<String, String> params) {
        // A failed report send is dropped, so it can never become a pipeline error.
        return source.sendUploadResult(params).onErrorResumeNext(Observable.empty());
    }

    /**
     * Example: last upload at 1,000,000 ms and now 2,900,000 ms gives a difference of 1,900,000,
     * which is over 1,800,000, so the result is true. A last time of 0 or less gives false, and so
     * does a difference of exactly 30 minutes, because the comparison is strict.
     */
    static boolean shouldUpload(boolean isDebug, long curTimeMillis, long lastUploadTimeMillis) {
        return isDebug
                && lastUploadTimeMillis > 0
                && (curTimeMillis - lastUploadTimeMillis) > UPLOAD_LOG_INTERVAL;
    }

    private static AckResult toAckResult(Throwable throwable) {
        return AckResult.of(throwable);
    }

    private static String errorMessage(Throwable error) {
        String message = error.getMessage();
        return message == null ? "unknown" : message;
    }

    /**
     * Outcome of clearing the upload option. A null error means the delete succeeded.
     */
    private static final class AckResult {
        private final Throwable error;

        private AckResult(Throwable error) {
            this.error = error;
        }

        static AckResult of(Throwable error) {
            return failed(error);
        }

        private static AckResult failed(Throwable error) {
            return new AckResult(error);
        }

        private static AckResult succeeded() {
            return new AckResult(null);
        }
    }
}
