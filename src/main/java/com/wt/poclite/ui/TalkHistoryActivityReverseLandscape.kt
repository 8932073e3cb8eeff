/*
 * Reverse-landscape variant of the talk history screen, sharing all behavior.
 */
package com.wt.poclite.ui

class TalkHistoryActivityReverseLandscape : TalkHistoryActivity()
