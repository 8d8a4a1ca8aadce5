/*
 * Produces a repeatable stream of indices from 0 to 31, fully set by four seed characters, so the
 * validator rebuilds the same word set from the same text. The character codes fill the state and
 * fix the three mixing constants. The state is then scrambled and advanced eight times.
 */
package com.solvilix.lib.networkexperience.bizcore

// TinyMT32-style generator whose parameters are taken from the seed characters.
internal class SeedGenerator(seed: String) {
    private val state = IntArray(4) { seed[it].code }
    private val mat1 = state[1]
    private val mat2 = state[2]
    private val tmat = state[3]
    init {
        repeat(8) { if (it > 0) state[it and 3] = state[it and 3] xor (1812433253 * (state[(it - 1) and 3] xor (state[(it - 1) and 3] ushr 30)) + it) }
        repeat(8) { step() }
    }
    private fun step() {
        var v = state[0] and Int.MAX_VALUE
        v = v xor state[1] xor state[2]
        v = v xor ((v) shl 1)
        state[3] = state[3] xor ((state[3] ushr 1) xor (v))
        val mask = -(state[3] and 1)
        state[0] = state[1]
        state[1] = state[2] xor (mat1 and mask)
        state[2] = (v xor ((state[3]) shl 10)) xor (mat2 and mask)
    }
    fun next(): Int {
        step()
        val v = state[0] xor (state[2] ushr 8)
        // Infix calls bind left to right, so the final and 0x1f masks the whole value to 0..31.
        return (tmat and -(v and 1)) xor state[3] xor v and 0x1f
    }
}
