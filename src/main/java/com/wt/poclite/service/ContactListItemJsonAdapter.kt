/*
 * Reads and writes ContactListItem as a JSON object with the string fields contact and nickname,
 * in the shape Moshi's code generation produces. Both fields are required and must be non-null
 * when read. Unknown names are skipped, and writing rejects a null item.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ContactListItemJsonAdapter(moshi: Moshi) : JsonAdapter<ContactListItem>() {

    /**
     * selectName returns a name's index in this list, so 0 means contact and 1 means nickname. The
     * order must match the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contact", "nickname")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "contact")

    override fun fromJson(reader: JsonReader): ContactListItem {
        var contact: String? = null
        var nickname: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails at once, while a missing key fails only after
                // endObject. For example, {"contact":"a"} throws missingProperty for nickname.
                0 -> contact = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contact", "contact", reader)
                1 -> nickname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nickname", "nickname", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ContactListItem(
            contact = contact ?: throw Util.missingProperty("contact", "contact", reader),
            nickname = nickname ?: throw Util.missingProperty("nickname", "nickname", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ContactListItem?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("contact")
        stringAdapter.toJson(writer, value_.contact)
        writer.name("nickname")
        stringAdapter.toJson(writer, value_.nickname)
        writer.endObject()
    }

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("ContactListItem").append(')')
    }
}
