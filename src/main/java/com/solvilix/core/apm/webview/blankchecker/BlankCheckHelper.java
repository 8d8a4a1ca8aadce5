/*
 * Declares an empty final class with no members or behavior.
 */
package com.solvilix.core.apm.webview.blankchecker;

public final class BlankCheckHelper {
}
