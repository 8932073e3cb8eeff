/*
 * Reads and writes TrackingLocationsEntry as a JSON object with a single locations key, handing
 * the array to a List<TrackingEntry> adapter from the same Moshi instance. That list adapter is
 * resolved from TrackingEntry's element type. A one-bit mask records whether the key was seen;
 * when it was not, the cached defaults constructor fills in the empty list.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class TrackingLocationsEntryJsonAdapter(moshi: Moshi) :
    JsonAdapter<TrackingLocationsEntry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("locations")

  /**
   * Types.newParameterizedType keeps the element type, so Moshi can choose the adapter applied to
   * each list item.
   */
  private val listOfTrackingEntryAdapter: JsonAdapter<List<TrackingEntry>> = moshi.adapter(Types.newParameterizedType(List::class.java,
      TrackingEntry::class.java), emptySet(), "locations")

  @Volatile
  private var constructorRef: Constructor<TrackingLocationsEntry>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("TrackingLocationsEntry").append(')') }

  override fun fromJson(reader: JsonReader): TrackingLocationsEntry? {
    var locations: List<TrackingEntry>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null locations value throws, while a missing key instead yields the empty default
          // list.
          locations = listOfTrackingEntryAdapter.fromJson(reader)
          if (locations == null) {
              throw Util.unexpectedNull("locations", "locations", reader)
          }
          mask0 = mask0 and (1.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffe is -1 with only bit 0 cleared, which is the state after the locations key was
    // read.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TrackingLocationsEntry(
          locations = locations!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<TrackingLocationsEntry>? = this.constructorRef
      if (localConstructor == null) {
        // The parameters are the list, the Int mask and the marker. A set bit 0 makes the
        // constructor use listOf().
        localConstructor = TrackingLocationsEntry::class.java.getDeclaredConstructor(List::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor!!.newInstance(
          locations,
          mask0,
          /*DefaultConstructorMarker*/null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TrackingLocationsEntry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("locations")
    listOfTrackingEntryAdapter.toJson(writer, value_.locations)
    writer.endObject()
  }
}
