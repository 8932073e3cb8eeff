/*
 * Converts Alarm objects to and from JSON objects keyed uid, type, severity and message, and uses
 * one nullable string adapter for every field. Reading matches each name by its index in a fixed
 * option list, so the option order and the when branches must stay aligned.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AlarmJsonAdapter(moshi: Moshi) : JsonAdapter<Alarm>() {

    /**
     * The index order here is what selectName returns below: uid 0, type 1, severity 2, message 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "uid",
        "type",
        "severity",
        "message"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "uid"
    )

    override fun toJson(writer: JsonWriter, value: Alarm?) {
        if (value == null) {
            // A null Alarm is rejected, although each of its fields may be null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uid")
        nullableStringAdapter.toJson(writer, value.uid)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.name("severity")
        nullableStringAdapter.toJson(writer, value.severity)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): Alarm {
        var uid: String? = null
        var type: String? = null
        var severity: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> uid = nullableStringAdapter.fromJson(reader)
                1 -> type = nullableStringAdapter.fromJson(reader)
                2 -> severity = nullableStringAdapter.fromJson(reader)
                3 -> message = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key missing from the input leaves its field null.
        return Alarm(
            uid = uid,
            type = type,
            severity = severity,
            message = message
        )
    }

    override fun toString(): String {
        // The capacity of 27 equals the length of "GeneratedJsonAdapter(Alarm)", which is 21 + 5 +
        // 1.
        return StringBuilder(27).append("GeneratedJsonAdapter(").append("Alarm").append(')').toString()
    }
}
