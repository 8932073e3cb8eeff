/*
 * Reads and writes SensorAttributes as a JSON object through Moshi. fromJson walks the object's
 * keys and matches each against the options table by position. It hands each value to a String,
 * Int or Double adapter, each fetched once from the Moshi instance at construction, and it skips
 * keys that are not in the table. toJson writes all seven keys in the same order, null ones
 * included.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SensorAttributesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SensorAttributes>() {
    /**
     * The position of each name here fixes the index that the when in fromJson switches on, so
     * adding or reordering a name means updating both places.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("friendly_name",
            "device_class",
            "battery",
            "state",
            "latitude",
            "longitude",
            "area")

    /**
     * One nullable adapter per value type is shared by every field of that type.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "friendly_name")

    /**
     * javaObjectType asks for the boxed Integer type, so a JSON null can become a Kotlin null
     * instead of failing as a primitive int; the Double adapter below does the same.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "battery")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "latitude")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("SensorAttributes").append(')')
    }

    /**
     * Each field starts as null and stays null when its key is absent; if a key repeats, the later
     * value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): SensorAttributes {
        var friendly_name: String? = null
        var device_class: String? = null
        var battery: Int? = null
        var state: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var area: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> friendly_name = nullableStringAdapter.fromJson(reader)
                1 -> device_class = nullableStringAdapter.fromJson(reader)
                2 -> battery = nullableIntAdapter.fromJson(reader)
                3 -> state = nullableStringAdapter.fromJson(reader)
                4 -> latitude = nullableDoubleAdapter.fromJson(reader)
                5 -> longitude = nullableDoubleAdapter.fromJson(reader)
                6 -> area = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and its value must both be skipped so that the reader lands on the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        // Consuming the closing brace leaves the reader positioned for whatever encloses this
        // object.
        reader.endObject()
        return SensorAttributes(friendly_name,
                device_class,
                battery,
                state,
                latitude,
                longitude,
                area)
    }

    override fun toJson(writer: JsonWriter, value: SensorAttributes?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null fields still go through the nullable adapters, so whether a name with a null value
        // appears depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("friendly_name")
        nullableStringAdapter.toJson(writer, value.friendly_name)
        writer.name("device_class")
        nullableStringAdapter.toJson(writer, value.device_class)
        writer.name("battery")
        nullableIntAdapter.toJson(writer, value.battery)
        writer.name("state")
        nullableStringAdapter.toJson(writer, value.state)
        writer.name("latitude")
        nullableDoubleAdapter.toJson(writer, value.latitude)
        writer.name("longitude")
        nullableDoubleAdapter.toJson(writer, value.longitude)
        writer.name("area")
        nullableStringAdapter.toJson(writer, value.area)
        writer.endObject()
    }
}
