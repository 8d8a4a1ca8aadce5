/*
 * Checks that text has a particular shape, hands it to a stream decoder and returns the decoded
 * bytes as strict UTF-8 text. The first four characters seed a SeedGenerator that builds 64
 * prefix-free words of one or two characters. The rest of the text must split into those words
 * plus at most two trailing '=' marks. Any rejection or thrown error yields null.
 */
package com.solvilix.lib.networkexperience.bizcore

import com.solvilix.bays4.Bays4Handler
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

internal fun decodeBase32Text(encoded: String): String? {
    return try {
        if (!encoded.isValidBase32Text()) {
            null
        } else {
            // The whole string, seed included, is decoded. More than 2048 output bytes makes
            // readBounded throw, which ends as null.
            Bays4Handler.decodeStream(encoded.toCharArray(), 0, encoded.length)?.use {
                Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(readBounded(it, 2048)))
                    .toString()
            }
        }
    } catch (_: Exception) {
        null
    } catch (_: LinkageError) {
        null
    }
}

// The first four characters seed a prefix code; the rest of the text must be made of its words.
internal fun String.isValidBase32Text(): Boolean {
    if (length !in 8..4096) return false
    if (take(4).any { it !in "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567" }) return false
    val generator = SeedGenerator(take(4))
    val seed = take(4).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it) }
    // Only remainder 0 or 1 passes: AAAA gives 0, AAAB gives 1, and AAAC gives 2 and fails.
    if (((seed[0] * 32 + seed[1]) * seed[2] + seed[3]) % 32 > 1) return false
    val root = TrieNode()
    repeat(64) {
        var node = root
        repeat(if (it < 10) 1 else 2) {
            var text: Char
            var attempts = 0
            do {
                if (++attempts > 4096) return false
                text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[generator.next()]
            } while (node.children[text]?.terminal == true)
            node = node.children.getOrPut(text) { TrieNode() }
        }
        node.terminal = true
    }
    var values = 0
    var paddings = 0
    var index = 4
    while (index < length) {
        if (this[index] == '=') {
            paddings++
            values++
            index++
            if (paddings > 2) return false
            continue
        }
        if (paddings > 0) return false
        var node = root
        while (!node.terminal) {
            if (index == length) return false
            node = node.children[this[index++]] ?: return false
        }
        values++
    }
    // Padding counts as a value, so three words plus one '=' make 4 and pass.
    return values > 0 && values % 4 == 0
}

private class TrieNode(
    val children: MutableMap<Char, TrieNode> = mutableMapOf(),
    var terminal: Boolean = false,
)
