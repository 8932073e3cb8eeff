@file:JvmName("BasePTTActivityKt")

package com.wt.poclite.ui

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Copies in 1024-byte chunks until read returns no bytes, then closes both streams, including the
 * caller's.
 */
fun writeToFileFromInputStream(inputStream: InputStream, destination: File) {
    val buffer = ByteArray(1024)
    val outputStream = FileOutputStream(destination)
    var bytesRead: Int
    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
        outputStream.write(buffer, 0, bytesRead)
    }
    outputStream.close()
    inputStream.close()
}
