/*
 * Keeps the app's message history in one SQLite file, with one table each for one-to-one messages,
 * group messages, missed calls, mandown and SOS alarms, SMS, sensor alarms and pending NFC tags.
 * Most insert, mark-read and remove methods take the helper's writable database and work on a
 * single table. The messages getter reads six of these tables back into Message objects and merges
 * them in time order. Message subclasses compare, equal and hash by time alone, which lets a
 * sorted set both merge and deduplicate them. onCreate builds the schema for new files, and
 * onUpgrade adds the tables that older files lack.
 */
package com.wt.poclite.service

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.ui.PTTApplication
import java.util.Locale
import java.util.NavigableSet
import java.util.concurrent.ConcurrentSkipListSet
import roboguice.util.Ln

/**
 * Database version 5, and onUpgrade must bring every older file up to it. The corruption handler
 * only logs.
 */
object SqliteHelper : SQLiteOpenHelper(PTTApplication.instance, "poc11.sqlite", null, 5, { dbObj: SQLiteDatabase -> Ln.e("onCorruption: %s", dbObj.toString()) }) {
    // Group message carrying the group id and display name on top of the shared fields; the
    // constructor reorders its arguments into Message's order of message, fromuser,
    // userdisplayname, time and isread.
    class GroupMessage(
            time: Long, fromuser: String, userdisplayname: String, val groupid: String,
            val groupdisplayname: String, message: String, isread: Int
    ) : Message(message, fromuser, userdisplayname, time, isread)

    // NFC tag waiting in pending_nfc_tags with its time, sequence number and position, until
    // removePendingNFCTag deletes it by seq.
    class PendingNFCTag(
        val time: Long,
        val seq: Int,
        private val latitude: Double,
        private val longitude: Double,
        val message: String
    ) {
        override fun toString(): String {
            return "PendingNFCTag{" +
                    "time=" + time +
                    ", seq=" + seq +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", message='" + message + '\'' +
                    '}'
        }
        /**
         * Locale.ROOT keeps the decimal point a dot whatever the device language, and %f prints
         * six decimals, so time 1700, latitude 1.5, longitude 2.25 and message "x" give
         * "1700,1.500000,2.250000 x".
         */
        fun asMessage(): String {
            return String.format(Locale.ROOT, "%d,%f,%f %s", time, latitude, longitude, message)
        }
    }
    // Base of every message kind the getter returns; is_read arrives as an Int and is turned into
    // a Boolean once, here.
    abstract class Message(val message: String, val fromuser: String, val userdisplayname: String, val time: Long, isread: Int) :
            Comparable<Message> {
        /**
         * Any positive value counts as read, so 0, the column default, means unread.
         */
        val isRead: Boolean = isread > 0
        override fun toString(): String {
            return "Message{" +
                    "time=" + time +
                    ", fromuser='" + fromuser + '\'' +
                    ", userdisplayname='" + userdisplayname + '\'' +
                    ", message='" + message + '\'' +
                    ", isRead=" + isRead +
                    '}'
        }

        /**
         * Equality looks at time only, so two messages of different kinds or senders with the same
         * time are equal; this must stay in step with compareTo and hashCode or sorted and hashed
         * collections would disagree.
         */
        override fun equals(o: Any?): Boolean {
            if (o === this)
                return true
            if (o !is Message)
                return false
            return o.time == time
        }

        /**
         * Orders by time ascending: time 5 against 7 gives -1, and equal times give 0, which
         * ConcurrentSkipListSet treats as the same element.
         */
        override fun compareTo(o: Message): Int {
            if (time < o.time)
                return -1
            return if (time == o.time)
                0
            else
                1
        }

        /**
         * Hashes the time alone, matching equals.
         */
        override fun hashCode(): Int {
            return time.hashCode()
        }
    }

    // One-to-one message; i is the stored is_read value.
    class OneToOneMessage(
            time: Long, fromuser: String, userdisplayname: String,
            message: String, i: Int
    ) : Message(message, fromuser, userdisplayname, time, i)

    // Missed call, which has no text, so its Message body is the empty string; for calls outside a
    // group the messages getter passes empty strings for groupid and groupdisplayname.
    class MissedCallMessage(
            time: Long, fromuser: String, userdisplayname: String,
            val type: String, val groupid: String, private val groupdisplayname: String,
            i: Int
    ) : Message("", fromuser, userdisplayname, time, i) {
        override fun toString(): String {
            return ("MissedCall(time=" + time +
                    ", fromuser='" + fromuser + '\'' +
                    ", userdisplayname='" + userdisplayname + '\'' +
                    ", type='" + type + '\'' +
                    ", groupid='" + groupid + '\'' +
                    ", groupdisplayname='" + groupdisplayname + '\'' +
                    ", isRead=" + isRead + ')')
        }
    }

    // Adds every mandown row to set. The arguments are the empty string, then time, fromuser,
    // userdisplayname, latitude, longitude, accuracy and is_read in column order; a row whose time
    // is already in set is dropped by the set.
    private fun getMandownMessages(set: NavigableSet<Message>, dbWrite: SQLiteDatabase) {
        dbWrite.rawQuery("SELECT time,fromuser,userdisplayname,latitude,longitude,accuracy,is_read FROM mandowns ORDER BY time", null).use { c ->
            while (c.moveToNext()) {
                set.add(MandownMessage("",
                                       c.getLong(0),
                                       c.getString(1),
                                       c.getString(2),
                                       c.getDouble(3),
                                       c.getDouble(4),
                                       c.getLong(5),
                                       c.getInt(6)))
            }
        }
    }

    // Same column mapping as getMandownMessages, but from the sos table into SosMessage; insertSos
    // also calls it to find a sender's earlier alarms.
    private fun getSosMessages(set: NavigableSet<Message>, dbWrite: SQLiteDatabase) {
        dbWrite.rawQuery("SELECT time,fromuser,userdisplayname,latitude,longitude,accuracy,is_read FROM sos ORDER BY time", null).use { c ->
            while (c.moveToNext()) {
                set.add(SosMessage("",
                                       c.getLong(0),
                                       c.getString(1),
                                       c.getString(2),
                                       c.getDouble(3),
                                       c.getDouble(4),
                                       c.getLong(5),
                                       c.getInt(6)))
            }
        }
    }

    // Merges all six message tables into one list in ascending time order. Every table keys rows
    // by time, but a time can repeat across tables. When it does, ConcurrentSkipListSet keeps the
    // first message added, so the read order (missed calls, group, one-to-one, mandown, SOS, SMS)
    // decides which one survives.
    val messages: List<Message>
        get() {
            // Named dbWrite, but the database is opened readable, since only SELECTs run here.
            val dbWrite = readableDatabase
            // The set sorts by Message.compareTo, so each table's ORDER BY only decides which row
            // is added first, not where it ends up.
            val set: NavigableSet<Message> = ConcurrentSkipListSet()
            // Missed calls are read first, so on a time tie they win over every other kind.
            dbWrite.rawQuery("SELECT time, fromuser, userdisplayname, type, groupid, groupdisplayname, is_read FROM missed_calls ORDER BY time",
                             null).use { c ->
                while (c.moveToNext()) {
                    // groupid and groupdisplayname are null for calls with no group, because
                    // insertMissedCall stores group?.id; the constructor takes non-null strings,
                    // hence the empty-string fallback.
                    set.add(MissedCallMessage(c.getLong(0),
                                              c.getString(1),
                                              c.getString(2),
                                              c.getString(3),
                                              c.getString(4) ?: "", c.getString(5) ?: "",
                                              c.getInt(6)))
                }
            }
            // Read second, so a group message at 1000 ms survives a one-to-one message at 1000 ms.
            dbWrite.rawQuery("SELECT time,fromuser,userdisplayname,groupid,groupdisplayname,message,is_read FROM groupmessages ORDER BY time",
                             null).use { c ->
                while (c.moveToNext()) {
                    set.add(GroupMessage(c.getLong(0),
                                         c.getString(1),
                                         c.getString(2),
                                         c.getString(3),
                                         c.getString(4),
                                         c.getString(5),
                                         c.getInt(6)))
                }
            }
            dbWrite.rawQuery("SELECT time,fromuser,userdisplayname,message,is_read FROM onetoonemessages ORDER BY time",
                             null).use { c ->
                while (c.moveToNext()) {
                    set.add(OneToOneMessage(c.getLong(0),
                                            c.getString(1),
                                            c.getString(2),
                                            c.getString(3),
                                            c.getInt(4)))
                }
            }
            // Mandown rows, then SOS rows, come through the same helpers that insertMandown and
            // insertSos use.
            getMandownMessages(set, dbWrite)
            getSosMessages(set, dbWrite)
            // sms rows are keyed by id rather than time, so two SMS with one time can both sit on
            // disk, yet only the first read enters the set. newMessage takes fromuser, time, id,
            // message and is_read in that order.
            dbWrite.rawQuery("SELECT id,time,fromuser,message,is_read FROM sms ORDER BY time", null).use { c ->
                while (c.moveToNext()) {
                    set.add(MySmsMessage.newMessage(c.getString(2), c.getLong(1), c.getString(0), c.getString(3), c.getInt(4)))
                }
            }
            // Copies into a new list sized to the set, giving callers an ascending-time snapshot
            // that later inserts do not change.
            val result: MutableList<Message> = ArrayList(set.size)
            result.addAll(set)
            return result
        }

    // Lists every queued NFC tag. The query sets no order, and each element is non-null even
    // though the list type allows null.
    fun getPendingNFCTags(): List<PendingNFCTag?> {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT time,seq,latitude,longitude,message FROM pending_nfc_tags",null)
        val result: MutableList<PendingNFCTag?> = ArrayList()
        cursor.use {
            while (cursor.moveToNext()) {
                val tag = PendingNFCTag(
                        cursor.getLong(0),
                        cursor.getInt(1),
                        cursor.getDouble(2),
                        cursor.getDouble(3),
                        cursor.getString(4)
                )
                result.add(tag)
                Ln.d("NFCDEBUG Found pending tag %d %d %s", tag.time, tag.seq, tag.message);
            }
        }
        return result
    }

    // time is the primary key of every table but sms, whose rows get their own id. Each insert
    // below uses CONFLICT_REPLACE, so writing a row with an existing time overwrites that row.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE onetoonemessages(time INTEGER PRIMARY KEY, fromuser TEXT, userdisplayname TEXT, message TEXT, is_read INTEGER DEFAULT 0);")
        db.execSQL("CREATE TABLE groupmessages(time INTEGER PRIMARY KEY, fromuser TEXT, userdisplayname TEXT, groupid TEXT, groupdisplayname TEXT, message TEXT, is_read INTEGER DEFAULT 0);")
        db.execSQL("CREATE TABLE mandowns(time INTEGER PRIMARY KEY, fromuser TEXT, userdisplayname TEXT, latitude REAL, longitude REAL, accuracy INTEGER, is_read INTEGER DEFAULT 0);")
        db.execSQL("CREATE TABLE sos(time INTEGER PRIMARY KEY, fromuser TEXT, userdisplayname TEXT, latitude REAL, longitude REAL, accuracy INTEGER, is_read INTEGER DEFAULT 0);")
        db.execSQL("CREATE TABLE pending_nfc_tags(time INTEGER PRIMARY KEY, seq INTEGER, latitude REAL, longitude REAL, message TEXT);")
        // Here type comes before fromuser, but every read and write names its columns, so column
        // order does not matter.
        db.execSQL("CREATE TABLE missed_calls(time INTEGER PRIMARY KEY, type TEXT, fromuser TEXT, userdisplayname TEXT, groupid TEXT, groupdisplayname TEXT, is_read INTEGER DEFAULT 0);")
        // sms and sensor_alarms come from the same helper that onUpgrade uses, so new and upgraded
        // files get identical definitions.
        createSmsAndSensorAlarms(db)
    }

    private fun createSmsAndSensorAlarms(db: SQLiteDatabase) {
        // id INTEGER PRIMARY KEY is an alias of SQLite's rowid, so an insert without an id gets
        // the next one; insertSms returns that value.
        db.execSQL("CREATE TABLE sms(id INTEGER PRIMARY KEY, time INTEGER, fromuser TEXT, message TEXT, is_read INTEGER DEFAULT 0);")
        db.execSQL("CREATE TABLE sensor_alarms(time INTEGER PRIMARY KEY, fromuser TEXT, userdisplayname TEXT, message TEXT, latitude REAL, longitude REAL, is_read INTEGER DEFAULT 0);")
    }

    // The checks are independent rather than an else-chain, so a version 3 file gets both steps,
    // onetoonemessages first and then sms and sensor_alarms. newVersion is not consulted.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Files at version 3 or lower lack onetoonemessages, and files at version 4 or lower sms and
        // sensor_alarms. Every other table already exists there.
        if (oldVersion <= 3)
            db.execSQL("CREATE TABLE onetoonemessages(time INTEGER PRIMARY KEY, fromuser TEXT, userdisplayname TEXT, message TEXT, is_read INTEGER DEFAULT 0);")
        if (oldVersion <= 4)
            createSmsAndSensorAlarms(db)
    }

    // Stores a delivered SMS as unread and returns it with the id of its row.
    fun insertSms(fromuser: String, message: String, time: Long): MySmsMessage {
        // No is_read is put, so the column default 0 marks the row unread, matching the 0 passed
        // to newMessage below.
        val contentValues = ContentValues(3)
        contentValues.put("time", time)
        contentValues.put("fromuser", fromuser)
        contentValues.put("message", message)
        // Plain insert with no conflict mode; the id is left to SQLite, so no existing row is
        // overwritten.
        val id = writableDatabase.insert("sms", null, contentValues)
        return MySmsMessage.newMessage(fromuser, time, id.toString(), message, 0)
    }

    // Looks the row up by the string form of its id and returns null when none matches; the id
    // argument goes into the result as given.
    fun getSmsMessageById(id: String): MySmsMessage? {
        readableDatabase.rawQuery("SELECT time,fromuser,message,is_read FROM sms WHERE id = ?", arrayOf(id)).use { c ->
            if (!c.moveToNext())
                return null
            return MySmsMessage.newMessage(c.getString(1), c.getLong(0), id, c.getString(2), c.getInt(3))
        }
    }

    // Sets is_read to 1 on the row with this id; an unknown id updates nothing.
    fun markSmsRead(id: String) {
        val contentValues = ContentValues()
        contentValues.put("is_read", 1)
        writableDatabase.update("sms", contentValues, "id = ?", arrayOf(id))
    }

    // Deletes the row with this id; an absent id deletes nothing.
    fun removeSms(id: String) {
        writableDatabase.delete("sms", "id = ?", arrayOf(id))
    }

    // Sensor alarms are keyed by their time, like the other alarm tables.
    fun markSensorAlarmRead(time: Long) {
        val contentValues = ContentValues()
        contentValues.put("is_read", 1)
        // time is bound as its decimal string; SQLite's INTEGER column affinity lets it match the
        // stored number.
        writableDatabase.update("sensor_alarms", contentValues, "time = ?", arrayOf(time.toString()))
    }

    // Removes the sensor_alarms row at this time, at most one since time is the key.
    fun removeSensorAlarm(time: Long) {
        writableDatabase.delete("sensor_alarms", "time = ?", arrayOf(time.toString()))
    }

    // Replaces any pending tag with the same time, since time is the key; seq is stored but not
    // unique.
    fun insertPendingNFCTag(time: Long, seq: Int, latitude: Double, longitude: Double, message: String) {
        Ln.d("NFCDEBUG Inserting tag %d %d %s", time, seq, message);
        val contentValues = ContentValues(5)
        contentValues.put("time", time)
        contentValues.put("seq", seq)
        contentValues.put("latitude", latitude)
        contentValues.put("longitude", longitude)
        contentValues.put("message", message)
        writableDatabase.insertWithOnConflict("pending_nfc_tags", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // A second message with the same time replaces the first whatever its sender, and the
    // replacing row takes is_read 0 from the default.
    fun insertOneToOneMsg(fromuser: String, userdisplayname: String, message: String, time: Long) {
        val contentValues = ContentValues(4)
        contentValues.put("time", time)
        contentValues.put("fromuser", fromuser)
        contentValues.put("userdisplayname", userdisplayname)
        contentValues.put("message", message)
        writableDatabase.insertWithOnConflict("onetoonemessages", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun insertGroupMsg(fromuser: String, userdisplayname: String, groupid: String, groupdisplayname: String, message: String, time: Long) {
        // Only the latest message per group is kept
        removeGroupMsg(groupid)
        // The group's old row was deleted just above, so the new row starts unread;
        // CONFLICT_REPLACE then only acts on another group's message at the same time, which it
        // overwrites.
        val contentValues = ContentValues(6)
        contentValues.put("time", time)
        contentValues.put("fromuser", fromuser)
        contentValues.put("userdisplayname", userdisplayname)
        contentValues.put("groupid", groupid)
        contentValues.put("groupdisplayname", groupdisplayname)
        contentValues.put("message", message)
        writableDatabase.insertWithOnConflict("groupmessages", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Synchronized on the SqliteHelper object, the same lock insertMandown holds, so the read,
    // check and insert run for one caller at a time. Returns false when a duplicate stops the
    // write, true after the insert.
    @Synchronized
    fun insertSos(sosMessage: SosMessage): Boolean {
        val dbWrite = writableDatabase

        // Loads every SOS row so the loop below can keep just this sender's.
        val set: NavigableSet<Message> = ConcurrentSkipListSet()
        getSosMessages(set, dbWrite)
        val list: MutableList<Message> = ArrayList()
        for (message in set) {
            if (message.fromuser == sosMessage.fromuser)
                list.add(message)
        }

        // A message from the same user within a minute counts as a duplicate; older ones are replaced
        for (smsg in list) {
            // Stored alarm at 100000, new one at 130000: the difference of 30000 is within a
            // minute, so false is returned. A new one at 200000 gives 100000, so the sender's rows
            // are deleted before the insert; abs makes an earlier incoming time count the same
            // way.
            if (Math.abs(sosMessage.time - smsg.time) > 60000L) {
                Ln.i("SOSDEBUG New sos message for user " + sosMessage.fromuser)
                // removeSos deletes every sos row from this sender, not only smsg.
                removeSos(sosMessage.fromuser)
            } else {
                Ln.i("SOSDEBUG similar sos message already existed")
                return false
            }
        }

        // is_read is not set, so the new alarm is unread.
        val contentValues = ContentValues(6)
        contentValues.put("time", sosMessage.time)
        contentValues.put("fromuser", sosMessage.fromuser)
        contentValues.put("userdisplayname", sosMessage.userdisplayname)
        contentValues.put("latitude", sosMessage.lat)
        contentValues.put("longitude", sosMessage.lon)
        contentValues.put("accuracy", sosMessage.accuracy)
        // The row id returned by insertWithOnConflict is only logged.
        Ln.d("SOSDEBUG insertSos: " + dbWrite.insertWithOnConflict("sos", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE));
        return true
    }

    // Records a missed call, keeping one row per group for group calls and one per sender and type
    // otherwise. A call with no user, or one in a broadcast group, is not recorded.
    fun insertMissedCall(user: PTTUser?, group: PTTGroup?, type: String) {
        if (user == null)
            return
        if (group != null && group.isBroadcast)
            return
        if (group != null) {
            // Clears the group's earlier missed call, whoever made it.
            writableDatabase.delete("missed_calls", "groupid = ?", arrayOf(group.id))
        } else {
            writableDatabase.delete("missed_calls", "fromuser = ? AND type = ?", arrayOf(user.uid, type))
        }
        val contentValues = ContentValues(6)
        // The current clock is also the key, so two calls recorded in the same millisecond replace
        // each other.
        contentValues.put("time", System.currentTimeMillis())
        contentValues.put("fromuser", user.uid)
        contentValues.put("userdisplayname", user.displayName)
        contentValues.put("type", type)
        // group?.id stores null for calls outside a group, which the messages getter turns into
        // "".
        contentValues.put("groupid", group?.id)
        contentValues.put("groupdisplayname", group?.displayName)
        writableDatabase.insertWithOnConflict("missed_calls", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Same flow as insertSos, on the mandowns table and under the same lock.
    @Synchronized
    fun insertMandown(mandownMessage: MandownMessage): Boolean {
        val sqLiteDatabase = writableDatabase
        val set: NavigableSet<Message> = ConcurrentSkipListSet()
        getMandownMessages(set, sqLiteDatabase)
        val list: MutableList<Message> = ArrayList()
        for (message in set) {
            if (message.fromuser == mandownMessage.fromuser)
                list.add(message)
        }
        // A message from the same user within a minute counts as a duplicate; older ones are replaced
        for (i in list) {
            // Same one-minute rule, 60000 ms either way.
            if (Math.abs(mandownMessage.time - i.time) > 60000L) {
                Ln.i("MANDEBUG New mandown message for user %s", mandownMessage.fromuser)
                removeMandown(mandownMessage.fromuser)
            } else {
                Ln.i("MANDEBUG similar mandown message already existed")
                return false
            }
        }
        val contentValues = ContentValues(6)
        contentValues.put("time", mandownMessage.time)
        contentValues.put("fromuser", mandownMessage.fromuser)
        contentValues.put("userdisplayname", mandownMessage.userdisplayname)
        contentValues.put("latitude", mandownMessage.lat)
        contentValues.put("longitude", mandownMessage.lon)
        contentValues.put("accuracy", mandownMessage.accuracy)
        sqLiteDatabase.insertWithOnConflict("mandowns", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
        return true
    }

    // Missed calls are marked by their time, while SOS and mandown alarms are marked by sender.
    fun markMissedCallRead(time: Long) {
        val sqLiteDatabase = writableDatabase
        val contentValues = ContentValues()
        contentValues.put("is_read", 1)
        sqLiteDatabase.update("missed_calls", contentValues, "time = ?", arrayOf(time.toString()))
    }

    // Marks every SOS row from this sender as read.
    fun markSosRead(fromuser: String) {
        val sqLiteDatabase = writableDatabase
        val contentValues = ContentValues()
        contentValues.put("is_read", 1)
        sqLiteDatabase.update("sos", contentValues, "fromuser = ?", arrayOf(fromuser))
    }

    // Marks every mandown row from this sender as read.
    fun markMandownRead(fromuser: String) {
        val sqLiteDatabase = writableDatabase
        val contentValues = ContentValues()
        contentValues.put("is_read", 1)
        sqLiteDatabase.update("mandowns", contentValues, "fromuser = ?", arrayOf(fromuser))
    }

    // Tables used by removeAll and markMessagesRead; groupmessages, sms, sensor_alarms and
    // pending_nfc_tags are not listed and are left untouched.
    private val allMessageTables = arrayOf("mandowns", "missed_calls", "sos", "onetoonemessages")
    // A null where clause deletes every row of each listed table.
    fun removeAll() {
        for (table in allMessageTables)
            writableDatabase.delete(table, null, null)
    }

    // Sets is_read to 1 on every row of each listed table.
    fun markMessagesRead() {
        for (table in allMessageTables) {
            val sqLiteDatabase = writableDatabase
            val contentValues = ContentValues()
            contentValues.put("is_read", 1)
            sqLiteDatabase.update(table, contentValues, null, null)
        }
    }

    // Deletes the missed call keyed by this time.
    fun removeMissedCall(time: Long) {
        writableDatabase.delete("missed_calls", "time = ?", arrayOf(time.toString()))
    }

    // A null sender is ignored; otherwise every sos row from that sender goes, which insertSos
    // relies on to replace old alarms.
    fun removeSos(fromuser: String?) {
        if (fromuser == null)
            return
        writableDatabase.delete("sos", "fromuser = ?", arrayOf(fromuser))
    }

    // A null sender is ignored; otherwise every mandown row from that sender goes, as
    // insertMandown relies on.
    fun removeMandown(fromuser: String?) {
        if (fromuser == null)
            return
        writableDatabase.delete("mandowns", "fromuser = ?", arrayOf(fromuser))
    }

    // Deletes all one-to-one messages from this sender; null is ignored.
    fun removeOneToOneMsg(fromuser: String?) {
        if (fromuser == null)
            return
        writableDatabase.delete("onetoonemessages", "fromuser = ?", arrayOf(fromuser))
    }

    // Deletes the group's stored message; insertGroupMsg calls this before each insert, and null
    // is ignored.
    fun removeGroupMsg(groupid: String?) {
        if (groupid == null)
            return
        writableDatabase.delete("groupmessages", "groupid = ?", arrayOf(groupid))
    }

    // Deletes by seq rather than by the time key, so every tag with this seq is removed.
    fun removePendingNFCTag(seq: Int) {
        writableDatabase.delete("pending_nfc_tags", "seq = ?", arrayOf(seq.toString()))
    }
}
