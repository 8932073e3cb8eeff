/*
 * Converts RPC.MoshiRPCResponse to and from JSON with Moshi, one field at a time. fromJson walks
 * the object's names and matches each against options by index. It hands each value to the adapter
 * for that field's type and skips any unknown name. It then builds the object, requiring id.
 * toJson writes id, result and error in that fixed order.
 */
package fi.wt.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RPC_MoshiRPCResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RPC.MoshiRPCResponse>() {
  /**
   * The order here fixes the indices selectName returns: 0 id, 1 result, 2 error, and -1 for any
   * other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "result",
      "error")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "id")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "result")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("RPC.MoshiRPCResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): RPC.MoshiRPCResponse {
    reader.beginObject()
    var id: Int? = null
    var result: Map<String, Any?>? = null
    var error: String? = null

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // id must be a non-null number. An explicit null throws here.
        0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        // An explicit null leaves these null, the same as an absent key.
        1 -> result = nullableMapOfStringAnyAdapter.fromJson(reader)
        2 -> error = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole nested value, so the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A repeated key keeps its last value. A missing id throws here.
    return RPC.MoshiRPCResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        result = result,
        error = error
    )
  }

  override fun toJson(writer: JsonWriter, value_: RPC.MoshiRPCResponse?) {
    if (value_ == null) {
      // A null top-level value is rejected. Wrapping the adapter with nullSafe() writes JSON null
      // instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("result")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.result)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
