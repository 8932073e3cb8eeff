package fi.wt.network

interface DownloadProgressListener {
    /**
     * Declares no default body or value checks; implementers must handle every argument
     * combination.
     */
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
