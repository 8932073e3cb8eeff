/*
 * Holds the SQLDelight Database for chat messages; init must run before any other member because
 * db is lateinit and reading it earlier throws UninitializedPropertyAccessException. Messages are
 * keyed by the talk target's string form, read back with a limit of 400 per target, and rows older
 * than 30 days are pruned in the background.
 */
package com.wt.poclite.service

import android.content.Context
import android.text.format.DateUtils
import androidx.lifecycle.lifecycleScope
import app.cash.sqldelight.db.SqlDriver
import com.wt.poclite.data.ChatMessage
import com.wt.poclite.data.ContactList
import com.wt.poclite.db.Database
import com.wt.poclite.ui.TalkTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import roboguice.util.Ln

object SQLDelightHelper {

    lateinit var db : Database

    fun init(driver: SqlDriver) {
        db = Database(driver)
    }

    fun housekeep(service: PTTService) {
        // Runs on the IO dispatcher within the service's lifecycle scope after a 2.5-second delay.
        // The cutoff is now minus 30 × 86,400,000 = 2,592,000,000 ms, and value holds the affected
        // row count.
        service.lifecycleScope.launch(Dispatchers.IO) {
            delay(2500)
            val removedRows = db.chatmessagesQueries.housekeep((System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 30)).value
            if(removedRows > 0) {
                Ln.i("MSGDEBUG housekeep removed ${removedRows} old messages")
            }
        }
    }

    fun getChatMessages(context: Context, talkTarget: TalkTarget) : List<ChatMessage> {
        return db.chatmessagesQueries.getAllFrom(talkTarget.toString(), 400).executeAsList().let { dbChatMessages ->
            Ln.d("MSGDEBUG got list size ${dbChatMessages.size}, last: ${dbChatMessages.lastOrNull()}")

            // Rows whose entity fails TalkTarget.fromString are logged and dropped, so the list
            // can be shorter than the rows read; each user is looked up or created in ContactList.
            dbChatMessages.mapNotNull { chatmessages ->
                val user = ContactList.getOrCreateUser(context, chatmessages.user)
                val entity = TalkTarget.fromString(chatmessages.entity)
                if(entity == null) {
                    Ln.e("Invalid entity URI in database: ${chatmessages.entity}")
                    null
                } else {
                    ChatMessage(user, chatmessages.timestamp, chatmessages.message, chatmessages.messageid, chatmessages.seq.toInt(), entity)
                }
            }
        }
    }

    fun insertChatMessage(msg: ChatMessage) {
        // The entity is stored as its string form, the same key getChatMessages queries by and
        // parses back; seq is widened to Long here and narrowed to Int on read.
        val insertResult = db.chatmessagesQueries.insert(msg.entity.toString(), msg.user.id, msg.seq.toLong(), msg.message, msg.longtime, msg.messageId)
        Ln.d("MSGDEBUG insertChatMessage ${msg.entity} result: ${insertResult}")
    }
}
