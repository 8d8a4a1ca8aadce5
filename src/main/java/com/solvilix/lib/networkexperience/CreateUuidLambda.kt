/*
 * Provides one shared (Int, Int) -> String function that yields random identifiers.
 */
package com.solvilix.lib.networkexperience

import java.util.UUID
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * 生成随机 UUID 字符串；两个 Int 参数不参与生成。
 */
private object CreateUuidLambda : Lambda<String>(2), Function2<Int, Int, String> {
    /**
     * The string is the 36-character hyphenated UUID form.
     */
    override fun invoke(a: Int, b: Int): String = UUID.randomUUID().toString()
}
