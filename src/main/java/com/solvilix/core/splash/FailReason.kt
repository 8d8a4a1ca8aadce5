/*
 * A splash fails either for lack of a network or because its API call failed.
 */
package com.solvilix.core.splash

/** 开屏失败原因 */
enum class FailReason {
    NO_NETWORK,
    API_CALL_FAILED,
}
