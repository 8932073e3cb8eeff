@file:JvmName("DatabaseImplKt")

package com.wt.poclite.db.app

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.wt.poclite.db.Database
import kotlin.reflect.KClass

/**
 * Callers get the schema through Database::class.schema without referencing the internal
 * DatabaseImpl.
 */
internal val KClass<Database>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DatabaseImpl.Schema

internal fun KClass<Database>.newInstance(driver: SqlDriver): Database = DatabaseImpl(driver)
