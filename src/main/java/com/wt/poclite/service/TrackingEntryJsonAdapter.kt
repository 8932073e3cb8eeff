/*
 * Converts TrackingEntry to and from a JSON object whose keys match its property names, handing
 * each value to a String, Long, Double or Int adapter obtained from the Moshi instance. fromJson
 * accepts the keys in any order and keeps each value in a local. It also clears one bit of mask0
 * for each key it sees. The final mask decides whether the constructor is called directly or the
 * reflective defaults constructor is used, which fills every still-flagged parameter with its
 * declared default; that constructor is looked up once and cached. toJson always writes all
 * thirteen keys.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class TrackingEntryJsonAdapter(moshi: Moshi) : JsonAdapter<TrackingEntry>() {
  /**
   * selectName returns an index into this list, so the when branches in fromJson depend on this
   * order. A new property needs an appended key, a matching branch and its own mask bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("username", "timestamp",
      "latitude", "longitude", "accuracy", "speed", "bearing", "altitude", "nick",
      "network_subtype", "batterylevel", "powersource", "lastpresence")

  /**
   * There is one adapter per value type, shared by every property of that type. For example,
   * intAdapter serves all seven Int fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "username")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "latitude")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "accuracy")

  @Volatile
  private var constructorRef: Constructor<TrackingEntry>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("TrackingEntry").append(')') }

  override fun fromJson(reader: JsonReader): TrackingEntry? {
    // These starting values matter only when their key is read and overwrites them. An absent key
    // leaves its mask bit set, so the defaults constructor ignores the local and uses the class
    // default, for example bearing -1 rather than the 0 here.
    var username: String? = null
    var timestamp: Long? = 0L
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    var accuracy: Int? = 0
    var speed: Int? = 0
    var bearing: Int? = 0
    var altitude: Int? = 0
    var nick: String? = null
    var networkSubtype: Int? = 0
    var batterylevel: Int? = 0
    var powersource: Int? = 0
    var lastpresence: Long? = 0L
    // Bit i stands for the option at index i. Starting at -1 sets every bit, meaning every
    // parameter still needs its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          username = stringAdapter.fromJson(reader)
          // A JSON null is rejected instead of falling back to the default. A duplicate key just
          // overwrites the earlier value, and its bit is already clear.
          if (username == null) {
              throw Util.unexpectedNull("username", "username", reader)
          }
          // Clearing bit 0 tells the defaults constructor that username was supplied. Each later
          // branch clears the next power of two.
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          timestamp = longAdapter.fromJson(reader)
          if (timestamp == null) {
              throw Util.unexpectedNull("timestamp", "timestamp", reader)
          }
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          latitude = doubleAdapter.fromJson(reader)
          if (latitude == null) {
              throw Util.unexpectedNull("latitude", "latitude", reader)
          }
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          longitude = doubleAdapter.fromJson(reader)
          if (longitude == null) {
              throw Util.unexpectedNull("longitude", "longitude", reader)
          }
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          accuracy = intAdapter.fromJson(reader)
          if (accuracy == null) {
              throw Util.unexpectedNull("accuracy", "accuracy", reader)
          }
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          speed = intAdapter.fromJson(reader)
          if (speed == null) {
              throw Util.unexpectedNull("speed", "speed", reader)
          }
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          bearing = intAdapter.fromJson(reader)
          if (bearing == null) {
              throw Util.unexpectedNull("bearing", "bearing", reader)
          }
          mask0 = mask0 and (64.inv())
        }
        7 -> {
          altitude = intAdapter.fromJson(reader)
          if (altitude == null) {
              throw Util.unexpectedNull("altitude", "altitude", reader)
          }
          mask0 = mask0 and (128.inv())
        }
        8 -> {
          nick = stringAdapter.fromJson(reader)
          if (nick == null) {
              throw Util.unexpectedNull("nick", "nick", reader)
          }
          mask0 = mask0 and (256.inv())
        }
        9 -> {// network_subtype
          networkSubtype = intAdapter.fromJson(reader)
          if (networkSubtype == null) {
              throw Util.unexpectedNull("network_subtype", "network_subtype", reader)
          }
          mask0 = mask0 and (512.inv())
        }
        10 -> {// batterylevel
          batterylevel = intAdapter.fromJson(reader)
          if (batterylevel == null) {
              throw Util.unexpectedNull("batterylevel", "batterylevel", reader)
          }
          mask0 = mask0 and (1024.inv())
        }
        11 -> {// powersource
          powersource = intAdapter.fromJson(reader)
          if (powersource == null) {
              throw Util.unexpectedNull("powersource", "powersource", reader)
          }
          mask0 = mask0 and (2048.inv())
        }
        12 -> {// lastpresence
          lastpresence = longAdapter.fromJson(reader)
          if (lastpresence == null) {
              throw Util.unexpectedNull("lastpresence", "lastpresence", reader)
          }
          mask0 = mask0 and (4096.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unknown key is skipped together with its value, including nested objects, so
          // unknown fields do not fail the parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffe000 is -1 with the low 13 bits cleared, which happens only when all 13 keys were
    // read. If only nick is missing, bit 8 stays set and the else branch runs.
    if (mask0 == 0xffffe000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TrackingEntry(
          username = username!!,
          timestamp = timestamp!!,
          latitude = latitude!!,
          longitude = longitude!!,
          accuracy = accuracy!!,
          speed = speed!!,
          bearing = bearing!!,
          altitude = altitude!!,
          nick = nick!!,
          network_subtype = networkSubtype!!,
          batterylevel = batterylevel!!,
          powersource = powersource!!,
          lastpresence = lastpresence!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<TrackingEntry>? = this.constructorRef
      if (localConstructor == null) {
        // The lookup takes the 13 property types in declaration order, then one Int for the mask,
        // then the marker type. If these drift from the class's properties, getDeclaredConstructor
        // throws.
        localConstructor = TrackingEntry::class.java.getDeclaredConstructor(String::class.java,
            Long::class.javaPrimitiveType, Double::class.javaPrimitiveType,
            Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Long::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // The argument order mirrors the lookup above. Passing mask0 lets each set bit pick the
      // class default for that position.
      return localConstructor!!.newInstance(
          username,
          timestamp,
          latitude,
          longitude,
          accuracy,
          speed,
          bearing,
          altitude,
          nick,
          networkSubtype,
          batterylevel,
          powersource,
          lastpresence,
          mask0,
          /*DefaultConstructorMarker*/null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TrackingEntry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, defaults included, so a -1 bearing or -100000 altitude is sent as
    // is and reads back unchanged.
    writer.beginObject()
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("timestamp")
    longAdapter.toJson(writer, value_.timestamp)
    writer.name("latitude")
    doubleAdapter.toJson(writer, value_.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value_.longitude)
    writer.name("accuracy")
    intAdapter.toJson(writer, value_.accuracy)
    writer.name("speed")
    intAdapter.toJson(writer, value_.speed)
    writer.name("bearing")
    intAdapter.toJson(writer, value_.bearing)
    writer.name("altitude")
    intAdapter.toJson(writer, value_.altitude)
    writer.name("nick")
    stringAdapter.toJson(writer, value_.nick)
    writer.name("network_subtype")
    intAdapter.toJson(writer, value_.network_subtype)
    writer.name("batterylevel")
    intAdapter.toJson(writer, value_.batterylevel)
    writer.name("powersource")
    intAdapter.toJson(writer, value_.powersource)
    writer.name("lastpresence")
    longAdapter.toJson(writer, value_.lastpresence)
    writer.endObject()
  }
}
