/*
 * Runs a blank-screen check over the image files in one directory and sorts them into two
 * subfolders by verdict. The directory from resultDir is scanned for files whose lowercase
 * extension appears in imageExtensions. Those files are ordered by case-insensitive name through
 * FileNameComparator, then checked and moved one at a time on the caller's dispatcher. Per-file
 * results collect in the shared results list, which buildReport reduces into counts and an
 * average. onFileProcessed fires after each file, and onComplete fires once on the main thread;
 * both return paths then reset the running flag.
 */
package com.solvilix.core.apm.webview.blankchecker

import android.content.Context
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * 批量图片的白屏判定测试。
 *
 * - 扫描测试目录下的图片，按文件名（忽略大小写）升序逐张判定。
 * - 判定结果分别移动到 is_blank 与 is_not_blank 子目录（运行前先清空并重建）。
 * - 每处理完一张图片回调一次，全部完成后在主线程回调汇总报告。
 */
internal suspend fun batchImages(context: Context, callback: VerticalLineCheckerTestUtils.Callback) {
    val inputDir = VerticalLineCheckerTestUtils.resultDir(context)
    val reportDirPath = inputDir.path

    val results = mutableListOf<VerticalLineCheckerTestUtils.FileResult>()

    // A missing path or a plain file yields an all-zero report that still carries the directory
    // path, and the function returns before any folder is touched.
    if (!inputDir.exists() || !inputDir.isDirectory) {
        withContext(Dispatchers.Main) {
            // 目录不存在时回调空报告
            val report = VerticalLineCheckerTestUtils.Report(
                0,
                0,
                0,
                0,
                0.0,
                emptyList(),
                reportDirPath
            )
            callback.onComplete(report)
        }
        VerticalLineCheckerTestUtils.running.set(false)
        return
    }

    // 准备输出目录（结果分类）
    val blankDir = File(inputDir, "is_blank")
    val nonBlankDir = File(inputDir, "is_not_blank")
    // A failure here is only logged and the batch still runs.
    try {
        VerticalLineCheckerTestUtils.clearDir(blankDir)
        VerticalLineCheckerTestUtils.clearDir(nonBlankDir)
        VerticalLineCheckerTestUtils.prepareDir(blankDir)
        VerticalLineCheckerTestUtils.prepareDir(nonBlankDir)
    } catch (t: Throwable) {
        Logger.error("VLineCheckerTest", "准备/清空结果目录失败", t)
    }

    // The check and the move share one try, so any throwable from either becomes this file's error
    // message and the loop goes on to the next file; blank keeps false if the check itself threw,
    // and the duration includes the move.
    fun processFile(file: File): VerticalLineCheckerTestUtils.FileResult {
        val startedAt = System.currentTimeMillis()
        var blank = false
        var error: String? = null

        try {
            blank = VerticalLineCheckerTestUtils.isBlankImage(file.absolutePath)
            // 分类移动文件
            val dest = if (blank) File(blankDir, file.name) else File(
                nonBlankDir,
                file.name
            )
            VerticalLineCheckerTestUtils.moveFile(file, dest)
        } catch (t: Throwable) {
            error = t.message ?: t.toString()
        }
        val duration = System.currentTimeMillis() - startedAt
        return VerticalLineCheckerTestUtils.FileResult(file.name, blank, duration, error)
    }

    fun buildReport(): VerticalLineCheckerTestUtils.Report {
        val totalFiles = results.size
        // A file judged blank whose move then failed counts both as blank and as a failure, while
        // nonBlankCount leaves out errored files; for example, [blank ok, not-blank ok, check
        // threw] gives blank 1, not-blank 1, fails 1, total 3.
        val fails = results.count { it.error != null }
        val blankCount = results.count { it.isBlank }
        val nonBlankCount = results.count { !it.isBlank && it.error == null }
        val totalDuration = results.sumOf { it.durationMs }
        // 平均耗时（毫秒）
        val avgDuration = if (totalFiles > 0) totalDuration.toDouble() / totalFiles else 0.0
        return VerticalLineCheckerTestUtils.Report(
            totalFiles,
            blankCount,
            nonBlankCount,
            fails,
            avgDuration,
            results,
            reportDirPath
        )
    }

    // "Photo.JPG" is matched as "jpg", and the is_blank and is_not_blank folders are skipped
    // because they are not files; a null from listFiles becomes an empty run.
    val filesToRun = inputDir.listFiles { f ->
        f.isFile && VerticalLineCheckerTestUtils.imageExtensions()
            .contains(f.name.lowercase(Locale.US).substringAfterLast('.', ""))
    }?.sortedWith(FileNameComparator()) ?: emptyList()

    filesToRun.forEach { file ->
        results += processFile(file)
        callback.onFileProcessed(file.name)
    }

    val report = buildReport()
    withContext(Dispatchers.Main) {
        callback.onComplete(report)
    }
    VerticalLineCheckerTestUtils.running.set(false)
}
