/*
 * Keeps a one-to-one flag and a shared flow of users in a ViewModel, so both survive configuration
 * changes of the owning screen.
 */
package com.wt.poclite.ui

import androidx.lifecycle.ViewModel
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.MySharedFlow
import kotlinx.coroutines.flow.MutableSharedFlow

class MapViewModel : ViewModel() {
    var oneToOneEnabled: Boolean = true
    val startOneToOneFlow: MutableSharedFlow<PTTUser> = MySharedFlow()
}
