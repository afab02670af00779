// Stand-in for mobile-ffmpeg, which no registry here serves: it hands the same arguments to Debian's
// ffmpeg program and calls back on the main thread, as the library does.
package com.arthenica.mobileffmpeg

import android.os.Handler
import android.os.Looper

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import kotlin.concurrent.thread

object Config {
    const val TAG = "mobile-ffmpeg"
    const val RETURN_CODE_SUCCESS = 0
    // what ffmpeg returns when a signal stops it
    const val RETURN_CODE_CANCEL = 255
}

fun interface ExecuteCallback {
    fun apply(executionId: Long, returnCode: Int)
}

object FFmpeg {
    private val lastExecutionId = AtomicLong(3000)

    fun executeAsync(arguments: Array<String>, executeCallback: ExecuteCallback): Long {
        val executionId = lastExecutionId.incrementAndGet()
        thread {
            val returnCode = ProcessBuilder(listOf("ffmpeg", "-v", "error") + arguments)
                    .redirectInput(File("/dev/null"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start().waitFor()
            Handler(Looper.getMainLooper()).post { executeCallback.apply(executionId, returnCode) }
        }
        return executionId
    }
}
