/*
 * Sets up the user service at startup by registering the user module and login web handlers and
 * listeners, then listening for account changes. It also starts a preload of the current user's
 * detail into the shared companion cache. The Rx subscriber fills the cache, and
 * fetchPreloadResult reads it later. The cache's latch opens once, either with a detail or with
 * nothing, so readers never wait longer than their own timeout.
 */
package com.solvilix.biz.account.user

import account.AccountEventRegistry
import account.AccountListener
import android.content.Context
import android.text.TextUtils
import com.solvilix.biz.account.user.sdk.login.LoginConfig
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail
import com.solvilix.biz.common.UserSession
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import service.ServiceLocator
import logging.Logger
import account.AccountNavigator
import rx.Subscriber
import rx.schedulers.Schedulers
import startup.Initializer

/**
 * 初始化用户服务
 *
 */
class AccountInitializer(private val loginConfig: LoginConfig) : Initializer {
    override fun init(context: Context) {
        ServiceLocator.getInstance().let { locator ->
            UserModule(loginConfig).registerModule(locator)
            LoginWebSetup().registerHandlers()
            LoginWebSetup().registerListeners()
            // 用户身份变化事件分发
            val navigator = locator.getService(AccountNavigator::class.java)
            AccountEventRegistry.register(object : AccountListener {
                override fun onAccountChanged(context: Context?, userId: String?) {
                    // Events for any user other than the session's current one are dropped;
                    // TextUtils.equals counts two nulls as equal.
                    if (!TextUtils.equals(userId, UserSession.getUserId(context))) return
                    navigator.refresh(context)
                }
            })
            // 预加载用户数据
            if (UserSession.isLoggedIn(context)) {
                // The 2000 ms timeout reaches the subscriber as onError, which marks the cache
                // empty, so waiting readers are released.
                navigator.getUserDetail(context)
                    .subscribeOn(Schedulers.io())
                    .timeout(2000, TimeUnit.MILLISECONDS)
                    .subscribe(PreloadSubscriber())
            } else {
                // Marks the cache loaded with no detail, so fetchPreloadResult returns null at
                // once instead of waiting.
                cache.setEmpty()
            }
        }
    }

    private class PreloadSubscriber : Subscriber<UserDetail>() {
        override fun onNext(t: UserDetail?) {
            cache.setDetail(t)
        }

        override fun onCompleted() = Unit

        override fun onError(e: Throwable) {
            cache.setEmpty()
        }
    }

    class PreloadCache {
        /**
         * Has a count of one; the first setEmpty or setDetail opens it, and later calls leave it
         * open.
         */
        private val latch: CountDownLatch = CountDownLatch(1)
        private var loaded: Boolean = false
        private var detail: UserDetail? = null

        @Synchronized
        fun isLoaded(): Boolean {
            return loaded
        }

        @Synchronized
        fun setEmpty() {
            loaded = true
            detail = null
            latch.countDown()
        }

        @Synchronized
        fun setDetail(detail: UserDetail?) {
            loaded = true
            this.detail = detail
            latch.countDown()
        }

        @Synchronized
        fun takeDetail(): UserDetail? {
            // The detail is handed out once; a second call returns null until setDetail stores a
            // new one.
            return detail.also {
                detail = null
            }
        }

        /**
         * 在 timeout 毫秒内返回 detail 或 null
         */
        fun awaitDetail(timeout: Long): UserDetail? {
            try {
                // Returns after the timeout even if nothing has loaded; the wait result is
                // ignored, so takeDetail then yields null.
                latch.await(timeout, TimeUnit.MILLISECONDS)
            } catch (t: Throwable) {
                Logger.error("AuthService", t)
            }
            return takeDetail()
        }
    }

    companion object {
        val cache = PreloadCache()

        /**
         * Switches to IO because awaitDetail can block its thread for up to 2000 ms.
         */
        suspend fun fetchPreloadResult(): UserDetail? {
            return withContext(Dispatchers.IO) {
                if (cache.isLoaded()) {
                    cache.takeDetail()
                } else {
                    cache.awaitDetail(2000)
                }
            }
        }
    }
}
