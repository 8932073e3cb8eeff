/*
 * Declares FenceItem, an empty marker interface that types can implement.
 */
package com.wt.poclite.service

interface FenceItem
