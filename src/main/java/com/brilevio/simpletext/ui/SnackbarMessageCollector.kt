/*
 * Shows each emitted string as a snackbar. Because showSnackbar suspends until the snackbar is
 * dismissed, collection waits before handling the next message.
 */
package com.brilevio.simpletext.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
