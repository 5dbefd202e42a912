/*
 * Wraps the view model's send as a no-argument callback value.
 */
package com.brilevio.simpletext.ui

class SendAction(private val model: TextViewModel) : () -> Unit {
    override fun invoke() {
        model.send()
    }
}
