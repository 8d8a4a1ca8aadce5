package com.solvilix.biz.log;

import androidx.annotation.Keep;

/**
 * The server's switch asking this device to upload its logs once.
 */
@Keep
public class LogUploadOption {
    public boolean uploadOption;
}
