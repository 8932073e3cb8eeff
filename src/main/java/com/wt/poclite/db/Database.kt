package com.wt.poclite.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.wt.poclite.db.app.schema
import com.wt.poclite.db.app.newInstance

/**
 * Implementation and schema come from the generated schema and newInstance extensions.
 */
interface Database {
  companion object {
    val schema: SqlSchema<QueryResult.Value<Unit>>
      get() = Database::class.schema

    operator fun invoke(driver: SqlDriver): Database =
        Database::class.newInstance(driver)
  }

  val chatmessagesQueries: ChatmessagesQueries
}
