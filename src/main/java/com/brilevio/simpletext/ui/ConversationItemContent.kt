/*
 * Draws one conversation row for a lazy list, picked by index from a fixed snapshot of items.
 * Whether the row is selected comes from a shared set of thread ids. A tap toggles that id in
 * selection mode and opens the thread otherwise. A long press stores the conversation in a shared
 * mutable state.
 */
package com.brilevio.simpletext.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

import com.brilevio.simpletext.domain.Conversation

class ConversationItemContent(
    private val items: List<Conversation>,
    private val selectionMode: Boolean,
    private val viewModel: TextViewModel,
    private val selectionState: State<Set<Long>>,
    private val actionConversationState: MutableState<Conversation?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // Reading the State inside the composable means this row recomposes whenever the selected
        // set changes.
        val selected by selectionState
        val isSelected = conversation.threadId in selected
        ConversationRow(
            conversation = conversation,
            selected = isSelected,
            selectionMode = selectionMode,
            onTap = {
                if (selectionMode) {
                    // Selection is keyed by thread id, so every conversation with the same thread
                    // id toggles together.
                    viewModel.toggleSelection(conversation.threadId)
                } else {
                    viewModel.openThread(conversation)
                }
            },
            onLongPress = { actionConversationState.value = conversation },
        )
    }
}
