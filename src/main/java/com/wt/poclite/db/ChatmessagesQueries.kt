/*
 * Runs chat message SQL through a SqlDriver. insert adds a row, housekeep deletes old rows, and
 * getAllFrom returns a Query over one entity's newest rows. Both writes notify listeners
 * registered on the chatmessages table. GetAllFromQuery registers its listeners on that same
 * table, so its subscribers hear about every insert or housekeep. Rows are read by column
 * position, in the order the SELECT lists them.
 */
package com.wt.poclite.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ChatmessagesQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Cursor columns follow the SELECT list order. Columns 0 to 4 are forced non-null with !!, so a
   * null in any of them throws; messageid passes through as nullable.
   */
  public fun <T : Any> getAllFrom(
    entity: String,
    limit: Long,
    mapper: (
      entity: String,
      user: String,
      message: String,
      timestamp: Long,
      seq: Long,
      messageid: String?
    ) -> T
  ): Query<T> = GetAllFromQuery(entity, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * Default mapping that builds a Chatmessages from each row.
   */
  public fun getAllFrom(entity: String, limit: Long): Query<Chatmessages> = getAllFrom(entity,
      limit) { entity_, user, message, timestamp, seq, messageid ->
    Chatmessages(
      entity_,
      user,
      message,
      timestamp,
      seq,
      messageid
    )
  }

  public fun insert(
    entity: String,
    user: String,
    seq: Long,
    message: String,
    timestamp: Long,
    messageid: String?
  ): QueryResult<Long> {
    // Placeholders are bound by zero-based index in the INSERT column order, which differs from
    // the data class order: seq is bound third here.
    val result = driver.execute(-1356548985, """
        |INSERT INTO chatmessages
        |(entity, user, seq, message, timestamp, messageid)
        |VALUES
        |(?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, entity)
          bindString(1, user)
          bindLong(2, seq)
          bindString(3, message)
          bindLong(4, timestamp)
          bindString(5, messageid)
        }
    notifyQueries(-1356548985) { emit -> emit("chatmessages") }
    return result
  }

  /**
   * Deletes every row whose timestamp is strictly below the argument, across all entities; a row
   * exactly at the cutoff stays.
   */
  public fun housekeep(timestamp: Long): QueryResult<Long> {
    val result = driver.execute(-184584681, """
        |DELETE FROM chatmessages
        |WHERE timestamp < ?
        """.trimMargin(), 1) {
          bindLong(0, timestamp)
        }
    notifyQueries(-184584681) { emit -> emit("chatmessages") }
    return result
  }

  private inner class GetAllFromQuery<out T : Any>(
    public val entity: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Listeners attach to the whole table, so writes for any entity notify this query, not only
     * writes for its own entity.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chatmessages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chatmessages", listener = listener)
    }

    /**
     * LIMIT keeps the newest rows, returned in ascending order: 500 stored, limit 100 gives the
     * last 100.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(991093635, """SELECT * FROM (SELECT chatmessages.entity, chatmessages.user, chatmessages.message, chatmessages.timestamp, chatmessages.seq, chatmessages.messageid FROM chatmessages WHERE entity = ?
    |ORDER BY timestamp DESC LIMIT ?) ORDER BY timestamp ASC""".trimMargin(), mapper, 2) {
      // entity fills the WHERE clause and limit fills the inner LIMIT.
      bindString(0, entity)
      bindLong(1, limit)
    }

    override fun toString(): String = "chatmessages.sq:getAllFrom"
  }
}
