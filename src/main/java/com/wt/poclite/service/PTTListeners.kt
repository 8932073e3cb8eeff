package com.wt.poclite.service

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * There is no replay, so collectors miss values emitted before they subscribed. One extra slot
 * lets tryEmit succeed once without a suspended collector. When that slot is full, the new value
 * is dropped.
 */
fun <T : Any> MySharedFlow(): MutableSharedFlow<T> = MutableSharedFlow(
    replay = 0,
    extraBufferCapacity = 1,
    BufferOverflow.DROP_LATEST
)

/**
 * Collects only while the lifecycle is at least minActiveState and resumes when it returns there.
 * The job ends with the lifecycle scope.
 */
fun <T> Flow<T>.launchOnEach(
    owner: LifecycleOwner,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    action: suspend (T) -> Unit
): Job {
    return flowWithLifecycle(owner.lifecycle, minActiveState).onEach(action)
        .launchIn(owner.lifecycle.coroutineScope)
}

/**
 * Ties collection to the fragment's view lifecycle, so it stops when the view is destroyed. The
 * view must exist when this is called.
 */
fun <T> Flow<T>.launchOnEach(
    fragment: Fragment,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    action: suspend (T) -> Unit
): Job = launchOnEach(fragment.viewLifecycleOwner, minActiveState, action)
