/*
 * Wraps the view model's clearSelection as a no-argument callback value.
 */
package com.brilevio.simpletext.ui

class ClearSelectionAction(private val model: TextViewModel) : () -> Unit {
    override fun invoke() {
        model.clearSelection()
    }
}
