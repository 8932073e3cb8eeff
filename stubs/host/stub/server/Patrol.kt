// Stands in for the PTT server's patrol service (NfcPost.php under "patrol_server"): it records
// every NFC / QR tag post and answers the patrol data the client reads (ActivePatrolData with its
// ActivePatrolTag route, as NfcPoster and NfcActivity use them). Routes come from the data file:
// "patrol": {"routes": [{"starttag", "clientname", "tags": [{"tagid", "tagname", "message",
// "waittime" (minutes), "latitude", "longitude", "radius"}]}], "actions": {"<tagid>": "PICTURE"}}.
package stub.server

@Suppress("UNCHECKED_CAST")
class Patrol(data: Map<String, Any?>?) {
    private val routes = data?.get("routes") as? List<Map<String, Any?>> ?: emptyList()
    private val actions = data?.get("actions") as? Map<String, String> ?: emptyMap()
    private class Active(val route: Map<String, Any?>, val started: Long, val tags: List<MutableMap<String, Any?>>)
    private val active = HashMap<String, Active>()

    /** Every post as received, less the password. */
    val posts = ArrayList<Map<String, Any?>>()

    @Synchronized
    fun post(uid: String, req: Map<String, Any?>): Map<String, Any?> {
        posts.add(req - "password")
        val tagid = req["tagid"] as? String ?: ""
        val now = System.currentTimeMillis() / 1000
        if (req["request"] == "NfcPostPhoto") return mapOf("result" to "OK", "tagid" to tagid)
        actions[tagid]?.let { return mapOf("event" to "MAINTENANCE_PATROL_ACTION", "action" to it, "postedtag" to tagid) }
        routes.firstOrNull { it["starttag"] == tagid }?.let { route ->
            val tags = (route["tags"] as List<Map<String, Any?>>).map { LinkedHashMap(it).apply { put("entry", 0L); put("exit", 0L) } }
            return answer(Active(route, now, tags).also { active[uid] = it }, tagid, "START_ROUTE", null)
        }
        val a = active[uid]
        val tag = a?.tags?.firstOrNull { it["tagid"] == tagid } ?: return mapOf("postedtag" to tagid, "error" to "UNKNOWN_TAG $tagid")
        val next = a.tags.first { it["exit"] == 0L }
        if (tag !== next) return answer(a, tagid, null, "WRONG_TAG ${next["tagid"]}")
        val wait = ((tag["waittime"] as? Number)?.toLong() ?: 0L) * 60
        var event = "TAG_ENTRY"
        if (tag["entry"] == 0L) tag["entry"] = now
        val waited = now - tag["entry"] as Long
        if (wait == 0L || waited >= wait) {
            tag["exit"] = now
            event = "TAG_EXIT"
        } else if (waited > 0) return answer(a, tagid, null, "TOO_EARLY ${wait - waited}")
        if (a.tags.none { it["exit"] == 0L }) {
            active.remove(uid)
            event = "END_ROUTE"
        }
        return answer(a, tagid, event, null)
    }

    private fun answer(a: Active, tagid: String, event: String?, error: String?): Map<String, Any?> {
        val tag = a.tags.firstOrNull { it["tagid"] == tagid }
        return mapOf("starttag" to a.route["starttag"], "clientname" to a.route["clientname"], "routedata" to a.tags,
            "started" to a.started, "postedtag" to tagid, "event" to event, "error" to error,
            "tagname" to (tag?.get("tagname") ?: a.route["clientname"]), "message" to tag?.get("message"))
    }
}
