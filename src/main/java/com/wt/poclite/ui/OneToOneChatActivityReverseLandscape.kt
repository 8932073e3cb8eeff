/*
 * Reverse-landscape variant with the same behaviour as OneToOneChatActivity.
 */
package com.wt.poclite.ui

class OneToOneChatActivityReverseLandscape: OneToOneChatActivity()
