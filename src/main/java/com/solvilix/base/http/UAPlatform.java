package com.solvilix.base.http;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The platform suffixes SolvilixUserAgent appends.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({"webview", "flutter"})
public @interface UAPlatform {
}
