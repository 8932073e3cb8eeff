/*
 * Reads and writes GroupListItem as a JSON object through Moshi, using one delegate adapter per
 * field type. fromJson matches names against a fixed options table, rejects explicit nulls for
 * non-nullable fields, skips unknown keys and then builds the object. A bit mask records which
 * defaulted fields appeared: when both did, the normal constructor is called; otherwise Kotlin's
 * defaults constructor is called by reflection and cached in constructorRef. toJson writes every
 * field name in declaration order.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [GroupListItem].
 */
class GroupListItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GroupListItem>() {
  /**
   * Each name's index here is the branch number in fromJson's when, so the order must match those
   * branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uri", "homegroup",
      "emergencygroup", "autologin", "displayname", "fences", "homegrouptimer", "members",
      "grouptype", "broadcastintent", "fencetype", "joingreeting")

  /**
   * Shared by uri, displayname and grouptype; the last argument only names the property in error
   * messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "uri")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "homegroup")

  /**
   * Same List<Map<String, Any>> type as listOfMapOfStringAnyAdapter; the two differ only in how
   * fromJson treats a null result.
   */
  private val nullableListOfMapOfStringAnyAdapter: JsonAdapter<List<Map<String, Any>>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)),
      emptySet(), "fences")

  /**
   * Uses the boxed Int type so a JSON null can be returned for homegrouptimer.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "homegrouptimer")

  private val listOfMapOfStringAnyAdapter: JsonAdapter<List<Map<String, Any>>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)),
      emptySet(), "members")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "broadcastintent")

  @Volatile
  private var constructorRef: Constructor<GroupListItem>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("GroupListItem").append(')') }

  override fun fromJson(reader: JsonReader): GroupListItem {
    var uri: String? = null
    var homegroup: Boolean? = null
    var emergencygroup: Boolean? = null
    var autologin: Boolean? = null
    var displayname: String? = null
    var fences: List<Map<String, Any>>? = null
    var homegrouptimer: Int? = null
    var members: List<Map<String, Any>>? = null
    var grouptype: String? = null
    var broadcastintent: String? = null
    var fencetype: String? = null
    var joingreeting: String? = null
    // All bits start set; bit 7 (0x80) is cleared when members is read and bit 8 (0x100) when
    // grouptype is read, matching their parameter positions.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index in options, or -1 for a name not listed there.
      when (reader.selectName(options)) {
        // An explicit JSON null for a non-nullable field fails at once, before the remaining
        // fields are read.
        0 -> uri = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uri", "uri",
            reader)
        1 -> homegroup = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("homegroup",
            "homegroup", reader)
        2 -> emergencygroup = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("emergencygroup", "emergencygroup", reader)
        3 -> autologin = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("autologin",
            "autologin", reader)
        4 -> displayname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayname",
            "displayname", reader)
        // Nullable fields accept null and need no mask bit, because their constructor parameters
        // have no defaults.
        5 -> fences = nullableListOfMapOfStringAnyAdapter.fromJson(reader)
        6 -> homegrouptimer = nullableIntAdapter.fromJson(reader)
        7 -> {
          members = listOfMapOfStringAnyAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("members", "members", reader)
          // members was given, so its default is not needed
          mask = mask and 0x80.inv()
        }
        8 -> {
          grouptype = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("grouptype",
              "grouptype", reader)
          // grouptype was given, so its default is not needed
          mask = mask and 0x100.inv()
        }
        9 -> broadcastintent = nullableStringAdapter.fromJson(reader)
        10 -> fencetype = nullableStringAdapter.fromJson(reader)
        11 -> joingreeting = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue also discards a nested array or object under the unknown key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFE7F is -1 with bits 7 and 8 cleared, so this branch runs only when both members and
    // grouptype appeared; with only members the mask is 0xFFFFFF7F and the else branch lets
    // grouptype default to "closed".
    if (mask == 0xFFFFFE7F.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return GroupListItem(
        uri = uri ?: throw Util.missingProperty("uri", "uri", reader),
        homegroup = homegroup ?: throw Util.missingProperty("homegroup", "homegroup", reader),
        emergencygroup = emergencygroup ?: throw Util.missingProperty("emergencygroup",
            "emergencygroup", reader),
        autologin = autologin ?: throw Util.missingProperty("autologin", "autologin", reader),
        displayname = displayname ?: throw Util.missingProperty("displayname", "displayname",
            reader),
        fences = fences,
        homegrouptimer = homegrouptimer,
        members = members as List<Map<String, Any>>,
        grouptype = grouptype as String,
        broadcastintent = broadcastintent,
        fencetype = fencetype,
        joingreeting = joingreeting
      )
    } else {
      // The parameter types mirror the 12 constructor parameters plus an Int mask and the marker;
      // if GroupListItem's constructor changes this list must follow, or getDeclaredConstructor
      // throws NoSuchMethodException.
      val localConstructor: Constructor<GroupListItem> = this.constructorRef ?:
          GroupListItem::class.java.getDeclaredConstructor(String::class.java,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, List::class.java,
          Int::class.javaObjectType, List::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // A set mask bit makes the constructor use that parameter's default, so a null members or
      // grouptype is passed here only while its bit is still set; required fields are still
      // checked first and a missing one throws.
      return localConstructor.newInstance(
          uri ?: throw Util.missingProperty("uri", "uri", reader),
          homegroup ?: throw Util.missingProperty("homegroup", "homegroup", reader),
          emergencygroup ?: throw Util.missingProperty("emergencygroup", "emergencygroup", reader),
          autologin ?: throw Util.missingProperty("autologin", "autologin", reader),
          displayname ?: throw Util.missingProperty("displayname", "displayname", reader),
          /* fences = */ fences,
          /* homegrouptimer = */ homegrouptimer,
          /* members = */ members,
          /* grouptype = */ grouptype,
          /* broadcastintent = */ broadcastintent,
          /* fencetype = */ fencetype,
          /* joingreeting = */ joingreeting,
          /* mask = */ mask,
          /* DefaultConstructorMarker = */ null)
    }
  }

  /**
   * Rejects a null value outright instead of writing JSON null; the nullable fields are handed to
   * adapters that accept null.
   */
  override fun toJson(writer: JsonWriter, value_: GroupListItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uri")
    stringAdapter.toJson(writer, value_.uri)
    writer.name("homegroup")
    booleanAdapter.toJson(writer, value_.homegroup)
    writer.name("emergencygroup")
    booleanAdapter.toJson(writer, value_.emergencygroup)
    writer.name("autologin")
    booleanAdapter.toJson(writer, value_.autologin)
    writer.name("displayname")
    stringAdapter.toJson(writer, value_.displayname)
    writer.name("fences")
    nullableListOfMapOfStringAnyAdapter.toJson(writer, value_.fences)
    writer.name("homegrouptimer")
    nullableIntAdapter.toJson(writer, value_.homegrouptimer)
    writer.name("members")
    listOfMapOfStringAnyAdapter.toJson(writer, value_.members)
    writer.name("grouptype")
    stringAdapter.toJson(writer, value_.grouptype)
    writer.name("broadcastintent")
    nullableStringAdapter.toJson(writer, value_.broadcastintent)
    writer.name("fencetype")
    nullableStringAdapter.toJson(writer, value_.fencetype)
    writer.name("joingreeting")
    nullableStringAdapter.toJson(writer, value_.joingreeting)
    writer.endObject()
  }
}
