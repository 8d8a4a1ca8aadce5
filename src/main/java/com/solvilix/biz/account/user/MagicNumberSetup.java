/*
 * Applies a MagicNumber configuration in one builder chain: preference name
 * "solvilix_magic_number", defaults, auto mode and two auto fields.
 */
package com.solvilix.biz.account.user;

import android.content.Context;

import magicnumber.MagicNumber;

public class MagicNumberSetup {
    public static void setupMagicNumber(Context context) {
        new MagicNumber.Builder(context)
                .setPreferenceName("solvilix_magic_number")
                .withDefaults()
                .enableAuto()
                .addAutoField("auto_magic_key")
                .addAutoField("auto_magic_value")
                .apply();
    }
}
