package com.wt.poclite.ui

import fi.wt.media.StatusWithText

import roboguice.util.Ln

/**
 * Only logs the received status; nothing here suspends.
 */
suspend inline fun BasicGroupActivity.onCreate7(value: StatusWithText)
{
    Ln.d("PRESSTATUS $value")
}
