package com.solvilix.lib.networkexperience

/**
 * Time is read through this interface, so any implementation can supply the current milliseconds.
 * One Clock serves the library; this name stands for it.
 */
typealias Clock2 = Clock
