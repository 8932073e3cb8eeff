/*
 * Reads and writes ActivePatrolTag as a JSON object through Moshi. fromJson matches each key
 * against options by index and hands the value to the shared sub-adapter for its type. For each of
 * the nine properties that has a default, it also clears a bit in mask0. With every such key
 * present it calls the constructor directly. Otherwise it passes mask0 to the Kotlin defaults
 * constructor, which is looked up once by reflection and kept in constructorRef, so absent
 * properties take their declared defaults. toJson writes all ten keys in a fixed order.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ActivePatrolTagJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ActivePatrolTag>() {
  /**
   * Key order is the contract for the when branches in fromJson: selectName returns a key's index
   * here, or -1 for any other name, so reordering or inserting a key shifts every branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("tagid", "clientname", "message",
      "tagname", "latitude", "longitude", "radius", "waittime", "entry", "exit")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "tagid")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "latitude")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "radius")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "waittime")

  /**
   * Volatile so a constructor cached by one thread is seen by others; if two threads race, each
   * just does the lookup once more.
   */
  @Volatile
  private var constructorRef: Constructor<ActivePatrolTag>? = null

  override fun toString(): String = "GeneratedJsonAdapter(ActivePatrolTag)"

  override fun fromJson(reader: JsonReader): ActivePatrolTag {
    var tagid: String? = null
    var clientname: String? = null
    var message: String? = null
    var tagname: String? = null
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    var radius: Int? = 0
    var waittime: Long? = 0L
    var entry: Long? = 0L
    var exit: Long? = 0L
    // Starts with all bits set; bit n (1 to 9) is cleared when the key at options index n is read.
    // Bit 0 is never cleared, and tagid is checked separately in both branches.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for any known key throws unexpectedNull instead of falling back to a
        // default; a key that repeats simply overwrites the earlier value.
        0 -> tagid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tagid", "tagid",
            reader)
        1 -> {
          clientname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientname",
              "clientname", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
              "message", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          tagname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tagname", "tagname",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
              "latitude", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
              "longitude", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          radius = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("radius", "radius",
              reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          waittime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("waittime", "waittime",
              reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          entry = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("entry", "entry", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          exit = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("exit", "exit", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With bits 1 to 9 cleared, -1 becomes 0xfffffc01. If only tagid and latitude were sent, mask0
    // is 0xffffffef, bits 1 to 3 and 5 to 9 stay set, and the reflective branch runs.
    if (mask0 == 0xfffffc01.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ActivePatrolTag(
          tagid = tagid ?: throw Util.missingProperty("tagid", "tagid", reader),
          clientname = clientname!!,
          message = message!!,
          tagname = tagname!!,
          latitude = latitude!!,
          longitude = longitude!!,
          radius = radius!!,
          waittime = waittime!!,
          entry = entry!!,
          exit = exit!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (features a MARKER final parameter)
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ActivePatrolTag> = this.constructorRef ?:
          ActivePatrolTag::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Double::class.javaPrimitiveType,
          Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // A missing tagid throws here, after the constructor lookup, so even a failed parse fills
      // constructorRef.
      val tagid1 = tagid ?: throw Util.missingProperty("tagid", "tagid", reader)
      // Argument order must match the parameter types given to getDeclaredConstructor; each set
      // bit in mask0 makes the constructor ignore the matching argument and use its default.
      return localConstructor.newInstance(
          tagid1, // 1: tagid
          clientname, // 2: clientname
          message, // 3: message
          tagname, // 4: tagname
          latitude, // 5: latitude
          longitude, // 6: longitude
          radius, // 7: radius
          waittime, // 8: waittime
          entry, // 9: entry
          exit, // 10: exit
          mask0, // 11: mask0
          null // 12: DefaultConstructorMarker
      )
    }
  }

  /**
   * Writes every property, including ones equal to their defaults, so its output read back takes
   * the direct-constructor branch.
   */
  override fun toJson(writer: JsonWriter, value: ActivePatrolTag?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tagid")
    stringAdapter.toJson(writer, value.tagid)
    writer.name("clientname")
    stringAdapter.toJson(writer, value.clientname)
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.name("tagname")
    stringAdapter.toJson(writer, value.tagname)
    writer.name("latitude")
    doubleAdapter.toJson(writer, value.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value.longitude)
    writer.name("radius")
    intAdapter.toJson(writer, value.radius)
    writer.name("waittime")
    longAdapter.toJson(writer, value.waittime)
    writer.name("entry")
    longAdapter.toJson(writer, value.entry)
    writer.name("exit")
    longAdapter.toJson(writer, value.exit)
    writer.endObject()
  }
}
