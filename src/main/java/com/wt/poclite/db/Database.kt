package com.wt.poclite.db

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.wt.poclite.db.app.getSchema
import com.wt.poclite.db.app.newInstance

/**
 * Implementation and schema come from the generated getSchema and newInstance extensions.
 */
interface Database {
  companion object {
    val schema: SqlSchema
      get() = Database::class.getSchema()

    operator fun invoke(driver: SqlDriver): Database =
        Database::class.newInstance(driver)
  }

  val chatmessagesQueries: ChatmessagesQueries
}
