package com.brilevio.simpletext.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Top bar for the conversation list. Selection mode swaps both the title and the whole action set,
 * so the selection callbacks are never reachable outside it, and search, settings and set-default
 * are never reachable inside it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConversationListTopBar(
	inSelectionMode: Boolean,
	selectedThreadCount: Int,
	totalThreadCount: Int,
	onCancelSelection: () -> Unit,
	onSelectAll: () -> Unit,
	onMarkRead: () -> Unit,
	onDelete: () -> Unit,
	onExport: () -> Unit,
	onSearch: () -> Unit,
	onSettings: () -> Unit,
	onOpenSetDefaultDialog: () -> Unit
) {
	// The title is the bare selected count with no label, so it shows "0" if selection mode is on
	// with nothing selected.
	TopAppBar(
		title = {
			Text(
				text = if (inSelectionMode) selectedThreadCount.toString() else "Message",
				fontWeight = FontWeight.SemiBold
			)
		},
		navigationIcon = {
			// Only selection mode shows a navigation action
			if (inSelectionMode) {
				IconButton(onClick = onCancelSelection) {
					Icon(Icons.Outlined.Close, contentDescription = "Cancel selection")
				}
			}
		},
		actions = {
			if (inSelectionMode) {
				IconButton(onClick = onSelectAll) {
					Icon(Icons.Outlined.SelectAll, contentDescription = "Select all")
				}
				IconButton(onClick = onDelete) {
					Icon(Icons.Outlined.Delete, contentDescription = "Delete")
				}
				IconButton(onClick = onExport) {
					Icon(Icons.Outlined.Share, contentDescription = "Export")
				}
				IconButton(onClick = onMarkRead) {
					Icon(Icons.Outlined.MarkEmailRead, contentDescription = "Mark read")
				}
			} else {
				IconButton(onClick = onSearch) {
					Icon(Icons.Outlined.Search, contentDescription = "Search")
				}
				IconButton(onClick = onSettings) {
					Icon(Icons.Outlined.Settings, contentDescription = "Settings")
				}
				// Unlike the icon actions, this one is a text button.
				TextButton(onClick = onOpenSetDefaultDialog) {
					Text("Set default")
				}
			}
		}
	)
}
