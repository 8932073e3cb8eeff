package com.wt.poclite.ui

/**
 * Landscape version
 */
class FullDuplexCallActivityLandscape : FullDuplexCallActivity() {
}
