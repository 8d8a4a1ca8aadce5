package com.solvilix.lib.networkexperience

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File
import java.io.FileDescriptor

/**
 * The JVM under Robolectric cannot open a directory as a file, so libcore's open/fsync/close of
 * a directory (the queue's durability sync) become a no-op here; files still go to ShadowLinux.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DirectorySyncShadow : ShadowLinux() {
    private val directories = java.util.Collections.newSetFromMap(java.util.WeakHashMap<FileDescriptor, Boolean>())

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor().also { directories.add(it) } else super.open(path, flags, mode)

    @Implementation
    fun fsync(fd: FileDescriptor) {
        if (fd !in directories) fd.sync()
    }

    @Implementation
    fun close(fd: FileDescriptor) {
        directories.remove(fd)
    }
}
