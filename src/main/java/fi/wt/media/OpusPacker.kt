/*
 * Thin wrappers over the native Opus packer library: each call takes the file path, logs the
 * native result and returns that integer unchanged.
 */
package fi.wt.media

import roboguice.util.Ln

object OpusPacker {

    fun createfile(path: String): Int {
        val ret = OpusPackerLib.OpuspackerCreatefile(path)
        Ln.d("OpusPacker create file $ret")
        return ret
    }

    fun writeOpusData(path: String, data: ByteArray?, size: Int): Int {
        val ret: Int = OpusPackerLib.OpuspackerWriteOpus(path, data, size)
        Ln.d("OpusPacker write Opus data: $ret")
        return ret
    }

    fun closefile(path: String): Int {
        val ret = OpusPackerLib.OpuspackerClosefile(path)
        Ln.i("OpusPacker close file $ret")
        return ret
    }
}
