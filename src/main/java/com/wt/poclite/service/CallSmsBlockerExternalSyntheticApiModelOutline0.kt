/*
 * Declares an empty class with no members, constructor parameters or behaviour.
 */
package com.wt.poclite.service

class CallSmsBlockerExternalSyntheticApiModelOutline0
