/*
 * Holds process-wide patrol state in a companion object: the latest ActivePatrolData as a
 * StateFlow, and patrol actions as a separate shared event stream. updatePatrolData replaces the
 * current value, including with null, and logs route starts. updatePatrolActions emits only data
 * that carries an action.
 */
package com.wt.poclite.model

import com.wt.poclite.service.ActivePatrolData
import com.wt.poclite.service.MySharedFlow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import roboguice.util.Ln

abstract class PatrolModel {
    companion object {
        private val _patrolData = MutableStateFlow<ActivePatrolData?>(null)
        val patrolData: StateFlow<ActivePatrolData?> = _patrolData.asStateFlow()

        private val _patrolActions = MySharedFlow<ActivePatrolData>()
        val patrolActions: SharedFlow<ActivePatrolData> = _patrolActions.asSharedFlow()

        fun updatePatrolData(data: ActivePatrolData?) {
            if (data?.event == "START_ROUTE") {
                Ln.d("Route started")
            }
            _patrolData.value = data
        }

        fun updatePatrolActions(data: ActivePatrolData) {
            // Data without an action is logged and never reaches patrolActions observers.
            if (data.action == null) {
                Ln.e("No action")
                return
            }
            _patrolActions.tryEmit(data)
        }
    }
}
