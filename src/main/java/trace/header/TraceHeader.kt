/*
 * Formats version and flags as two-digit uppercase hex around the two ids, so version 0, flags 1
 * gives "00-<traceId>-<parentId>-01".
 */
package trace.header

class TraceHeader(private val version: Int, private val traceId: String,
                  private val parentId: String, private val flags: Int) {

    override fun toString(): String {
        return String.format("%02X-%s-%s-%02X", version, traceId, parentId, flags)
    }

}
