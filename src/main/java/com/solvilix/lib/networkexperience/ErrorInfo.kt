package com.solvilix.lib.networkexperience

/** Structured error details. */
class ErrorInfo internal constructor(private val httpStatus: Int, private val message: String?, private val code: String)
