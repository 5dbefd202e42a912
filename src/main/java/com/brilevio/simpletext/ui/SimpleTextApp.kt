/*
 * Draws the app's Compose UI, which collects the StateFlows of one TextViewModel as state and
 * passes user actions back to it as method calls. SimpleTextApp asks for permissions once, opens a
 * thread or an address from its parameters, forwards the view model's messages to one snackbar
 * host, and picks one of three screens. An open thread comes before settings, and settings come
 * before the conversation list. The list screen filters conversations locally by the query, and
 * holds its search, dialogs and pending export in composable state. The thread and settings
 * screens close through the same calls from system back and from their arrow buttons.
 */
package com.brilevio.simpletext.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brilevio.simpletext.domain.Conversation
import com.brilevio.simpletext.domain.OpenThread
import com.brilevio.simpletext.sms.SmsRole

/**
 * Top bar for the list. In selection mode the title is the selected count (three selected threads
 * show "3"), with cancel, select-all, delete, export and mark-read actions. Otherwise it shows
 * "Message" with search, settings and the set-default button. It holds no state, so the caller
 * supplies every action as a callback.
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
				TextButton(onClick = onOpenSetDefaultDialog) {
					Text("Set default")
				}
			}
		}
	)
}

/** Asked for at start: reading, sending and receiving SMS, contact names, and the microphone. */
private val PERMISSIONS = arrayOf(
	Manifest.permission.READ_SMS,
	Manifest.permission.SEND_SMS,
	Manifest.permission.RECEIVE_SMS,
	Manifest.permission.READ_CONTACTS,
	Manifest.permission.RECORD_AUDIO,
)

/**
 * The whole app: an open thread, the settings or the conversation list, with the view model's
 * messages as snackbars. The initial values come from the intent that started or resumed the
 * activity, and are applied again whenever they change.
 */
@Composable
fun SimpleTextApp(initialThreadId: Long?, initialAddress: String?, initialBody: String?) {
	val viewModel: TextViewModel = viewModel()
	val context = LocalContext.current
	// The result is checked only for READ_SMS. The view model is told it is ready whenever reading
	// is granted, even if the other permissions were denied, and nothing is called otherwise.
	val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
		if (granted[Manifest.permission.READ_SMS] == true) viewModel.onPermissionReady()
	}
	// Keyed on Unit, so this runs once when the composable enters composition. If every permission
	// is already granted, no request is shown and the view model is started directly.
	LaunchedEffect(Unit) {
		if (PERMISSIONS.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
			viewModel.onPermissionReady()
		} else {
			permissionRequest.launch(PERMISSIONS)
		}
	}
	// Runs again whenever any of the three values changes. A thread id takes precedence, so the
	// address and body are ignored when it is set. A missing body opens the address with an empty
	// string as the body.
	LaunchedEffect(initialThreadId, initialAddress, initialBody) {
		when {
			initialThreadId != null -> viewModel.openThreadById(initialThreadId)
			initialAddress != null -> viewModel.openAddress(initialAddress, initialBody.orEmpty())
		}
	}
	val snackbarHostState = remember { SnackbarHostState() }
	// Collects for as long as this stays composed with the same view model. The collector gets the
	// one host that all three screens put into their Scaffold, so messages reach whichever screen
	// is showing.
	LaunchedEffect(viewModel) {
		viewModel.messagesFlow.collect(SnackbarMessageCollector(snackbarHostState))
	}
	val snackbarHost: @Composable () -> Unit = { SnackbarHost(snackbarHostState) }

	val openThread by viewModel.openThread.collectAsState()
	var showSettings by rememberSaveable { mutableStateOf(false) }
	// Copied into a plain local so the null check below can smart-cast; a delegated property
	// cannot be smart-cast.
	val thread = openThread
	// Order matters here. An open thread hides settings even while showSettings is true, so in
	// that case closing the thread returns to settings. showSettings is saveable and survives
	// configuration changes.
	when {
		thread != null -> ThreadScreen(viewModel, thread, snackbarHost)
		showSettings -> SettingsScreen(viewModel, onBack = { showSettings = false }, snackbarHost)
		else -> ConversationListScreen(viewModel, onSettings = { showSettings = true }, snackbarHost)
	}
}

/** The conversations, filtered by the search query, with selection, long-press actions and export. */
@Composable
private fun ConversationListScreen(viewModel: TextViewModel, onSettings: () -> Unit, snackbarHost: @Composable () -> Unit) {
	val context = LocalContext.current
	val conversations by viewModel.conversations.collectAsState()
	val loading by viewModel.loading.collectAsState()
	val query by viewModel.query.collectAsState()
	val defaultSms by viewModel.defaultSms.collectAsState()
	// Kept as a State object rather than a delegate. The callbacks below read selection.value only
	// when clicked, and the item content receives the State itself.
	val selection = viewModel.selection.collectAsState()
	// The conversation whose action dialog is open, or null when none is. It uses plain remember,
	// so an open dialog is not restored after the activity is recreated.
	val actionConversation = remember { mutableStateOf<Conversation?>(null) }
	var searching by rememberSaveable { mutableStateOf(false) }
	var showSetDefault by rememberSaveable { mutableStateOf(false) }
	// Holds the thread ids between launching the document picker and its result, because the
	// CreateDocument callback receives only the chosen uri.
	var exportIds by remember { mutableStateOf(emptyList<Long>()) }
	// A null uri means no document was created, so nothing is exported.
	val exportDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
		if (uri != null) viewModel.exportThreads(exportIds, uri)
	}
	// The launcher ignores the result itself and calls refreshDefaultRole on every return.
	val roleRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
		viewModel.refreshDefaultRole()
	}
	// The ids must be stored before the launch, because the result callback reads exportIds.
	// "chats.txt" is only the suggested file name.
	val export = { threadIds: Collection<Long> ->
		exportIds = threadIds.toList()
		exportDocument.launch("chats.txt")
	}
	// Clearing the query as well as hiding the field leaves the list unfiltered once search is
	// closed.
	val closeSearch = {
		searching = false
		viewModel.setQuery("")
	}
	val selectionMode = selection.value.isNotEmpty()
	// Recomputed only when the list or the query changes. The query is trimmed and matched
	// case-insensitively against name, address and snippet. An empty needle is contained in every
	// string, so a blank query shows all conversations. For example, " bob " matches a
	// conversation named "Bobby".
	val shown = remember(conversations, query) {
		val needle = query.trim()
		conversations.filter { conversation ->
			listOf(conversation.name, conversation.address, conversation.snippet).any { it.contains(needle, ignoreCase = true) }
		}
	}
	// Back first leaves selection mode, and closes search only when nothing is selected. When
	// neither is active, this handler is disabled and back goes to the system.
	BackHandler(enabled = selectionMode || searching) {
		if (selectionMode) viewModel.clearSelection() else closeSearch()
	}

	// onMarkRead always passes true, and the three selection actions read selection.value at the
	// moment they are clicked.
	Scaffold(
		topBar = {
			ConversationListTopBar(
				inSelectionMode = selectionMode,
				selectedThreadCount = selection.value.size,
				totalThreadCount = conversations.size,
				onCancelSelection = ClearSelectionAction(viewModel),
				onSelectAll = SelectAllAction(viewModel),
				onMarkRead = { viewModel.markThreadsRead(selection.value, true) },
				onDelete = { viewModel.deleteThreads(selection.value) },
				onExport = { export(selection.value) },
				onSearch = { searching = true },
				onSettings = onSettings,
				onOpenSetDefaultDialog = { showSetDefault = true },
			)
		},
		snackbarHost = snackbarHost,
	) { padding ->
		Column(Modifier.padding(padding).fillMaxSize()) {
			if (searching) {
				OutlinedTextField(
					value = query,
					onValueChange = SetQueryAction(viewModel),
					modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
					placeholder = { Text("Search") },
					singleLine = true,
					trailingIcon = {
						IconButton(onClick = closeSearch) {
							Icon(Icons.Outlined.Close, contentDescription = "Close search")
						}
					},
				)
			}
			when {
				// The spinner shows only while loading with nothing to list yet. Once
				// conversations exist, they stay listed during later loads.
				loading && conversations.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
					CircularProgressIndicator()
				}
				// With a blank query the list itself is empty; otherwise the filter removed every
				// entry.
				shown.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
					Text(if (query.isBlank()) "No conversations" else "No matches")
				}
				else -> {
					// Content, key and content type are all built from the same shown list, so
					// each index from the lazy list points to the same conversation in all three.
					val content = ConversationItemContent(shown, selectionMode, viewModel, selection, actionConversation)
					LazyColumn(Modifier.fillMaxSize()) {
						items(
							count = shown.size,
							key = ConversationKeyAt({ it.threadId }, shown),
							contentType = ConversationContentTypeAt(ConversationNullContentType, shown),
							itemContent = { index -> content(this, index) },
						)
					}
				}
			}
		}
	}

	// The long-press dialog for one conversation. Mark read passes unread as its flag, so a thread
	// with unread messages is marked read and a fully read thread is marked unread. Select toggles
	// this thread's selection, which enters selection mode when nothing was selected before.
	actionConversation.value?.let { conversation ->
		val threadIds = listOf(conversation.threadId)
		val unread = conversation.unreadCount > 0
		val actions = listOf(
			(if (conversation.pinned) "Unpin" else "Pin") to { viewModel.togglePin(conversation) },
			(if (unread) "Mark read" else "Mark unread") to { viewModel.markThreadsRead(threadIds, unread) },
			"Select" to { viewModel.toggleSelection(conversation.threadId) },
			"Export" to { export(threadIds) },
			"Delete" to { viewModel.deleteThreads(threadIds) },
		)
		AlertDialog(
			onDismissRequest = { actionConversation.value = null },
			title = { Text(conversation.name) },
			text = {
				Column {
					// Each button closes the dialog before it runs its action, so the action runs
					// with actionConversation already null.
					actions.forEach { (label, action) ->
						TextButton(onClick = { actionConversation.value = null; action() }) { Text(label) }
					}
				}
			},
			confirmButton = { TextButton(onClick = { actionConversation.value = null }) { Text("Close") } },
		)
	}

	// When the app is already the default, the dialog shows only OK, which just closes it.
	// Otherwise confirming launches the role request built by SmsRole.requestIntent, and Cancel is
	// offered too.
	if (showSetDefault) {
		AlertDialog(
			onDismissRequest = { showSetDefault = false },
			title = { Text("Default SMS app") },
			text = {
				Text(if (defaultSms) "Simple Text is your default SMS app." else "Make Simple Text your default SMS app to send and receive messages?")
			},
			confirmButton = {
				TextButton(onClick = {
					showSetDefault = false
					if (!defaultSms) roleRequest.launch(SmsRole.requestIntent(context))
				}) { Text(if (defaultSms) "OK" else "Make default") }
			},
			dismissButton = {
				if (!defaultSms) TextButton(onClick = { showSetDefault = false }) { Text("Cancel") }
			},
		)
	}
}

/** One thread: its bubbles, the composer, send, and the dictation mic. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ThreadScreen(viewModel: TextViewModel, thread: OpenThread, snackbarHost: @Composable () -> Unit) {
	// A plain value, not a delegate: the lazy list reads its count when it measures, and that count
	// must match the list that ThreadItemContent holds.
	val messages = viewModel.messages.collectAsState().value
	val composer by viewModel.composer.collectAsState()
	val sending by viewModel.sending.collectAsState()
	val micState by viewModel.micState.collectAsState()
	val listState = rememberLazyListState()
	// Leaving the thread, however it happens, stops a recording early.
	DisposableEffect(viewModel) {
		onDispose { viewModel.stopDictationEarly() }
	}
	// System back and the top-bar arrow both call closeThread. SimpleTextApp switches screens only
	// once openThread becomes null.
	BackHandler(onBack = viewModel::closeThread)
	// Keyed on the count, so it scrolls to the newest message when messages are added or removed,
	// not when one changes in place. An empty list is skipped because lastIndex would be -1.
	LaunchedEffect(messages.size) {
		if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
	}

	Scaffold(
		topBar = {
			TopAppBar(
				title = { Text(thread.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold) },
				navigationIcon = {
					IconButton(onClick = viewModel::closeThread) {
						Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
					}
				},
			)
		},
		// In the bottom bar the composer stays below the snackbars instead of under them.
		bottomBar = {
			Row(Modifier.navigationBarsPadding().imePadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
				// One button serves all three states. The icon follows micState, and while
				// transcribing, a 24 dp spinner replaces the icon.
				IconButton(onClick = viewModel::toggleDictation) {
					when (micState) {
						MicState.IDLE -> Icon(Icons.Outlined.Mic, contentDescription = "Dictate")
						MicState.RECORDING -> Icon(Icons.Outlined.Stop, contentDescription = "Stop dictation", tint = MaterialTheme.colorScheme.error)
						MicState.TRANSCRIBING -> CircularProgressIndicator(Modifier.size(24.dp))
					}
				}
				// weight(1f) gives the field all the width left between the mic and send buttons.
				OutlinedTextField(
					value = composer,
					onValueChange = SetComposerAction(viewModel),
					modifier = Modifier.weight(1f),
					placeholder = { Text("Message") },
				)
				// Disabled while sending is true, so taps are ignored until the view model reports
				// the send finished.
				IconButton(onClick = SendAction(viewModel), enabled = !sending) {
					Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "Send")
				}
			}
		},
		snackbarHost = snackbarHost,
	) { padding ->
		val content = ThreadItemContent(messages)
		// listState is shared with the scroll effect above. Content, key and content type all
		// index the same messages value that was read at the top of this function.
		LazyColumn(Modifier.padding(padding).fillMaxSize(), state = listState) {
			items(
				count = messages.size,
				key = ThreadKeyAt({ it.id }, messages),
				contentType = ThreadContentTypeAt(ThreadNullContentType, messages),
				itemContent = { index -> content(this, index) },
			)
		}
	}
}

/** The offline dictation models: download, progress, ready and delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsScreen(viewModel: TextViewModel, onBack: () -> Unit, snackbarHost: @Composable () -> Unit) {
	val models by viewModel.models.collectAsState()
	BackHandler(onBack = onBack)
	Scaffold(
		topBar = {
			TopAppBar(
				title = { Text("Settings", fontWeight = FontWeight.SemiBold) },
				navigationIcon = {
					IconButton(onClick = onBack) {
						Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
					}
				},
			)
		},
		snackbarHost = snackbarHost,
	) { padding ->
		Column(Modifier.padding(padding)) {
			Text(
				"Offline dictation models",
				modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
				style = MaterialTheme.typography.titleSmall,
				color = MaterialTheme.colorScheme.primary,
			)
			// One row per model, in the order the view model's list holds them.
			models.forEach { model ->
				ListItem(
					headlineContent = { Text(model.label) },
					supportingContent = { Text(if (model.ready) "${model.detail} Ready." else model.detail) },
					trailingContent = {
						when {
							// busy is checked before ready, so a busy model shows only a spinner
							// and no button. A ready model's supporting text is its detail
							// followed by " Ready.".
							model.busy -> CircularProgressIndicator(Modifier.size(24.dp))
							model.ready -> TextButton(onClick = { viewModel.deleteModel(model.id) }) { Text("Delete") }
							else -> TextButton(onClick = { viewModel.downloadModel(model.id) }) { Text("Download") }
						}
					},
				)
			}
		}
	}
}
