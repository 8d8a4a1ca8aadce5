/*
 * Registers one new UserAccountModule, carrying this module's LoginConfig, under the
 * AccountNavigator key of the given registry; each registerModule call builds a fresh instance.
 */
package com.solvilix.biz.account.user;

import androidx.annotation.NonNull;

import com.solvilix.biz.account.user.sdk.login.LoginConfig;

import modules.ModuleRegistry;

import account.AccountNavigator;

public class UserModule {
    private final LoginConfig loginConfig;

    public UserModule(@NonNull LoginConfig loginConfig) {
        this.loginConfig = loginConfig;
    }

    public void registerModule(@NonNull ModuleRegistry registry) {
        registry.register(AccountNavigator.class, new UserAccountModule(loginConfig));
    }
}
