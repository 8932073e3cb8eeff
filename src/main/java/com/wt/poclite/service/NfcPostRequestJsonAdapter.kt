/*
 * Converts NfcPostRequest to and from JSON with Moshi. fromJson matches keys against options in
 * any order, skips unknown keys, and hands each value to a per-type adapter. It rejects explicit
 * nulls and records in mask0 which of the four defaulted properties appeared. If all four appeared
 * it calls the normal constructor; otherwise it uses Kotlin's default-argument constructor, looked
 * up by reflection and cached in constructorRef, so that absent properties get their declared
 * defaults. toJson always writes all nine keys in a fixed order.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NfcPostRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NfcPostRequest>() {
    /**
     * selectName returns the position in this list, from 0 for uid to 8 for longitude, so the
     * order must match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "uid",
        "password",
        "iccid",
        "installid",
        "request",
        "timestamp",
        "tagid",
        "latitude",
        "longitude")

    /**
     * One String adapter serves all six string properties; the name passed in is only what Moshi
     * reports in errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "uid")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
        emptySet(), "timestamp")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
        emptySet(), "latitude")

    @Volatile
    private var constructorRef: Constructor<NfcPostRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(NfcPostRequest)"

    override fun fromJson(reader: JsonReader): NfcPostRequest? {
        var uid: String? = null
        var password: String? = null
        var iccid: String? = null
        var installid: String? = null
        var request: String? = null
        // These zeros are placeholders. An absent property keeps its mask bit set, and the
        // default-argument constructor then replaces the value with the declared default.
        var timestamp: Long = 0
        var tagid: String? = null
        var latitude: Double = 0.0
        var longitude: Double = 0.0

        // Bit i stands for constructor parameter i. It starts set, meaning "use the default", and
        // is cleared once that property is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null throws at once. A key that is simply absent is reported
                // later, as a missing property.
                0 -> {
                    uid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid",
                        reader)
                }
                1 -> {
                    password = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("password", "password", reader)
                }
                2 -> {
                    iccid = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("iccid", "iccid", reader)
                }
                3 -> {
                    installid = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("installid", "installid", reader)
                }
                4 -> {
                    request = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("request", "request", reader)
                }
                5 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("timestamp", "timestamp", reader)
                    // 0xffffffdf is -1 with only bit 5 cleared, matching timestamp's index; the
                    // next three masks clear bits 6, 7 and 8 the same way.
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    tagid = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("tagid", "tagid", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    latitude = doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("latitude", "latitude", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    longitude = doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("longitude", "longitude", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe1f is -1 with bits 5 through 8 cleared, so all four defaulted properties were
        // present. A required string can still be absent and throws missingProperty.
        if (mask0 == 0xfffffe1f.toInt()) {
            return NfcPostRequest(
                uid = uid ?: throw Util.missingProperty("uid", "uid", reader),
                password = password ?: throw Util.missingProperty("password", "password", reader),
                iccid = iccid ?: throw Util.missingProperty("iccid", "iccid", reader),
                installid = installid ?: throw Util.missingProperty("installid", "installid", reader),
                request = request ?: throw Util.missingProperty("request", "request", reader),
                timestamp = timestamp,
                tagid = tagid as String,
                    latitude = latitude,
                    longitude = longitude
                )
        } else {
            // The constructor takes the nine properties, then an Int bitmask and a marker
            // argument.
            val localConstructor: Constructor<NfcPostRequest> = this.constructorRef
                ?: NfcPostRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Long::class.java,
                String::class.java,
                Double::class.java,
                Double::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // mask0 tells the constructor which defaults to apply. JSON without latitude leaves
            // bit 7 set, so latitude comes from PTTLocationer at this moment. The trailing null
            // fills the marker slot.
            return localConstructor.newInstance(
                uid ?: throw Util.missingProperty("uid", "uid", reader),
                password ?: throw Util.missingProperty("password", "password", reader),
                iccid ?: throw Util.missingProperty("iccid", "iccid", reader),
                installid ?: throw Util.missingProperty("installid", "installid", reader),
                request ?: throw Util.missingProperty("request", "request", reader),
                timestamp,
                tagid,
                latitude,
                longitude,
                mask0,
                null
            )
        }
    }

    /**
     * Only non-null values are accepted. Defaulted values are written too, so the output always
     * contains every key.
     */
    override fun toJson(writer: JsonWriter, value_: NfcPostRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uid")
        stringAdapter.toJson(writer, value_.uid)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("iccid")
        stringAdapter.toJson(writer, value_.iccid)
        writer.name("installid")
        stringAdapter.toJson(writer, value_.installid)
        writer.name("request")
        stringAdapter.toJson(writer, value_.request)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("tagid")
        stringAdapter.toJson(writer, value_.tagid)
        writer.name("latitude")
        doubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value_.longitude)
        writer.endObject()
    }
}
