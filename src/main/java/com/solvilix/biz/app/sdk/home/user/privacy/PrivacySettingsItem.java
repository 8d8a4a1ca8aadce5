package com.solvilix.biz.app.sdk.home.user.privacy;

/**
 * The rows of the privacy and security screen.
 */
public enum PrivacySettingsItem {
    PRIVACY_POLICY,
    USER_AGREEMENT,
    CHILD_PRIVACY_POLICY,
    FORUM_REGULATION,
    PERSONAL_INFORMATION_COLLECTION,
    THIRD_PARTY_INFORMATION_SHARING,
    TEENAGER_MODE
}
