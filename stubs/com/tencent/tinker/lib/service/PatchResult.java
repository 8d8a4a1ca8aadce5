/*
 * Stand-in for the Tinker hot-patch library (com.tencent.tinker, not served by Maven Central):
 * the outcome of one patch install, as the result service receives it.
 */
package com.tencent.tinker.lib.service;

import java.io.Serializable;

public class PatchResult implements Serializable {
    public boolean isSuccess;
    public String rawPatchFilePath;
}
