/*
 * Names the file operations of the reservation store, each with a lowercase wire string.
 */
package com.solvilix.lib.networkexperience

enum class NetworkDiagnosticReservationStoreFileOperation(val wireValue: String) {
    READ("read"),
    WRITE("write"),
    FILE_SYNC("file_sync"),
    REPLACE("replace"),
    RESTORE("restore"),
    DIRECTORY_SYNC("directory_sync")
}
