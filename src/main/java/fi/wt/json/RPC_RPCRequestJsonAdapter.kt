/*
 * Converts RPC.RPCRequest to and from JSON with Moshi. buildRequest uses it to produce the body
 * that makeRequestOkHttp posts. fromJson reads method, params and id by name in any order, skips
 * unknown names, and requires all three. An explicit null throws unexpectedNull while reading. An
 * absent key throws missingProperty when the object is built. toJson writes the three fields in a
 * fixed order, giving the wire shape of every request.
 */
package fi.wt.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RPC_RPCRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RPC.RPCRequest>() {
  /**
   * The order here fixes the indices selectName returns: 0 method, 1 params, 2 id.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("method",
      "params",
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "method")

  /**
   * Parameter values go through Moshi's standard adapters. A value of a type Moshi cannot write
   * fails when toJson runs.
   */
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(Types.newParameterizedType(Map::class.java,
      String::class.java, Any::class.java), emptySet(), "params")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "id")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("RPC.RPCRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): RPC.RPCRequest {
    reader.beginObject()
    var method: String? = null
    var params: Map<String, Any?>? = null
    var id: Int? = null

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method",
            "method", reader)
        1 -> params = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params",
            "params", reader)
        2 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skips both the name and its whole value, so nested unknown data cannot misalign the
          // loop.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If a key appears twice, the last value wins.
    return RPC.RPCRequest(
        method = method ?: throw Util.missingProperty("method", "method", reader),
        params = params ?: throw Util.missingProperty("params", "params", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader)
    )
  }

  /**
   * For example, RPCRequest("login", mapOf("user" to "a"), 1) is written as
   * {"method":"login","params":{"user":"a"},"id":1}.
   */
  override fun toJson(writer: JsonWriter, value_: RPC.RPCRequest?) {
    if (value_ == null) {
      // A null top-level value is rejected. nullSafe() wraps the adapter to allow it.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("method")
    stringAdapter.toJson(writer, value_.method)
    writer.name("params")
    mapOfStringAnyAdapter.toJson(writer, value_.params)
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.endObject()
  }
}
