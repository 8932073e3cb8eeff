/*
 * Connects a SqlDriver to the Database interface. The implementation gives chat message queries
 * that run on the same driver, and it inherits transaction handling from TransacterImpl. The
 * nested Schema object builds the single chatmessages table and its index. The two KClass
 * extensions let callers get the schema or a new instance from Database::class without naming the
 * internal class. Schema.create has to run on a fresh database before the queries can find their
 * table.
 */
package com.wt.poclite.db.app

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.wt.poclite.db.ChatmessagesQueries
import com.wt.poclite.db.Database
import kotlin.reflect.KClass

internal class DatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), Database {
  public override val chatmessagesQueries: ChatmessagesQueries = ChatmessagesQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    // The table statement runs before the index statement because the index refers to
    // chatmessages. A null identifier and 0 parameters mean each statement is sent as plain SQL
    // with nothing bound.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE chatmessages (
          |  entity TEXT NOT NULL, -- could be a group or user
          |  user TEXT NOT NULL,
          |  message TEXT NOT NULL,
          |  timestamp INTEGER NOT NULL,
          |  seq INTEGER NOT NULL,
          |  messageid TEXT
          |)
          """.trimMargin(), 0)
      // Keying on entity, then timestamp, lets lookups for one entity be ranged or ordered by time
      // without scanning the whole table.
      driver.execute(null, """
          |CREATE INDEX messages_user_timestamp ON chatmessages (entity, timestamp)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

internal val KClass<Database>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DatabaseImpl.Schema

internal fun KClass<Database>.newInstance(driver: SqlDriver): Database = DatabaseImpl(driver)
