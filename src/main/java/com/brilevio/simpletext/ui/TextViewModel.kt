/*
 * Holds the app's screen state in private mutable flows and exposes each one read-only, while
 * repository and model work runs in viewModelScope. The conversation list is loaded by refresh
 * into _conversations. Opening a thread sets _openThread first, and loadMessages then fills
 * _messages only while that thread is still open. A ContentObserver on the SMS provider re-runs
 * refresh and reloads the open thread whenever the provider changes. One-off notices go out
 * through messagesFlow, dictation steps micState from IDLE to RECORDING to TRANSCRIBING and back,
 * and model downloads update _busyModel and _modelVersion so models is rebuilt.
 */
package com.brilevio.simpletext.ui

import android.app.Application
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.brilevio.simpletext.domain.Conversation
import com.brilevio.simpletext.domain.Message
import com.brilevio.simpletext.domain.OpenThread
import com.brilevio.simpletext.sms.PinnedChats
import com.brilevio.simpletext.sms.SmsPermissions
import com.brilevio.simpletext.sms.SmsRepository
import com.brilevio.simpletext.sms.SmsRole
import com.brilevio.simpletext.voice.AudioDictation
import com.brilevio.simpletext.voice.LocalAsr
import com.brilevio.simpletext.voice.LocalModel
import com.brilevio.simpletext.voice.ModelStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Drives the conversation list, an open thread, the composer and on-device dictation. */
class TextViewModel(private val app: Application) : AndroidViewModel(app) {

    private val repository = SmsRepository(app)
    private val pinnedChats = PinnedChats(app)
    /**
     * dictation and localAsr hold recording and recognition resources; onCleared cancels the first
     * and releases the second.
     */
    private val dictation = AudioDictation()
    private val localAsr = LocalAsr(app)

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * Null means no thread is open; a non-null value with a null threadId is a draft to an address
     * with no thread yet, as set by openAddress.
     */
    private val _openThread = MutableStateFlow<OpenThread?>(null)
    val openThread: StateFlow<OpenThread?> = _openThread.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * send checks this flag and returns early while it is true, so a second tap cannot start a
     * parallel send.
     */
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _composer = MutableStateFlow("")
    val composer: StateFlow<String> = _composer.asStateFlow()

    /**
     * Stored here only through setQuery; nothing in this class filters by it.
     */
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _micState = MutableStateFlow(MicState.IDLE)
    val micState: StateFlow<MicState> = _micState.asStateFlow()

    /**
     * Read once at construction and not updated on its own; refreshDefaultRole reads the role
     * again.
     */
    private val _defaultSms = MutableStateFlow(SmsRole.isDefault(app))
    val defaultSms: StateFlow<Boolean> = _defaultSms.asStateFlow()

    // Model library: which download is in flight, and a version that bumps when files change.
    private val _busyModel = MutableStateFlow<String?>(null)
    /**
     * The combine ignores this value and reacts only to its change; StateFlow drops equal values,
     * so incrementing it (for example from 3 to 4 after a delete) forces isReady to be re-read for
     * every model.
     */
    private val _modelVersion = MutableStateFlow(0)

    /** User-visible model library, rebuilt when a download starts or finishes or a model is deleted. */
    val models: StateFlow<List<ModelUi>> =
        combine(_busyModel, _modelVersion) { busy, _ ->
            ModelStore.all.map { model ->
                ModelUi(
                    id = model.id,
                    label = model.label,
                    detail = model.detail,
                    ready = ModelStore.isReady(app, model),
                    busy = busy == model.id,
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * With no replay, a notice emitted while nothing collects is lost, and once four notices are
     * waiting tryEmit returns false and emit drops the rest.
     */
    private val _messagesFlow = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messagesFlow: SharedFlow<String> = _messagesFlow.asSharedFlow()

    /**
     * Thread ids chosen in the list; each bulk action below clears it once its work is done.
     */
    private val _selection = MutableStateFlow<Set<Long>>(emptySet())
    val selection: StateFlow<Set<Long>> = _selection.asStateFlow()

    /**
     * Non-null only after a successful registration, which lets startObserver skip repeat calls
     * from init and onPermissionReady.
     */
    private var observer: ContentObserver? = null

    /**
     * Without read permission nothing is loaded here; onPermissionReady does the loading later.
     */
    init {
        if (SmsPermissions.hasRead(app)) {
            startObserver()
            refresh()
        }
    }

    /** Call once SMS read permission has been granted to load data immediately. */
    fun onPermissionReady() {
        // startObserver returns early if an observer already exists, so calling this after init
        // has already started it does not register a second one.
        startObserver()
        refresh()
    }

    /** Re-check the default-app role. */
    fun refreshDefaultRole() {
        _defaultSms.value = SmsRole.isDefault(app)
    }

    fun refresh() {
        if (!SmsPermissions.hasRead(app)) return
        viewModelScope.launch {
            _loading.value = true
            // Each call launches its own load, so overlapping calls can race and the last to
            // finish wins; a failed load shows as an empty list rather than an error.
            _conversations.value = runCatching { repository.loadConversations() }
                .getOrElse { emptyList() }
            _loading.value = false
        }
    }

    fun openThread(conversation: Conversation) {
        // Set before loadMessages so its open-thread check matches this thread id.
        _openThread.value = OpenThread(
            threadId = conversation.threadId,
            address = conversation.address,
            name = conversation.name,
        )
        loadMessages(conversation.threadId)
        markRead(conversation.threadId)
    }

    /** Open a thread by id only, resolving its address and name. */
    fun openThreadById(threadId: Long) {
        viewModelScope.launch {
            // No thread is opened when the repository finds no address for the id.
            val address = repository.addressForThread(threadId) ?: return@launch
            // Falls back to the raw address when no name is resolved.
            val name = repository.resolveNames(listOf(address))[address] ?: address
            _openThread.value = OpenThread(threadId, address, name)
            loadMessages(threadId)
            markRead(threadId)
        }
    }

    /** Start drafting to a number that may have no existing thread (a new message). */
    fun openAddress(address: String, body: String = "") {
        _openThread.value = OpenThread(threadId = null, address = address, name = address)
        // There is no thread to load, so the old thread's messages are cleared at once.
        _messages.value = emptyList()
        // A blank body leaves any existing composer text in place.
        if (body.isNotBlank()) _composer.value = body
    }

    fun closeThread() {
        // Clearing the composer discards an unsent draft; refresh then updates the list.
        _openThread.value = null
        _messages.value = emptyList()
        _composer.value = ""
        refresh()
    }

    fun setComposer(text: String) { _composer.value = text }
    fun setQuery(text: String) { _query.value = text }

    fun send() {
        val thread = _openThread.value ?: return
        // Both values are trimmed before checking, so a composer holding "  hi " sends "hi" and
        // whitespace alone counts as empty.
        val body = _composer.value.trim()
        val destination = thread.address.trim()
        if (body.isEmpty()) {
            emit("Enter a message")
            return
        }
        if (destination.isEmpty()) {
            emit("Enter a phone number")
            return
        }
        if (_sending.value) return
        _sending.value = true
        viewModelScope.launch {
            // A draft opened by openAddress has a null threadId. The id returned here replaces it,
            // so later observer reloads and sends target the real thread. A thread closed or left
            // while the send ran stays as the user left it; only the list is refreshed.
            repository.send(destination, body).onSuccess { newThreadId ->
                val name = repository.resolveNames(listOf(destination))[destination] ?: thread.name
                if (_openThread.value == thread) {
                    _composer.value = ""
                    _openThread.value = OpenThread(newThreadId, destination, name)
                    loadMessages(newThreadId)
                }
                refresh()
            }.onFailure { error ->
                emit(error.message ?: "Could not send the message")
            }
            // Cleared only after the send, the name lookup and any reload have been started, so
            // the flag covers the whole send.
            _sending.value = false
        }
    }

    /** Toggle a chat's pin and report the new state. */
    fun togglePin(conversation: Conversation) {
        // toggle returns the pin state after the change, which picks the notice.
        val nowPinned = pinnedChats.toggle(conversation.threadId)
        emit(if (nowPinned) "Pinned" else "Unpinned")
        refresh()
    }

    fun toggleSelection(threadId: Long) {
        val current = _selection.value
        // Set plus and minus build a new set; StateFlow emits only on a new value, so mutating the
        // old set in place would not update observers.
        _selection.value = if (threadId in current) current - threadId else current + threadId
    }

    fun selectAll() {
        // Selects the ids of the list as currently loaded, not threads added later.
        _selection.value = _conversations.value.map { it.threadId }.toSet()
    }

    fun clearSelection() {
        _selection.value = emptySet()
    }

    fun deleteThreads(threadIds: Collection<Long>) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            val deleted = repository.deleteThreads(threadIds)
            _selection.value = emptySet()
            refresh()
            // One thread gets a fixed text; otherwise the text uses the count the repository
            // returns, so two threads holding 40 messages in total read "40 messages deleted".
            emit(if (threadIds.size == 1) "Conversation deleted" else "$deleted messages deleted")
        }
    }

    fun markThreadsRead(threadIds: Collection<Long>, read: Boolean) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            repository.markThreadsRead(threadIds, read)
            _selection.value = emptySet()
            refresh()
            emit(if (read) "Marked read" else "Marked unread")
        }
    }

    fun setPinned(threadIds: Collection<Long>, pinnedNow: Boolean) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            repository.setPinned(threadIds, pinnedNow)
            _selection.value = emptySet()
            refresh()
            emit(if (pinnedNow) "Pinned" else "Unpinned")
        }
    }

    fun exportThreads(threadIds: Collection<Long>, uri: Uri) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            runCatching { repository.exportThreads(threadIds, uri) }.onSuccess { count ->
                emit(if (count == 1) "Chat exported" else "$count chats exported")
            }.onFailure { error ->
                emit(error.message ?: "Could not export the chat")
            }
            // The selection is cleared whether the export succeeded or failed.
            _selection.value = emptySet()
        }
    }

    /**
     * Tap-to-talk dictation. The first tap starts recording; the second tap stops it and runs
     * fully-offline speech recognition (Whisper if downloaded, else Moonshine), appending the
     * transcript to the composer.
     */
    fun toggleDictation() {
        // Taps during TRANSCRIBING are ignored; from IDLE, recording starts only once a model, the
        // microphone permission and a working recorder are all in place, checked in that order.
        when (_micState.value) {
            MicState.RECORDING -> stopDictation()
            MicState.TRANSCRIBING -> Unit
            MicState.IDLE -> {
                if (preferredModel() == null) {
                    emit("Download the offline model in Settings")
                    return
                }
                when {
                    !SmsPermissions.canRecord(app) -> emit("Microphone permission is needed")
                    !dictation.start() -> emit("Could not start the microphone")
                    else -> _micState.value = MicState.RECORDING
                }
            }
        }
    }

    /** Stop an in-progress recording early. */
    fun stopDictationEarly() {
        if (_micState.value == MicState.RECORDING) stopDictation()
    }

    /** Download one model from the library, marking it busy through [_busyModel]. */
    fun downloadModel(modelId: String) {
        // Only one download runs at a time; a request made while another is busy is dropped with
        // no notice.
        if (_busyModel.value != null) return
        val model = ModelStore.byId(modelId)
        viewModelScope.launch {
            _busyModel.value = model.id
            runCatching { withContext(Dispatchers.IO) { ModelStore.download(app, model) } }
                .onSuccess {
                    _modelVersion.value += 1
                    emit("${model.label} is ready")
                }
                .onFailure { emit(it.message ?: "Could not download the model") }
            _busyModel.value = null
            // Bumped on failure as well, so readiness is read again after a failed download; a
            // successful one bumps it twice.
            _modelVersion.value += 1
        }
    }

    fun deleteModel(modelId: String) {
        val model = ModelStore.byId(modelId)
        // Runs on the caller's thread, then bumps the version so the library shows the model as
        // not ready.
        ModelStore.delete(app, model)
        _modelVersion.value += 1
        emit("${model.label} removed")
    }

    private fun stopDictation() {
        // Chosen up front so the whole transcription uses one model.
        val model = preferredModel()
        viewModelScope.launch {
            // Set before stopping the recorder, so taps during transcription fall into the ignored
            // TRANSCRIBING branch.
            _micState.value = MicState.TRANSCRIBING
            val wav = dictation.stop()
            // The model can be null when it was removed during recording; both cases reset to IDLE
            // with the same notice.
            if (wav == null || model == null) {
                emit("Nothing heard")
                _micState.value = MicState.IDLE
                return@launch
            }
            runCatching { withContext(Dispatchers.IO) { localAsr.transcribe(wav, model) } }
                .onSuccess { transcript ->
                    if (transcript.isBlank()) {
                        emit("Nothing heard")
                    } else {
                        val current = _composer.value
                        // The transcript is joined with one space, so "Hi" plus "see you" becomes
                        // "Hi see you".
                        _composer.value = if (current.isBlank()) transcript else "$current $transcript"
                    }
                }
                .onFailure { emit(it.message ?: "Could not transcribe") }
            // Reached after success or failure, so the mic never stays in TRANSCRIBING.
            _micState.value = MicState.IDLE
        }
    }

    /**
     * The model used for dictation: prefer Whisper, fall back to Moonshine, or null when
     * neither has been downloaded yet.
     */
    private fun preferredModel(): LocalModel? = when {
        // Whisper is checked first, so Moonshine is used only while Whisper is not ready.
        ModelStore.isReady(app, ModelStore.whisper) -> ModelStore.whisper
        ModelStore.isReady(app, ModelStore.moonshine) -> ModelStore.moonshine
        else -> null
    }

    private fun loadMessages(threadId: Long) {
        viewModelScope.launch {
            // A failed load shows as an empty thread.
            val loaded = runCatching { repository.loadMessages(threadId) }.getOrElse { emptyList() }
            // A load that ends after the user left this thread is dropped.
            if (_openThread.value?.threadId == threadId) _messages.value = loaded
        }
    }

    private fun markRead(threadId: Long) {
        viewModelScope.launch {
            // The list is refreshed after marking so unread state there matches.
            repository.markRead(threadId)
            refresh()
        }
    }

    private fun startObserver() {
        if (observer != null) return
        // Skipped without the read permission; onPermissionReady() starts it again later.
        if (!SmsPermissions.hasRead(app)) return
        // The main looper runs onChange on the main thread, where the flow writes and launches in
        // refresh and loadMessages are made.
        val handler = Handler(Looper.getMainLooper())
        val o = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                refresh()
                // A draft with a null threadId has nothing to reload, so only the list is
                // refreshed.
                _openThread.value?.threadId?.let { loadMessages(it) }
            }
        }
        runCatching {
            // The true flag also reports changes to rows under the SMS URI, not just to the URI
            // itself.
            app.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, o)
            // Assigned only after registration succeeds; if it throws, observer stays null and a
            // later call tries again.
            observer = o
        }
    }

    override fun onCleared() {
        dictation.cancel()
        localAsr.release()
        // Unregistered and cleared so the provider no longer calls back into a cleared view model.
        observer?.let { runCatching { app.contentResolver.unregisterContentObserver(it) } }
        observer = null
        super.onCleared()
    }

    private fun emit(message: String) {
        // tryEmit does not suspend, so callers outside coroutines can use it; its result is
        // ignored.
        _messagesFlow.tryEmit(message)
    }
}
