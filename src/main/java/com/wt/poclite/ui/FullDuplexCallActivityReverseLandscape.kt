package com.wt.poclite.ui

/**
 * Reverse landscape version
 */
class FullDuplexCallActivityReverseLandscape : FullDuplexCallActivity() {
}
