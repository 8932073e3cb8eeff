/*
 * Converts SensorJson to and from a JSON object with ten fixed keys, using Moshi. Reading walks
 * the object once: it matches each key against the options table by index and hands the value to
 * one of three nested adapters. Writing emits all ten keys in the same order. The nested adapters
 * are resolved from the Moshi instance at construction and reused for both directions.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SensorJsonJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SensorJson>() {
  /**
   * Key order here fixes the indices that fromJson's when branches use, with ha_domain at 0 and
   * map_to at 9, so inserting or reordering a key means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ha_domain",
      "entity_id", "state", "ts", "attributes", "uid", "type", "severity", "message",
      "map_to")


  /**
   * This one nullable string adapter serves all eight string fields, not only ha_domain.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "ha_domain")


  private val nullableSensorAttributesAdapter: JsonAdapter<SensorAttributes?> =
      moshi.adapter(SensorAttributes::class.java, emptySet(), "attributes")


  private val nullableAlarmAdapter: JsonAdapter<Alarm?> = moshi.adapter(Alarm::class.java,
      emptySet(), "map_to")


  /**
   * Every field starts null, so a key absent from the input stays null in the result, and a
   * repeated key keeps its last value; for example {"state":"on","state":"off"} yields state "off"
   * with every other field null.
   */
  override fun fromJson(reader: JsonReader): SensorJson? {
    var ha_domain: String? = null
    var entity_id: String? = null
    var state: String? = null
    var ts: String? = null
    var attributes: SensorAttributes? = null
    var uid: String? = null
    var type: String? = null
    var severity: String? = null
    var message: String? = null
    var map_to: Alarm? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> ha_domain = nullableStringAdapter.fromJson(reader)
        1 -> entity_id = nullableStringAdapter.fromJson(reader)
        2 -> state = nullableStringAdapter.fromJson(reader)
        3 -> ts = nullableStringAdapter.fromJson(reader)
        4 -> attributes = nullableSensorAttributesAdapter.fromJson(reader)
        5 -> uid = nullableStringAdapter.fromJson(reader)
        6 -> type = nullableStringAdapter.fromJson(reader)
        7 -> severity = nullableStringAdapter.fromJson(reader)
        8 -> message = nullableStringAdapter.fromJson(reader)
        9 -> map_to = nullableAlarmAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SensorJson(
        ha_domain = ha_domain,
        entity_id = entity_id,
        state = state,
        ts = ts,
        attributes = attributes,
        uid = uid,
        type = type,
        severity = severity,
        message = message,
        map_to = map_to
    )
  }

  override fun toJson(writer: JsonWriter, value_: SensorJson?) {
    // A null value is rejected rather than written; callers that need null output use the nullSafe
    // wrapper the message names.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names are written for all ten fields in options order, whatever their values.
    writer.beginObject()
    writer.name("ha_domain")
    nullableStringAdapter.toJson(writer, value_.ha_domain)
    writer.name("entity_id")
    nullableStringAdapter.toJson(writer, value_.entity_id)
    writer.name("state")
    nullableStringAdapter.toJson(writer, value_.state)
    writer.name("ts")
    nullableStringAdapter.toJson(writer, value_.ts)
    writer.name("attributes")
    nullableSensorAttributesAdapter.toJson(writer, value_.attributes)
    writer.name("uid")
    nullableStringAdapter.toJson(writer, value_.uid)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("severity")
    nullableStringAdapter.toJson(writer, value_.severity)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("map_to")
    nullableAlarmAdapter.toJson(writer, value_.map_to)
    writer.endObject()
  }

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("SensorJson").append(')')
   }
}
