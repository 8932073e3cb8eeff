/*
 * Models one group entry decoded from JSON by Moshi and turns its loosely typed fields into app
 * values. The required fields are uri, the three flags and displayname; members and grouptype fall
 * back to an empty list and "closed" when absent. The helper methods only read the entry, except
 * parseFences, which converts the raw fence maps into fence objects and writes them, with the
 * fence type, onto the PTTGroup it is given.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass
import com.wt.poclite.data.PTTGroup
import roboguice.util.Ln

/**
 * Makes Moshi use GroupListItemJsonAdapter, which applies the defaults below for members and
 * grouptype when those keys are missing.
 */
@JsonClass(generateAdapter = true)
data class GroupListItem (
    val uri: String,
    val homegroup: Boolean,
    val emergencygroup: Boolean,
    val autologin: Boolean,
    val displayname: String,
    val fences: List<Map<String, Any>>?,
    val homegrouptimer: Int?,
    val members: List<Map<String, Any>> = emptyList(),
    val grouptype: String = "closed",
    val broadcastintent: String?,
    val fencetype: String?,
    val joingreeting: String?
) {
    /**
     * True only when uri contains '@' and displayname has a non-whitespace character; for example
     * uri "a@b" with displayname " " is invalid.
     */
    val isValid: Boolean get() {
        return uri.contains('@') && displayname.isNotBlank()
    }

    /**
     * Returns null for a null or blank string; otherwise it splits on single spaces, so "x y"
     * gives ["x", "y"].
     */
    fun parseBroadcastIntents(): List<String>? {
        return broadcastintent
            ?.takeIf { it.isNotBlank() }
            ?.split(" ")
            ?.map { it.trim() }
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Overwrites the group's fences on every call rather than merging with fences the group
     * already has.
     */
    fun parseFences(group: PTTGroup) {
        val fences = mutableListOf<FenceItem>()

        // Each fence is parsed on its own, so a bad entry is logged or skipped while the rest are
        // kept; a type other than polygon or circle matches no branch and is ignored.
        this.fences?.forEach { fence ->
            try {
                when {
                    fence["type"] == "polygon" -> {
                        // Coord is a list of comma-separated pair strings flattened into one list
                        // of doubles, e.g. ["1.5,2", "3,4"] gives [1.5, 2.0, 3.0, 4.0]; entries
                        // that are not strings are dropped.
                        fences.add(
                            PolygonFence((fence["coord"] as List<*>)
                                .filterIsInstance<String>()
                                .flatMap { coord ->
                                    mutableListOf(
                                        coord.split(",")[0].toDouble(),
                                        coord.split(",")[1].toDouble()
                                    )
                                })
                        )
                    }
                    fence["type"] == "circle" -> {
                        // A missing or non-numeric coordinate skips this fence silently
                        val vals = (fence["coord"] as? String)?.split(",")?.map {
                            it.toDoubleOrNull() ?: return@forEach
                        } ?: return@forEach
                        // Values after the first two are ignored; r must already be a Double,
                        // otherwise the cast throws and the catch below logs it.
                        if (vals.size >= 2) {
                            fences.add(
                                CircleFence(
                                    fence["r"] as Double,
                                    vals[0],
                                    vals[1]
                                )
                            )
                        } else {
                            Ln.e("Bad circle coords")
                        }
                    }
                }
            } catch (e: ClassCastException) {
                Ln.e(e, "Could not parse $fence")
            } catch (e: NullPointerException) {
                Ln.e(e, "Could not parse $fence")
            } catch (e: IndexOutOfBoundsException) {
                Ln.e(e, "Could not parse $fence")
            } catch (e: NumberFormatException) {
                Ln.e(e, "Could not parse $fence")
            }
        }

        // With no usable fence the type is cleared too, so the group never keeps a fence type
        // without fences.
        if (fences.isEmpty()) {
            group.fences = null
            group.fencetype = null
        } else {
            group.fences = fences
            group.fencetype = PTTGroup.FenceType.fromProtocolStr(fencetype)
        }
    }

    companion object
}
