/*
 * Sends and receives a user login through a LocalBroadcastManager action, with the user carried as
 * JSON in a string extra. trackLogin serializes any object with the shared Gson, and the
 * constructor parses that extra back as a UserV3, so values carry over only where the JSON names
 * match UserV3's fields.
 */
package events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;

/**
 * The in-app broadcast that a user logged in, carrying the user.
 */
public class RegisterEvent {

    private static final String ACTION = "com.solvilix.account.event.LOGIN";
    private static final String EXTRA_USER = "user";
    /**
     * Both directions use this naming policy, so a field named userId is written and read as
     * user_id.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public final UserV3 user;

    public RegisterEvent(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_USER);
        // A null intent or a missing extra leaves user null; malformed JSON makes fromJson throw.
        user = json == null ? null : GSON.fromJson(json, UserV3.class);
    }

    public static void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    /** Announces the login of the user (a UserV3, or a UserDetail of the same account). */
    public static void trackLogin(Context context, Object user) {
        // Properties of the passed object that have no UserV3 field are ignored when the receiver
        // parses.
        Intent intent = new Intent(ACTION).putExtra(EXTRA_USER, GSON.toJson(user));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
