package com.wt.poclite.service

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PatrolJsonTest {
    private val adapter = Moshi.Builder().build().adapter(ActivePatrolData::class.java)

    @Test
    fun patrolReplyIsReadByItsGeneratedAdapter() {
        val data = adapter.fromJson("""{"starttag":"T1","started":1,"unknown":[1,2],
            "routedata":[{"tagid":"T1","tagname":"Gate","radius":20,"exit":5},{"tagid":"T2"}]}""")!!
        assertEquals("T1", data.starttag)
        assertEquals(1, data.started)
        assertEquals(listOf("T1", "T2"), data.routedata!!.map { it.tagid })
        assertTrue(data.routedata!![0].isValidLocation && data.routedata!![0].isVisited)
        assertEquals("", data.routedata!![1].tagname)

        val e = assertThrows(JsonDataException::class.java) {
            adapter.fromJson("""{"routedata":[{"tagname":"Gate"}]}""")
        }
        assertTrue(e.message!!.startsWith("Required value 'tagid' missing at \$.routedata"))
    }
}
