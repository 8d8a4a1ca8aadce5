/*
 * Reads an encrypted auth token back from the private preferences file "solvilix_auth" and can
 * blank it out. getToken parses the stored JSON into an encrypted string and IV, derives a key
 * from the app's package name and decrypts. clear overwrites the entry with "", which getToken
 * then treats as no token. Every failure path in getToken returns an empty string instead of
 * throwing.
 */
package com.solvilix.biz.account.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvilix.base.http.Model;
import com.solvilix.biz.common.utils.ViewGroupUtils;
import com.solvilix.yasc.SecurityToken;

import org.apache.commons.lang.StringUtils;

public class AuthTokenCache {

    public static void clear(Context context) {
        writePreference(context, Keys.AUTH_TOKEN_INFO, "");
    }

    private static String readPreference(
            Context context,
            String key,
            String defVaule
    ) {
        String result = defVaule;
        // A null context skips the lookup and yields the default, so getToken returns "" before it
        // would dereference the context.
        if (context != null) {
            SharedPreferences preferences =
                    context.getSharedPreferences(Keys.PREF_NAME, Context.MODE_PRIVATE);
            result = preferences.getString(key, defVaule);
        }
        return result;
    }


    public static String getToken(Context context) {
        String token = "";

        try {
            String encryptTokenInfoString = readPreference(context, Keys.AUTH_TOKEN_INFO, "");

            // Blank or whitespace-only values count as absent.
            if (!StringUtils.isNotBlank(encryptTokenInfoString)) {
                return token;
            }

            EncryptTokenInfo encryptTokenInfo =
                    Model.fromJson(encryptTokenInfoString, EncryptTokenInfo.class);

            String key = ViewGroupUtils.getPackageKey(context.getPackageName());
            SecurityToken securityToken = new SecurityToken(key);
            token =
                    securityToken.decrypt(encryptTokenInfo.getEncryptedStr(),
                            encryptTokenInfo.getIv());
        } catch (Exception e) {
            // Any exception while parsing, deriving the key or decrypting is printed here and
            // leaves token as "".
            e.printStackTrace();
        }


        return token;
    }

    @SuppressLint("ApplySharedPref")
    private static void writePreference(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences preferences =
                    context.getSharedPreferences(Keys.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes to disk before returning, unlike apply, which the SuppressLint
            // annotation on this method permits.
            editor.commit();
        }

    }


    private static class Keys {
        private static final String PREF_NAME = "solvilix_auth";
        private static final String AUTH_TOKEN_INFO = "auth_token_info";
    }

    /**
     * Shape of the stored JSON; Model.fromJson fills it from the preference string.
     */
    private static class EncryptTokenInfo extends Model {

        private String mEncryptedStr;
        private String mIv;

        public String getEncryptedStr() {
            return mEncryptedStr;
        }

        public String getIv() {
            return mIv;
        }

        private EncryptTokenInfo(String encryptedStr, String iv) {
            mEncryptedStr = encryptedStr;
            mIv = iv;
        }
    }
}
