/*
 * Posts a recording to the evaluation endpoint and turns the raw answer into a
 * HiVoiceUploadResult. upload builds the Retrofit HiVoiceApi client on subscription and sends the
 * header and body maps with the file. It then reads the reply once as text, keeps that text whole,
 * and picks session_id and audio_play_url out into a HiVoiceSessionInfo through the string helper.
 */
package com.solvilix.biz.web.handler.audio.unisound;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvilix.base.http.SBClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * Sends one recording to the speech evaluation (HiVoice): the page's headers (session-id, appkey,
 * score-coefficient, ...) as request headers, its body (text, mode) as query values, the audio
 * as the request body.
 */
public final class UniSoundUploadHelper {

    /** The page's "hivoice" JSON. */
    public static class UniSoundOption {
        public Map<String, String> header;
        public Map<String, String> body;
    }

    interface HiVoiceApi {
        @POST("api/v3/hivoice/evaluate")
        Observable<ResponseBody> evaluate(@HeaderMap Map<String, String> headers,
                @QueryMap Map<String, String> body, @Body RequestBody audio);
    }

    private UniSoundUploadHelper() {
    }

    public static Observable<HiVoiceUploadResult> upload(Context context, Map<String, String> header,
            Map<String, String> body, File file) {
        // A null header or body map is sent as an empty one, so the call still goes out with no
        // extra headers or query values.
        return Observable.defer(() -> SBClient.getInstanceV3(context).getClient().create(HiVoiceApi.class)
                .evaluate(header != null ? header : new HashMap<>(), body != null ? body : new HashMap<>(),
                        RequestBody.create(file, MediaType.get("audio/wav")))
                .map(response -> {
                    try {
                        // string() consumes the response body, so the text is read once and both
                        // stored and parsed from this variable.
                        String json = response.string();
                        // A reply that is not a JSON object makes getAsJsonObject throw, and the
                        // subscriber gets that as an error.
                        JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
                        HiVoiceUploadResult result = new HiVoiceUploadResult();
                        result.responseJson = json;
                        HiVoiceSessionInfo session = new HiVoiceSessionInfo();
                        session.sessionId = string(answer.get("session_id"));
                        session.audioPlayUrl = string(answer.get("audio_play_url"));
                        result.sessionInfo = session;
                        return result;
                    } catch (java.io.IOException e) {
                        // The IOException from reading the body is wrapped unchecked so the lambda
                        // can throw it; Rx then delivers it through onError.
                        throw new IllegalStateException(e);
                    }
                }));
    }

    /**
     * A missing key or a JSON null gives null; a number such as 42 comes back as the text "42".
     */
    private static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
