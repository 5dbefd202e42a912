/*
 * Forwards each composer text change to the view model's setComposer.
 */
package com.brilevio.simpletext.ui

class SetComposerAction(private val model: TextViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.setComposer(value)
    }
}
