/*
 * A variant of the encrypted one-to-one screen that keeps all of its behaviour.
 */
package com.wt.poclite.ui

class EncryptedOneToOneActivityReverseLandscape : EncryptedOneToOneActivity()
