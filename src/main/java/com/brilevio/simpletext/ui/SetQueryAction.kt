/*
 * Forwards each query text change to the view model's setQuery.
 */
package com.brilevio.simpletext.ui

class SetQueryAction(private val model: TextViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.setQuery(value)
    }
}
