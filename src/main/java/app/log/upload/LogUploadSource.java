/*
 * Operations the upload controller needs, each as an Observable or a map, so the flow can run on
 * any implementation.
 */
package app.log.upload;

import java.util.Map;

import rx.Observable;

interface LogUploadSource {
    /**
     * Emits the zip path, which the controller hands back to uploadLog.
     */
    Observable<String> prepareLogZip();

    Observable<String> uploadLog(String logFilePath);

    Observable<Boolean> fetchUploadOption();

    Observable<Void> deleteUploadOption();

    Observable<Void> sendUploadResult(Map<String, String> params);

    Map<String, String> buildCommonParams();
}
