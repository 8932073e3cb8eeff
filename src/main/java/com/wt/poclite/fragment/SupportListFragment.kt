package com.wt.poclite.fragment

import androidx.fragment.app.ListFragment

/**
 * The support library's list fragment: a fragment that shows its adapter in the ListView with id
 * android.R.id.list of its layout and hands row clicks to onListItemClick.
 */
typealias SupportListFragment = ListFragment
