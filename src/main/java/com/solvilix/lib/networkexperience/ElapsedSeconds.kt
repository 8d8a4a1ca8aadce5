package com.solvilix.lib.networkexperience

class ElapsedSeconds private constructor(val seconds: Double) {
    internal companion object {
        fun create(seconds: Double): ElapsedSeconds = ElapsedSeconds(seconds)
    }
}
