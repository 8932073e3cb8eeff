/*
 * Keeps the talkbursts folder under the app's private files directory: storageDir creates it when
 * needed, checkStorage logs free space and then calls housekeep, and housekeep prunes "poc-" files
 * on a background IO coroutine, so callers return before any deletion.
 */
package com.wt.poclite.service

import android.content.Context
import android.os.StatFs
import java.io.File
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import roboguice.util.Ln

object TalkburstRecorder {
    fun storageDir(context: Context): File {
        return File(context.filesDir, "talkbursts").apply { mkdirs() }
    }

    fun checkStorage(context: Context) {
        val stat = StatFs(storageDir(context).path)

        // Integer division truncates, so 1.9 MiB free logs as 1.
        val mb = stat.availableBytes / (1024 * 1024)
        Ln.i("Storage available: " + mb + " MiB")
        housekeep(context)
    }

    /** [recording] is the file being recorded now, which is never near-empty leftover. */
    fun housekeep(context: Context, saveFiles: Int = 50, recording: File? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            // listFiles returns null if the folder can't be listed, which ends the job.
            val files = storageDir(context).listFiles { _, name -> name.startsWith("poc-") } ?: return@launch

            // Keep only the newest saveFiles recordings
            val sorted = LinkedList<File>()
            for (file in files) {
                // Near-empty recordings are removed right away
                if (file.length() < 20 && file != recording) {
                    file.delete()
                } else {
                    sorted.add(file)
                }
            }

            // File compares by pathname, so pop() takes the alphabetically first names.
            sorted.sort()
            // With 53 kept files and saveFiles 50, 3 are deleted; with 50 or fewer, none.
            val deleteCount = sorted.size - saveFiles
            if (deleteCount <= 0) {
                return@launch
            }

            for (i in 0 until deleteCount) {
                val toDelete = sorted.pop()
                Ln.i("Housekeeping $toDelete")
                toDelete.delete()
            }
        }
    }
}
