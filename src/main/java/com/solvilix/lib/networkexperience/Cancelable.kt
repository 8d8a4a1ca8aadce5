package com.solvilix.lib.networkexperience

/** Handle for cancelling an operation. */
fun interface Cancelable { fun cancel() }
