package com.wt.poclite.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GroupListRootJsonAdapter(moshi: Moshi) : JsonAdapter<GroupListRoot>() {

    /**
     * The order here fixes the selectName indices: 0 is items and 1 is contacts.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("items", "contacts")

    private val listOfGroupListItemAdapter: JsonAdapter<List<GroupListItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, GroupListItem::class.java), emptySet(), "items")

    private val nullableListOfContactListItemAdapter: JsonAdapter<List<ContactListItem>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ContactListItem::class.java), emptySet(), "contacts")

    override fun fromJson(reader: JsonReader): GroupListRoot {
        var items: List<GroupListItem>? = null
        var contacts: List<ContactListItem>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> items = listOfGroupListItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items", reader)
                1 -> contacts = nullableListOfContactListItemAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GroupListRoot(
            items = items ?: throw Util.missingProperty("items", "items", reader),
            contacts = contacts
        )
    }

    override fun toJson(writer: JsonWriter, value_: GroupListRoot?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("items")
        listOfGroupListItemAdapter.toJson(writer, value_.items)
        writer.name("contacts")
        nullableListOfContactListItemAdapter.toJson(writer, value_.contacts)
        writer.endObject()
    }

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("GroupListRoot").append(')')
    }
}
