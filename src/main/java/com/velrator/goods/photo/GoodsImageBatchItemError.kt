/*
 * Exception that carries only userMessage; its own message and cause stay null.
 */
package com.velrator.goods.photo

internal class GoodsImageBatchItemError(val userMessage: String) : Exception()
