package de.aldevo.duckdo.mobile.ui

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.aldevo.duckdo.mobile.AppContainer
import de.aldevo.duckdo.mobile.core.DueItems
import de.aldevo.duckdo.mobile.core.Frontmatter
import de.aldevo.duckdo.mobile.core.FuzzyMatch
import de.aldevo.duckdo.mobile.core.IndexedNote
import de.aldevo.duckdo.mobile.core.MainBoard
import de.aldevo.duckdo.mobile.core.MarkerRole
import de.aldevo.duckdo.mobile.core.MarkerSet
import de.aldevo.duckdo.mobile.core.NoteHit
import de.aldevo.duckdo.mobile.core.NoteIds
import de.aldevo.duckdo.mobile.core.NoteIndex
import de.aldevo.duckdo.mobile.core.NoteSources
import de.aldevo.duckdo.mobile.core.PairQr
import de.aldevo.duckdo.mobile.core.SubPageNames
import de.aldevo.duckdo.mobile.core.TagCount
import de.aldevo.duckdo.mobile.core.Templates
import de.aldevo.duckdo.mobile.sync.Resolution
import de.aldevo.duckdo.mobile.sync.SyncException
import de.aldevo.duckdo.mobile.sync.SyncUnauthorizedException
import de.aldevo.duckdo.mobile.sync.SyncUnreachableException
import de.aldevo.duckdo.mobile.ui.tools.ToolNotes
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Screen state and actions: reading and writing notes, the board, pairing,
 * sync and app updates.
 */
class AppViewModel(private val container: AppContainer) : ViewModel() {

    /** Last note write, for the auto-sync quiet window. */
    @Volatile private var lastEditAt = 0L

    /** Pending debounced sync after an edit; each new edit replaces it. */
    private var pendingSync: Job? = null

    private val _state = MutableStateFlow(
        UiState(installedVersion = container.appUpdater.installedVersionName),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** The link index over all notes; rebuilt by refresh(). */
    var index: NoteIndex = NoteIndex.build(emptyList())
        private set

    init {
        refresh()
        // This must run after refresh(): syncQuietly() reads `paired` from the state, which
        // refresh() fills from the sync store. Run first, it would find `paired` null and skip the
        // first sync.
        syncQuietly()
    }

    fun refresh() {
        val sync = container.syncStateStore.load()
        // Sub-pages, daily notes and templates get their own lists below, so they are kept out of
        // the main rows.
        val rows = container.noteStore.ids()
            .filterNot {
                NoteIds.isSubpage(it) || NoteIds.isDaily(it) || NoteIds.isTemplate(it)
            }
            .map { id ->
                val text = container.noteStore.read(id)
                NoteRow(
                    id = id,
                    displayName = container.noteStore.displayName(id),
                    preview = text?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim(),
                )
            }
            .sortedWith(
                compareBy<NoteRow> { !NoteIds.isPage(it.id) }
                    .thenBy { it.displayName.lowercase() },
            )

        val hidden = container.hiddenProjects.ids
        val board = buildBoard(hidden)
        val all = container.noteStore.ids()
        // The link index over every note: link targets, backlinks and search.
        index = NoteIndex.build(NoteSources.fromStore(all, container.noteStore::read, container.noteStore::displayName))
        // Due items and recents come from the index just built.
        val tools = container.toolStore.tools()
        // Due items cover a 14-day range from today, over each indexed note's lines joined by
        // newlines.
        val due = DueItems.collect(
            notes = index.notes.map { Triple(it.id, it.title, it.lines.joinToString("\n")) },
            today = LocalDate.now(),
            withinDays = 14,
        )
        // At most six notes, by last modification time, titled through noteTitle() so daily notes
        // read "Heute" and so on.
        val recent = index.notes
            .sortedByDescending { container.noteStore.lastModified(it.id) }
            .take(6)
            .map { NoteRow(it.id, noteTitle(it.id)) }
        // The index is not part of the state. This counter goes up on every refresh so observers
        // see that the index was rebuilt even when every row compares equal.
        val indexVersion = _state.value.indexVersion + 1
        val today = buildToday()
        // Display names come from the note store, not from the ids.
        val noteRow: (String) -> NoteRow = { id ->
            NoteRow(id, container.noteStore.displayName(id))
        }
        // Daily rows are in descending id order.
        val dailyRows = all
            .filter { NoteIds.isDaily(it) }
            .sortedDescending()
            .map(noteRow)
        val templates = all
            .filter { NoteIds.isTemplate(it) }
            .map(noteRow)
            .sortedWith(compareBy { it.displayName.lowercase() })
        val subpages = all
            .filter { NoteIds.isSubpage(it) }
            .groupBy { NoteIds.parentZettel(it).orEmpty() }
            .mapValues { (_, ids) -> ids.map(noteRow).sortedWith(compareBy { it.displayName.lowercase() }) }
        // Hidden notes only leave the visible rows; pages always stay visible.
        _state.value = _state.value.copy(
            paired = sync.mac,
            notes = rows.filter { NoteIds.isPage(it.id) || it.id !in hidden },
            board = board,
            today = today,
            dailies = dailyRows,
            templates = templates,
            subpages = subpages,
            tools = tools,
            indexVersion = indexVersion,
            due = due,
            recent = recent,
            openCount = board.sumOf { it.open.size },
            doneCount = board.sumOf { it.completed.size },
            conflicts = sync.mac?.conflicts ?: emptyList(),
            hiddenNotes = rows.filter { !NoteIds.isPage(it.id) && it.id in hidden },
        )
    }

    // --- Note intelligence for the screens: linking, backlinks, search. --------

    /** The id of the note a [[link]] target points at, or null. */
    fun resolveLink(target: String): String? = index.resolve(target)?.id

    /** Lines in other notes that link to [id]. */
    fun backlinks(id: String): List<NoteHit> = index.backlinks(id)

    /** Line search across every note. */
    fun search(query: String): List<NoteHit> = index.search(query)

    /** Every tag in the vault with its note count. */
    fun allTags(): List<TagCount> = index.allTags()

    /** Candidates for the note picker: the twelve most recently edited notes when [query] is
     *  blank, else the best 30 of a fuzzy match over title + aliases. */
    fun findNotes(query: String): List<IndexedNote> {
        val all = index.notes
        // A blank query gives the twelve most recently modified notes. Otherwise the title and
        // aliases are joined with spaces and fuzzy-ranked as one string.
        if (query.isBlank()) return all.sortedByDescending { container.noteStore.lastModified(it.id) }.take(12)
        return FuzzyMatch.rank(all, query) { (listOf(it.title) + it.source.aliases).joinToString(" ") }.take(30)
    }

    /** The body line of a whole-note (frontmatter-inclusive) [lineIndex], floored at 0. */
    fun bodyLine(id: String, lineIndex: Int): Int =
        (lineIndex - Frontmatter.lineCount(readNote(id))).coerceAtLeast(0)

    /**
     * The note access handed to tools; [onOpen] opens a note by id.
     */
    fun toolNotes(onOpen: (String) -> Unit): ToolNotes = object : ToolNotes {
        override fun list(): List<ToolNotes.Note> = index.notes.map {
            ToolNotes.Note(it.id, it.title, it.source.kind.name.lowercase())
        }

        // Both an exact id and a link target are accepted, and the id lookup wins.
        override fun read(id: String): Pair<String, List<String>>? =
            index.note(id)?.let { it.title to it.lines }
                ?: index.resolve(id)?.let { it.title to it.lines }

        override fun search(query: String): List<ToolNotes.Hit> = index.search(query).map {
            ToolNotes.Hit(it.note.id, it.note.title, it.lineIndex, it.line)
        }

        override fun open(id: String) {
            val target = index.note(id) ?: index.resolve(id)
            target?.let { onOpen(it.id) }
        }

        override fun append(id: String, lines: List<String>): Boolean {
            val target = index.note(id) ?: index.resolve(id) ?: return false
            // Entries get the standard bullet.
            val added = lines.mapNotNull {
                MainBoard.formatBody(it, MarkerSet.standard.bullet)
            }
            if (added.isEmpty()) return false
            writeText(target.id, MainBoard.appendBlock(added, readNote(target.id)))
            return true
        }

        // There are three outcomes: null when no note matches, false when the toggle does not
        // apply and nothing is written, true when the note was rewritten.
        override fun toggle(id: String, lineIndex: Int, expected: String): Boolean? {
            val target = index.note(id) ?: index.resolve(id) ?: return null
            val toggled = MainBoard.toggleDone(readNote(target.id), lineIndex, expected)
                ?: return false
            writeText(target.id, toggled)
            return true
        }
    }

    /** Tool list changes are synced after the usual quiet delay. */
    fun toolStoreChanged() {
        scheduleSync()
    }

    private fun buildToday(): BoardPile {
        val date = LocalDate.now()
        val id = container.dailyNotes.id(date)
        // Today's pile is parsed from the text the daily notes provide even when no file exists.
        // `exists` reports whether the file is there.
        val body = MainBoard.parse(container.dailyNotes.textFor(date))
        return BoardPile(
            noteId = id,
            name = "Heute",
            kind = PileKind.DAILY,
            open = sortedOpen(body.allEntries),
            completed = body.allEntries.filter { it.isCompleted },
            exists = container.noteStore.exists(id),
        )
    }

    /**
     * The board: the two standard pages first, then every zettel note with
     * surfaced entries, newest edit first.
     */
    private fun buildBoard(hidden: Set<String>): List<BoardPile> {
        // Both pages are always built. A missing file gives empty lists and exists = false.
        val pages = listOf(
            "page/private" to PileKind.PAGE_PRIVATE,
            "page/work" to PileKind.PAGE_WORK,
        ).map { (id, kind) ->
            val text = container.noteStore.read(id)
            val body = text?.let(MainBoard::parse)
            BoardPile(
                noteId = id,
                name = container.noteStore.displayName(id),
                kind = kind,
                open = body?.let { sortedOpen(it.allEntries) }.orEmpty(),
                completed = body?.allEntries.orEmpty().filter(MainBoard.Entry::isCompleted),
                exists = text != null,
            )
        }
        // Projects: every zettel note with surfaced entries, except hidden
        // ones and conflict copies, newest edit first.
        val projects = container.noteStore.ids()
            .filter { it.startsWith("zettel/") && it !in hidden && !it.contains(" (Konflikt ") }
            .mapNotNull { id ->
                val text = container.noteStore.read(id) ?: return@mapNotNull null
                // Projects show only surfaced entries, while pages and today's pile use all
                // entries.
                val surfaced = MainBoard.parse(text).surfaced
                if (surfaced.isEmpty()) return@mapNotNull null
                BoardPile(
                    noteId = id,
                    name = container.noteStore.displayName(id),
                    kind = PileKind.PROJECT,
                    open = sortedOpen(surfaced),
                    completed = surfaced.filter(MainBoard.Entry::isCompleted),
                ) to container.noteStore.lastModified(id)
            }
            .sortedByDescending { it.second }
            .map { it.first }

        // Both pages stay on the board even when empty.
        return pages + projects
    }

    /** The stored text, or for a daily note without a file the text the daily notes provide. */
    private fun currentText(id: String): String? =
        container.noteStore.read(id)
            ?: container.dailyNotes.date(id)?.let(container.dailyNotes::textFor)

    private fun sortedOpen(entries: List<MainBoard.Entry>): List<MainBoard.Entry> {
        val open = entries.filterNot { it.isCompleted }
        // Important entries come first. filter keeps the original order within each group.
        return open.filter { it.role == MarkerRole.IMPORTANT } +
            open.filter { it.role != MarkerRole.IMPORTANT }
    }

    fun toggleDone(noteId: String, entry: MainBoard.Entry) {
        // When there is no text at all, the lists are only refreshed.
        val text = currentText(noteId) ?: return refresh()
        val toggled = MainBoard.toggleDone(text, entry.lineIndex, entry.line)
        // A null toggle writes nothing and skips the sync, but the refresh still runs so the
        // screen shows the stored state.
        if (toggled != null) writeText(noteId, toggled)
        refresh()
        if (toggled != null) syncQuietly()
    }

    fun addEntry(noteId: String, body: String) {
        // A daily entry counts only when capture() reports more than zero entries added.
        if (NoteIds.isDaily(noteId)) {
            // Daily notes take entries through capture().
            if (container.dailyNotes.capture(body) > 0) {
                refresh()
                syncQuietly()
            }
            return
        }
        val text = container.noteStore.read(noteId).orEmpty()
        // Pages get the entry appended with an arrow bullet; other notes get
        // it added to their preamble.
        val updated = if (NoteIds.isPage(noteId)) {
            // Pages use an arrow bullet, while tool appends use the standard bullet.
            val entry = MainBoard.formatBody(body, "→")
            MainBoard.appendBlock(listOfNotNull(entry), text)
        } else {
            MainBoard.addToPreamble(body, text)
        }
        // Unchanged text means no write, no refresh and no sync.
        if (updated == text) return
        container.noteStore.write(noteId, updated)
        refresh()
        syncQuietly()
    }

    /** Hides [id] from the lists. */
    fun hideNote(id: String) {
        container.hiddenProjects.hide(id)
        refresh()
    }

    fun unhideNote(id: String) {
        container.hiddenProjects.unhide(id)
        refresh()
    }

    /** Full note text ("" for a note that does not exist yet). */
    fun readNote(id: String): String = currentText(id).orEmpty()

    /** The body without the frontmatter. */
    fun readBody(id: String): String = Frontmatter.split(readNote(id)).second

    /** The note's frontmatter entries. */
    fun properties(id: String): List<Frontmatter.Entry> = Frontmatter.parse(readNote(id))

    /** Saves an edited body, keeping the frontmatter as it is. */
    fun writeBody(id: String, body: String) {
        val (head, _) = Frontmatter.split(readNote(id))
        // The head is kept byte for byte ahead of the new body. This goes through writeNote(), so
        // it gets the debounced sync and no refresh.
        writeNote(id, head + body)
    }

    /** Set/replace one frontmatter value — body and other keys untouched. */
    fun setProperty(id: String, key: String, value: Frontmatter.Value) {
        // Property changes use writeText(), so they refresh and sync at once, unlike body edits.
        writeText(id, Frontmatter.setting(key, value, readNote(id)))
    }

    /** Drop a frontmatter key. */
    fun removeProperty(id: String, key: String) {
        writeText(id, Frontmatter.removing(key, readNote(id)))
    }

    /** "Heute" / "Gestern" / "Morgen", a short German date for other daily notes,
     *  the display name for all other notes. */
    fun noteTitle(id: String): String {
        // Any id that is not a daily note gets its display name.
        val date = container.dailyNotes.date(id) ?: return container.noteStore.displayName(id)
        val today = LocalDate.now()
        return when (date) {
            today -> "Heute"
            today.minusDays(1) -> "Gestern"
            today.plusDays(1) -> "Morgen"
            else -> date.format(DateTimeFormatter.ofPattern("EEE, d. MMM", java.util.Locale.GERMANY))
        }
    }

    // --- Daily notes: ids, dates and the window. ------------------------------

    fun dailyId(date: LocalDate): String = container.dailyNotes.id(date)
    fun dailyDate(id: String): LocalDate? = container.dailyNotes.date(id)
    fun dailyInWindow(date: LocalDate): Boolean = container.dailyNotes.inWindow(date)

    // --- Unterseiten: creation, templates, insertion. -------------------------

    /**
     * Files a new sub-page note for [zettelId] under [rawName], made valid and
     * unique among the zettel's sub-pages, the body seeded from the picked
     * template (or left empty). Returns the new note's id, or null when the
     * name is not valid.
     */
    fun createSubpage(zettelId: String, rawName: String, templateId: String?): String? {
        val parentSlug = zettelId.removePrefix("zettel/")
        val base = SubPageNames.valid(rawName)
            ?: run {
                _state.value = _state.value.copy(
                    message = "Dieser Name geht nicht — bitte einen anderen wählen.",
                )
                return null
            }
        // Taken names are the lowercased names of existing sub-pages of the same parent. For
        // example, "Plan" is taken when "plan" already exists, and unique() picks another name.
        val taken = container.noteStore.ids()
            .mapNotNull(NoteIds::parseSubpage)
            .filter { it.first == parentSlug }
            .map { it.second.lowercase() }
            .toSet()
        val name = SubPageNames.unique(base) { it.lowercase() in taken }
        val id = NoteIds.subpageId(parentSlug, name)
        // An unreadable template id gives an empty body, the same as no template.
        val template = templateId?.let { container.noteStore.read(it) }
        val body = template?.let { Templates.expand(it, name, LocalDateTime.now()) }.orEmpty()
        writeText(id, body)
        return id
    }

    /**
     * Resolves a template insert for an editor: a frontmatter block merges
     * into [noteId]'s properties, the rest comes back as text to insert, or
     * null when it is blank.
     */
    fun templateForInsert(noteId: String, templateId: String): String? {
        val raw = container.noteStore.read(templateId) ?: return null
        // Template placeholders get the sub-page name for sub-pages and the display name for every
        // other note.
        val name = NoteIds.parseSubpage(noteId)?.second ?: container.noteStore.displayName(noteId)
        val expanded = Templates.expand(raw, name, LocalDateTime.now())
        val (head, body) = Frontmatter.split(expanded)
        val properties = Frontmatter.parse(head)
        // Template properties are merged into the note before the body is returned. The merged
        // text is written directly only when it differs, without a refresh or sync.
        if (properties.isNotEmpty()) {
            val merged = Frontmatter.merging(properties, readNote(noteId))
            if (merged != readNote(noteId)) {
                ensureDisplayName(noteId)
                container.noteStore.write(noteId, merged)
            }
        }
        // Only leading and trailing newlines are stripped. A body of only whitespace gives null,
        // meaning nothing to insert.
        val payload = body.trim('\n')
        return payload.ifBlank { null }
    }

    /** Adds the expanded template to the note text. */
    fun insertTemplate(noteId: String, templateId: String) {
        val raw = container.noteStore.read(templateId) ?: return
        val name = NoteIds.parseSubpage(noteId)?.second ?: container.noteStore.displayName(noteId)
        val expanded = Templates.expand(raw, name, LocalDateTime.now())
        writeText(noteId, Templates.appending(expanded, readNote(noteId)))
    }

    /** Writes a note, then refreshes and syncs right away. */
    private fun writeText(id: String, text: String) {
        // As in writeNote(), the display name must be set while the note does not exist yet.
        ensureDisplayName(id)
        container.noteStore.write(id, text)
        refresh()
        syncQuietly()
    }

    fun writeNote(id: String, text: String) {
        // This must come before the write. Once the file exists, ensureDisplayName() returns early
        // and the name is never set.
        ensureDisplayName(id)
        container.noteStore.write(id, text)
        // Only editor writes stamp lastEditAt. writeText() syncs at once and does not delay the
        // automatic loop.
        lastEditAt = System.currentTimeMillis()
        scheduleSync()
    }

    /**
     * A debounced sync a few seconds after the last edit: continuous typing
     * restarts the timer, so there is one push after the user pauses.
     */
    private fun scheduleSync() {
        // Each edit cancels the waiting job. Typing every second therefore keeps pushing the sync
        // back, and it runs 2.5 s after the last keystroke.
        pendingSync?.cancel()
        pendingSync = viewModelScope.launch {
            delay(EDIT_QUIET_MS)
            syncQuietly()
        }
    }

    /** Sets a display name for a note that does not exist yet. */
    private fun ensureDisplayName(id: String) {
        // Existing notes keep their display name. Only a note written for the first time gets one
        // derived from its id.
        if (container.noteStore.exists(id)) return
        val name = when {
            NoteIds.isSubpage(id) -> NoteIds.parseSubpage(id)?.second
            // A template's display name is its id without the "tpl/" prefix.
            NoteIds.isTemplate(id) -> id.removePrefix("tpl/")
            else -> container.dailyNotes.date(id)?.let(container.dailyNotes::fileName)
        }
        name?.let { container.noteStore.setDisplayName(id, it) }
    }

    fun noteModified(id: String): Long = container.noteStore.lastModified(id)

    /**
     * Stores a handwritten drawing and returns the embed to insert, or null
     * when it could not be stored.
     */
    fun saveHandwriting(png: ByteArray): String? =
        container.attachmentStore.writeHandwriting(png)
            ?.let(de.aldevo.duckdo.mobile.core.Embeds::embed)

    /** Decodes attachment [name] to a bitmap of at most [maxWidth] px. */
    fun attachmentBitmap(name: String, maxWidth: Int): android.graphics.Bitmap? =
        container.attachmentStore.bitmap(name, maxWidth)

    fun sync() {
        if (_state.value.syncing) return
        _state.value = _state.value.copy(syncing = true, message = null)
        viewModelScope.launch {
            val message = try {
                val round = container.syncRound.run()
                checkUpdateQuietly()
                buildString {
                    append("Sync fertig — ${round.pulled} geladen, ${round.pushed} gesendet")
                    // Attachments are counted in both directions together.
                    val assets = round.assetsSent + round.assetsReceived
                    if (assets > 0) append(", $assets Bild(er)")
                    if (round.conflicts > 0) append(", ${round.conflicts} Konflikt(e)")
                    if (round.skipped.isNotEmpty()) {
                        append(". Übersprungen (Projekt am Mac unbekannt): ")
                        append(round.skipped.joinToString())
                    }
                    append(".")
                }
            } catch (unpaired: SyncUnauthorizedException) {
                // Clearing the peer here makes the next refresh set `paired` to null.
                container.syncStateStore.update { it.copy(mac = null) }
                "Der Mac hat dieses Gerät entkoppelt — Kopplung entfernt."
            } catch (failed: SyncException) {
                failed.message ?: "Sync fehlgeschlagen."
            } catch (other: Exception) {
                "Sync fehlgeschlagen: ${other.message ?: other.javaClass.simpleName}"
            }
            _state.value = _state.value.copy(syncing = false, message = message)
            // The refresh picks up pulled notes and a cleared pairing.
            refresh()
        }
    }

    /** A sync round that only reports a lost pairing. */
    fun syncQuietly() {
        // The `syncing` flag is the only guard against overlapping rounds, and sync() checks it
        // too. Without a stored pairing nothing runs, so a lost pairing also stops the automatic
        // loop.
        if (_state.value.syncing || _state.value.paired == null) return
        _state.value = _state.value.copy(syncing = true)
        viewModelScope.launch {
            val message = try {
                container.syncRound.run()
                checkUpdateQuietly()
                null
            } catch (unpaired: SyncUnauthorizedException) {
                container.syncStateStore.update { it.copy(mac = null) }
                "Der Mac hat dieses Gerät entkoppelt — Kopplung entfernt."
            } catch (e: Exception) {
                // The automatic sync stays silent on failure; the manual sync reports errors.
                null
            }
            // A null message keeps whatever message is already shown, so a quiet round never wipes
            // an earlier report. Only a lost pairing replaces it.
            _state.value = _state.value.copy(syncing = false, message = message ?: _state.value.message)
            refresh()
        }
    }

    /** Applies a conflict resolution, then syncs. */
    fun resolve(noteId: String, resolution: Resolution) {
        // Unlike the automatic rounds, the manual sync reports the outcome of the resolution.
        container.conflictResolver.resolve(noteId, resolution)
        refresh()
        sync()
    }

    private var discoveryJob: Job? = null

    /**
     * Collects the Macs found on the network into the state until stopped.
     */
    fun startDiscovery() {
        // A restart drops the previous job and its results.
        discoveryJob?.cancel()
        _state.value = _state.value.copy(discovered = emptyList())
        discoveryJob = viewModelScope.launch {
            container.discovery.discover().collect { peer ->
                val known = _state.value.discovered
                // Repeated announcements for the same host and port are ignored.
                if (known.any { it.host == peer.host && it.port == peer.port }) return@collect
                _state.value = _state.value.copy(
                    discovered = known + peer,
                )
            }
        }
    }

    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
    }

    fun pair(host: String, port: Int, code: String) {
        if (_state.value.pairing) return
        _state.value = _state.value.copy(pairing = true, message = null)
        viewModelScope.launch {
            val message = try {
                val me = container.syncStateStore.load()
                val result = container.syncClient.pair(
                    host = host,
                    port = port,
                    code = code.trim(),
                    deviceId = me.deviceId,
                    deviceName = me.deviceName,
                )
                container.syncStateStore.update {
                    it.copy(
                        mac = de.aldevo.duckdo.mobile.data.MacPeer(
                            deviceId = result.deviceId,
                            deviceName = result.deviceName,
                            host = host,
                            port = port,
                            token = result.token,
                            vaultId = result.vaultId,
                        ),
                    )
                }
                "Mit ${result.deviceName} gekoppelt."
            } catch (failed: SyncException) {
                failed.message
            } catch (other: Exception) {
                "Kopplung fehlgeschlagen: ${other.message ?: other.javaClass.simpleName}"
            }
            _state.value = _state.value.copy(pairing = false, message = message)
            refresh()
            // Sync right after pairing.
            if (_state.value.paired != null) sync()
        }
    }

    /**
     * Pairing from a scanned code: tries the offered addresses one by one
     * until one is reachable; on an emulator 10.0.2.2 is tried last.
     */
    fun pairQr(scanned: String) {
        val qr = PairQr.parse(scanned)
        // An unreadable code is reported even while another pairing is running.
        if (qr == null) {
            _state.value = _state.value.copy(
                message = "Kein DuckDo-Kopplungscode — am Mac auf der Sync-Seite „Code erzeugen“.",
            )
            return
        }
        if (_state.value.pairing) return
        _state.value = _state.value.copy(pairing = true, message = null)
        viewModelScope.launch {
            val hosts = buildList {
                addAll(qr.hosts)
                // The emulator host goes last, after every address from the code.
                if (isEmulator()) add("10.0.2.2") // the host machine behind the emulator
            }
            val me = container.syncStateStore.load()
            // This message stays when the host list is empty or every host is unreachable.
            var message = "Mac nicht erreichbar — gleiches WLAN? Sonst Adresse manuell eintragen."
            try {
                for (host in hosts) {
                    try {
                        val result = container.syncClient.pair(
                            host = host,
                            port = qr.port,
                            code = qr.code,
                            deviceId = me.deviceId,
                            deviceName = me.deviceName,
                        )
                        container.syncStateStore.update {
                            it.copy(
                                mac = de.aldevo.duckdo.mobile.data.MacPeer(
                                    deviceId = result.deviceId,
                                    deviceName = result.deviceName,
                                    host = host,
                                    port = qr.port,
                                    token = result.token,
                                    vaultId = result.vaultId,
                                ),
                            )
                        }
                        message = "Mit ${result.deviceName} gekoppelt."
                        break
                    } catch (unreachable: SyncUnreachableException) {
                        // Only an unreachable host moves on to the next one. Any other
                        // SyncException leaves the loop through the outer catch.
                        continue
                    }
                }
            } catch (failed: SyncException) {
                // A rejection ends the search.
                message = failed.message ?: "Kopplung abgelehnt."
            } catch (other: Exception) {
                message = "Kopplung fehlgeschlagen: ${other.message ?: other.javaClass.simpleName}"
            }
            _state.value = _state.value.copy(pairing = false, message = message)
            refresh()
            if (_state.value.paired != null) sync()
        }
    }

    private fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("sdk_gphone") ||
        Build.PRODUCT.contains("sdk")

    fun unpair() {
        // The peer is taken from the state before the store is cleared. The refresh below sets
        // `paired` to null.
        val wasPaired = _state.value.paired
        container.syncStateStore.update { it.copy(mac = null) }
        _state.value = _state.value.copy(message = "Gerät entkoppelt.")
        refresh()
        // Tell the Mac as well; a failure there is ignored.
        if (wasPaired != null) viewModelScope.launch {
            // The pairing is removed locally before the Mac is told.
            runCatching { container.syncClient.unpair(wasPaired) }
        }
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    /** Asks the paired Mac for a newer app version; errors are ignored. */
    private suspend fun checkUpdateQuietly() {
        val peer = container.syncStateStore.load().mac ?: return
        // On failure the previously offered update is kept.
        runCatching { container.appUpdater.check(peer) }
            .onSuccess { update -> _state.value = _state.value.copy(update = update) }
    }

    /** Explicit version check behind the button. */
    fun checkUpdate() {
        // Without a pairing the button does nothing and no message is shown.
        val peer = _state.value.paired ?: return
        if (_state.value.checkingUpdate) return
        _state.value = _state.value.copy(checkingUpdate = true, message = null)
        viewModelScope.launch {
            val message = try {
                val update = container.appUpdater.check(peer)
                _state.value = _state.value.copy(update = update)
                if (update == null) {
                    "Kein Update — Version ${container.appUpdater.installedVersionName} ist aktuell " +
                        "(oder am Mac ist keine APK hinterlegt)."
                } else {
                    "Update auf ${update.versionName} verfügbar."
                }
            } catch (failed: SyncException) {
                failed.message
            } catch (other: Exception) {
                "Update-Prüfung fehlgeschlagen: ${other.message ?: other.javaClass.simpleName}"
            }
            _state.value = _state.value.copy(checkingUpdate = false, message = message)
        }
    }

    /** Downloads the offered APK and opens the installer. */
    fun installUpdate() {
        val update = _state.value.update ?: return
        val peer = _state.value.paired ?: return
        // A non-null progress means a download is running.
        if (_state.value.updateProgress != null) return
        viewModelScope.launch {
            val message = try {
                // A download kept from an earlier attempt is reused.
                val apk = container.appUpdater.downloaded(update)
                    ?: run {
                        _state.value = _state.value.copy(updateProgress = 0f, message = null)
                        container.appUpdater.download(peer, update) { progress ->
                            _state.value = _state.value.copy(updateProgress = progress)
                        }
                    }
                if (container.appUpdater.install(apk)) {
                    null
                } else {
                    // The install permission is still missing.
                    "Einmal „Aus dieser Quelle installieren“ erlauben, dann zurück und noch einmal „Installieren“ tippen."
                }
            } catch (failed: SyncException) {
                failed.message
            } catch (other: Exception) {
                "Update fehlgeschlagen: ${other.message ?: other.javaClass.simpleName}"
            }
            // Progress is reset whatever the outcome.
            _state.value = _state.value.copy(updateProgress = null, message = message)
        }
    }

    private companion object {
        /** Quiet time after the last edit before a sync. */
        const val EDIT_QUIET_MS = 2_500L

        /** Automatic sync rhythm. */
        const val AUTO_SYNC_MS = 20_000L
    }

    /** Design settings from the container. */
    val designSettings get() = container.designSettings

    val toolStore get() = container.toolStore

    /** Syncs now, then every AUTO_SYNC_MS unless a note was edited just before. */
    suspend fun autoSyncLoop() {
        syncQuietly()
        while (true) {
            // The delay comes first because the round just before the loop already synced. The
            // loop only ends when the calling coroutine is cancelled.
            delay(AUTO_SYNC_MS)
            // never compete with the user's own edit: the quiet sync follows later
            if (System.currentTimeMillis() - lastEditAt >= EDIT_QUIET_MS) syncQuietly()
        }
    }

}
