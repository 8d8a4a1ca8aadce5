/*
 * Drives a durable event queue and an uploader against a local API server whose ingest status can
 * be switched. Events are enqueued and counted as .event files on disk. They are uploaded once
 * while ingest answers 503 and once while it answers 200, and the files are counted again after
 * each attempt. A second test writes a named batch, commits it twice and peeks it back.
 */
package com.solvilix.lib.networkexperience

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ApiServer
import java.io.File
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Queued events leave as one gzip batch for the stand-in's ingest endpoint; an acknowledged batch
 * is deleted from disk, a 503 keeps it for the next attempt. (The JVM cannot fsync a directory, so
 * the queue is the one whose file operations skip that step.)
 */
@RunWith(RobolectricTestRunner::class)
class ReliableUploadTest {
    private val server = ApiServer.start()

    @After
    fun stopServer() = server.stop()

    /**
     * Each event gets a fresh random event_id, so no two queued events are alike.
     */
    private fun event() = """{"event_id":"${UUID.randomUUID()}","event_type":"network_request"}""".toByteArray()

    /**
     * Turns the uploader's callback into a return value: it blocks up to ten seconds for the first
     * result and fails on the !! if none comes.
     */
    private fun upload(uploader: ReliableNetworkUploader): ReliableNetworkUploadResult {
        val results = LinkedBlockingQueue<ReliableNetworkUploadResult>()
        uploader.upload { results.put(it) }
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun queuedEventsReachIngestAndAcknowledgedOnesLeaveTheDisk() {
        val root = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "upload-" + UUID.randomUUID())
        val queue = ReliableEventQueue.createForInitializerTesting(root, ReliableEventQueueConfiguration())
        val uploader = ReliableNetworkUploader.create(queue, "${server.baseUrl}mobileexperience/".toHttpUrl(), OkHttpClient(), live = true)
        uploader.enqueue(listOf(event(), event()))
        val queueDir = File(root, "reliable-event-queue")
        assertEquals(2, queueDir.walk().count { it.name.endsWith(".event") })

        server.networkExperience.setIngestStatus(503)
        val retained = upload(uploader).toString()
        assertTrue(retained, retained.contains("SERVICE_UNAVAILABLE"))
        assertEquals(2, queueDir.walk().count { it.name.endsWith(".event") })

        server.networkExperience.setIngestStatus(200)
        val result = upload(uploader)
        assertTrue(result.toString(), result is ReliableNetworkUploadResult.Acknowledged)
        assertEquals(1, server.networkExperience.batchCount)
        assertEquals(2, server.networkExperience.events.size)
        assertEquals(0, queueDir.walk().count { it.name.endsWith(".event") })
        // With the queue emptied, a further upload has nothing to send and reports Empty.
        assertEquals(ReliableNetworkUploadResult.Empty, upload(uploader))
    }

    @Test
    fun aNamedBatchOfAThousandEventsCommitsTwiceAndIsPeeked() {
        val root = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "named-" + UUID.randomUUID())
        val queue = ReliableEventQueue.createForInitializerTesting(root, ReliableEventQueueConfiguration())
        val transaction = UUID.randomUUID().toString()
        queue.appendNamedBatch(transaction, List(1000) { event() })
        val first = queue.commitNamedBatch(transaction)
        // Committing the same transaction twice yields the same storage ids both times.
        assertEquals(first.storageIds, queue.commitNamedBatch(transaction).storageIds)
        // peekBatch, asked for up to 1000 events with Long.MAX_VALUE as its second argument,
        // returns all thousand.
        assertEquals(1000, queue.peekBatch(1000, Long.MAX_VALUE).size)
    }
}
