package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * The adapter Moshi looks up for GroupListRequest (@JsonClass(generateAdapter = true)). All five
 * fields are required, non-null Strings, written under their property names.
 */
class GroupListRequestJsonAdapter(moshi: Moshi) : JsonAdapter<GroupListRequest>() {

    /**
     * The order here fixes the selectName indices 0-4 used in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("uid", "password", "request", "iccid", "installid")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "uid")

    override fun fromJson(reader: JsonReader): GroupListRequest {
        var uid: String? = null
        var password: String? = null
        var request: String? = null
        var iccid: String? = null
        var installid: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws. If a key repeats, the last value wins.
                0 -> uid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid", reader)
                1 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "password", reader)
                2 -> request = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request", "request", reader)
                3 -> iccid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("iccid", "iccid", reader)
                4 -> installid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("installid", "installid", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GroupListRequest(
            uid = uid ?: throw Util.missingProperty("uid", "uid", reader),
            password = password ?: throw Util.missingProperty("password", "password", reader),
            request = request ?: throw Util.missingProperty("request", "request", reader),
            iccid = iccid ?: throw Util.missingProperty("iccid", "iccid", reader),
            installid = installid ?: throw Util.missingProperty("installid", "installid", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: GroupListRequest?) {
        // Null values are rejected, so wrap the adapter with nullSafe() to write them.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uid")
        stringAdapter.toJson(writer, value_.uid)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("request")
        stringAdapter.toJson(writer, value_.request)
        writer.name("iccid")
        stringAdapter.toJson(writer, value_.iccid)
        writer.name("installid")
        stringAdapter.toJson(writer, value_.installid)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(GroupListRequest)"
}
