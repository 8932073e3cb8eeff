package com.wt.poclite.service

// Placeholder for a build-tool generated API model outline class
abstract class `ForegroundBroadcastReceiver$$ExternalSyntheticApiModelOutline0`
