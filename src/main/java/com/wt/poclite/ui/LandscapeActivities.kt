/*
 * Chooses which activity class to launch based on the device's forced orientation. Two maps pair
 * each portrait activity with its landscape and reverse-landscape variants.
 * newPortraitOrLandscapeActivity looks in the map that matches the DeviceCompat flag and returns
 * the Java class.
 */
package com.wt.poclite.ui

import com.wt.poclite.applentiui.BackgroundGroupActivity
import com.wt.poclite.service.DeviceCompat

import kotlin.reflect.KClass

/**
 * Keys are the portrait activities; only classes listed here get a landscape variant.
 */
private val landscapeActivities = mapOf(
        MainActivity::class to MainActivityLandscape::class,
        OneToOneChatActivity::class to OneToOneChatActivityLandscape::class,
        BasicGroupActivity::class to BasicGroupActivityLandscape::class,
                BasicOneToOneActivity::class to BasicOneToOneActivityLandscape::class,
                EncryptedOneToOneActivity::class to EncryptedOneToOneActivityLandscape::class,
                BasicGroupActivity::class to BasicGroupActivityLandscape::class,
                FullScreenGroupActivity::class to FullScreenGroupActivityLandscape::class,
                GroupActivity::class to GroupActivityLandscape::class,
                FullDuplexCallActivity::class to FullDuplexCallActivityLandscape::class,
                BackgroundGroupActivity::class to BackgroundGroupActivityLandscape::class,
        EmergencyGroupListenActivity::class to EmergencyGroupListenActivityLandscape::class,
        EmergencyGroupStartActivity::class to EmergencyGroupStartActivityLandscape::class,
        SettingsActivity::class to SettingsActivityLandscape::class,
        TalkHistoryActivity::class to TalkHistoryActivityLandscape::class
)
/**
 * Same keys as landscapeActivities, used when the device is forced into reverse landscape.
 */
private val reverseLandscapeActivities = mapOf(
        MainActivity::class to MainActivityReverseLandscape::class,
        OneToOneChatActivity::class to OneToOneChatActivityReverseLandscape::class,
        BasicGroupActivity::class to BasicGroupActivityReverseLandscape::class,
        BasicOneToOneActivity::class to BasicOneToOneActivityReverseLandscape::class,
        EncryptedOneToOneActivity::class to EncryptedOneToOneActivityReverseLandscape::class,
        BasicGroupActivity::class to BasicGroupActivityReverseLandscape::class,
        FullScreenGroupActivity::class to FullScreenGroupActivityReverseLandscape::class,
        GroupActivity::class to GroupActivityReverseLandscape::class,
        FullDuplexCallActivity::class to FullDuplexCallActivityReverseLandscape::class,
        BackgroundGroupActivity::class to BackgroundGroupActivityReverseLandscape::class,
        EmergencyGroupListenActivity::class to EmergencyGroupListenActivityReverseLandscape::class,
        EmergencyGroupStartActivity::class to EmergencyGroupStartActivityReverseLandscape::class,
        SettingsActivity::class to SettingsActivityReverseLandscape::class,
        TalkHistoryActivity::class to TalkHistoryActivityReverseLandscape::class
)
/**
 * Takes a Kotlin class and returns its Java class, swapped for a variant when a forced orientation
 * applies; for example, SettingsActivity under forced reverse landscape gives
 * SettingsActivityReverseLandscape.
 */
fun newPortraitOrLandscapeActivity(c: KClass<*>): Class<*> {
    // Forced landscape is checked first, so it wins if both flags are set.
    return if (DeviceCompat.isForcedLandscape){
        // A class missing from the map falls back to itself rather than failing.
        landscapeActivities[c]?.java ?: c.java
    } else if(DeviceCompat.isForcedReverseLandscape){

        reverseLandscapeActivities[c]?.java ?: c.java

    } else {
        // Without a forced orientation every class maps to itself.
        c.java
    }
}
