/*
 * Wraps the view model's selectAll as a no-argument callback value.
 */
package com.brilevio.simpletext.ui

class SelectAllAction(private val model: TextViewModel) : () -> Unit {
    override fun invoke() {
        model.selectAll()
    }
}
