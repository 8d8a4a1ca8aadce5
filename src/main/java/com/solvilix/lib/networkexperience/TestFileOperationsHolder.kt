package com.solvilix.lib.networkexperience

/** File effects for the queue built by createForInitializerTesting: plain files, no directory fsync. */
internal object TestFileOperationsHolder : FileOperations by LiveRetention
