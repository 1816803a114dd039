/*
 * Copies each connectivity value into the view model's online state and starts a backend sync
 * whenever it is true.
 */
package com.example.viewmodel

private class OnlineStatusCollector(private val viewModel: AppViewModel) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._isOnline.value = value
        if (value) {
            viewModel.syncWithBackend()
        }
    }
}
