/*
 * Converts ActivePatrolData to and from JSON objects with Moshi. Reading matches each key against
 * a fixed name list, hands the value to a per-type delegate adapter and clears one mask bit for
 * each field seen. When all eleven keys appeared, the primary constructor is called directly.
 * Otherwise the mask goes to the Kotlin default-argument constructor, which is found by reflection
 * once and then cached, so missing keys take the data class defaults. Writing emits the same
 * eleven keys in the same order.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ActivePatrolDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ActivePatrolData>() {

    /**
     * Key order fixes the index that selectName returns, which the when branches and the mask bits
     * in fromJson rely on; reordering one without the others mixes up fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "starttag",
        "clientname",
        "routedata",
        "started",
        "domain",
        "error",
        "postedtag",
        "event",
        "action",
        "message",
        "tagname"
    )
    /**
     * One nullable String delegate serves all nine string fields; the last argument names the
     * property in error messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "starttag")
    private val nullableListOfActivePatrolTagAdapter: JsonAdapter<List<ActivePatrolTag>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ActivePatrolTag::class.java), emptySet(), "routedata")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "started")

    @Volatile
    private var constructorRef: Constructor<ActivePatrolData>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ActivePatrolData").append(')')
    }

    @Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
    override fun fromJson(reader: JsonReader): ActivePatrolData {
        var starttag: String? = null
        var clientname: String? = null
        var routedata: List<ActivePatrolTag>? = null
        // Starts at 0 rather than null because a missing key still passes this value into the
        // reflective constructor's primitive int slot, which cannot take null; the constructor
        // then uses its default instead.
        var started: Int? = 0
        var domain: String? = null
        var error: String? = null
        var postedtag: String? = null
        var event: String? = null
        var action: String? = null
        var message: String? = null
        var tagname: String? = null
        // All bits start set and each field read clears its own bit, from starttag 0x1 up to
        // tagname 0x400, so bits still set afterwards mark absent keys.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped with their values, so extra fields in the JSON do
                    // not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    starttag = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null still counts as present and clears the bit; a repeated
                    // key overwrites the earlier value.
                    mask0 = mask0 and 0x1.inv()
                }

                1 -> {
                    clientname = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }

                2 -> {
                    routedata = nullableListOfActivePatrolTagAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }

                3 -> {
                    // A null result becomes an exception naming started, so null is never stored
                    // for that key.
                    started = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("started", "started", reader)
                    mask0 = mask0 and 0x8.inv()
                }

                4 -> {
                    domain = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }

                5 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }

                6 -> {
                    postedtag = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }

                7 -> {
                    event = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }

                8 -> {
                    action = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }

                9 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }

                10 -> {
                    tagname = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFF800 has only the low eleven bits clear, meaning every key was present; JSON
        // lacking only error leaves bit 0x20 set, so mask0 is 0xFFFFF820 and the else branch runs.
        if (mask0 == 0xFFFFF800.toInt()) {
            return ActivePatrolData(
                starttag = starttag,
                clientname = clientname,
                routedata = routedata,
                started = started!!,
                domain = domain,
                error = error,
                postedtag = postedtag,
                event = event,
                action = action,
                message = message,
                tagname = tagname
            )
        } else {
            // The parameters mirror the primary constructor, followed by the mask and Kotlin's
            // default-constructor marker; changing ActivePatrolData's properties requires changing
            // this list and the arguments below.
            val localConstructor = this.constructorRef ?:
                ActivePatrolData::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Set bits in mask0 tell the constructor which arguments to replace with declared
            // defaults; values passed in those positions are ignored.
            val instance = localConstructor.newInstance(
                starttag,
                clientname,
                routedata,
                started,
                domain,
                error,
                postedtag,
                event,
                action,
                message,
                tagname,
                mask0,
                null
            )
            return instance
        }
    }

    /**
     * Null properties reach the writer as nulls, and its serializeNulls setting decides whether
     * they appear.
     */
    override fun toJson(writer: JsonWriter, value: ActivePatrolData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("starttag")
        nullableStringAdapter.toJson(writer, value.starttag)
        writer.name("clientname")
        nullableStringAdapter.toJson(writer, value.clientname)
        writer.name("routedata")
        nullableListOfActivePatrolTagAdapter.toJson(writer, value.routedata)
        writer.name("started")
        intAdapter.toJson(writer, value.started)
        writer.name("domain")
        nullableStringAdapter.toJson(writer, value.domain)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.name("postedtag")
        nullableStringAdapter.toJson(writer, value.postedtag)
        writer.name("event")
        nullableStringAdapter.toJson(writer, value.event)
        writer.name("action")
        nullableStringAdapter.toJson(writer, value.action)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("tagname")
        nullableStringAdapter.toJson(writer, value.tagname)
        writer.endObject()
    }
}
