/*
 * Runs the attendance kiosk's drop-off and pick-up flow. It turns NFC card reads, manual entries
 * and operator confirmations into events kept in Store, and exposes Compose state for the UI to
 * read. A card read goes handleRead → recordEvent → showBig (a timed card overlay) → openVerify
 * sheet → confirmCurrent or markException, and each of these ends in refresh and tryUpload.
 * Uploads run on the IO dispatcher behind the uploading flag. They are triggered by user actions,
 * by the network callback and by the 10-second tick that startClock begins. The IO coroutines work
 * on the store and files and switch back to Main before writing Compose state; close unregisters
 * the callback and cancels every coroutine.
 */
package com.tortanix.attendance

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(private val app: Application) {
    /**
     * The single store that every event, binding, counter and log in this controller goes through;
     * the uploader also works on it directly.
     */
    val store = Store.get(app)
    private val speaker = Speaker(app)
    /**
     * Main dispatcher, so Compose state written in launched blocks stays on the UI thread.
     * SupervisorJob keeps one failed child (an upload, a countdown) from cancelling the clock loop
     * or the other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Session, config and voice flag start from the store's saved values, and each setter below
     * writes the store first so the two stay in step.
     */
    var session by mutableStateOf<Session?>(store.session); private set
    var config by mutableStateOf(store.config); private set
    var voiceOn by mutableStateOf(store.voiceOn); private set

    /**
     * Public setter: the UI navigates by assigning this string directly, and logout resets it to
     * "home".
     */
    var screen by mutableStateOf("home")
    var direction by mutableStateOf("in"); private set
    /**
     * True while direction follows the time of day; tick only changes direction while this is
     * true.
     */
    var directionAuto by mutableStateOf(true); private set
    var clockText by mutableStateOf(Fmt.shortTime(System.currentTimeMillis())); private set

    var nfcState by mutableStateOf("idle"); private set
    var nfcError by mutableStateOf("");  private set
    var online by mutableStateOf(true); private set      // device connectivity (network callback)
    var syncText by mutableStateOf("数据已同步"); private set
    var lastUploadText by mutableStateOf("暂无"); internal set
    var uploading by mutableStateOf(false); internal set
    /**
     * Recomputed only by refreshQueue, from events whose uploaded flag is false.
     */
    var queueCount by mutableStateOf(0); private set         // events not yet uploaded
    /**
     * Counts uploaded events with a final confirm status (not blank, not "pending") whose
     * confirmSynced flag is still false.
     */
    var pendingConfirmSync by mutableStateOf(0); private set // confirmations not yet synced

    var recentItems by mutableStateOf<List<RecentItem>>(emptyList()); private set
    var recentCountText by mutableStateOf("暂无"); private set
    var recentPendingText by mutableStateOf(""); private set
    var todayItems by mutableStateOf<List<RecentItem>>(emptyList()); private set
    var counters by mutableStateOf<Map<String, Int>>(emptyMap()); private set
    var logs by mutableStateOf<List<String>>(emptyList()); private set

    /**
     * The last card read, real or simulated. bindLastCard binds its uidHex, and submitManual
     * clears it.
     */
    var lastRead by mutableStateOf<ReadInfo?>(null); private set
    var isUnknown by mutableStateOf(false); private set
    var bindingIndex by mutableStateOf(0); private set
    var selectedChildIndex by mutableStateOf(0); private set

    /**
     * Non-null while the large card overlay is shown; the countdown coroutine in bigJob lowers its
     * countdown and clears it.
     */
    var big by mutableStateOf<BigState?>(null); private set
    var verify by mutableStateOf<VerifyState?>(null); private set
    var manual by mutableStateOf<ManualState?>(null); internal set
    var photoViewer by mutableStateOf<PhotoTarget?>(null); private set

    /**
     * Memory for the 3-second duplicate-tap filter in handleRead.
     */
    private var lastUid = ""; private var lastUidAt = 0L
    private var bigJob: Job? = null

    /**
     * Empty when selectedChildIndex falls outside the roster.
     */
    val selectedChildName get() = Roster.children.getOrNull(selectedChildIndex)?.name ?: ""
    val directionLabel get() = Fmt.dirLabel(direction)
    /**
     * A logged-in session's name wins over the operator name held in config.
     */
    val operatorName get() = session?.name ?: config.operator

    init {
        // Demo bindings are seeded first; the direction clock is then forced to the
        // automatic morning/evening mode, and the first state is rendered.
        store.seedDemoBindings()
        // Passing true marks the direction as automatic, so the first tick keeps following the
        // clock.
        applyDirection(autoDir(), true)
        // lastUploadText is reset after refresh, whatever refresh produced.
        refresh(); lastUploadText = "暂无"
    }

    fun startClock() {
        // Initialise connectivity synchronously (before the callback fires) and start
        // the system network callback.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        try {
            val active = cm.activeNetwork
            val caps = if (active != null) cm.getNetworkCapabilities(active) else null
            // Online only if the active network reports the internet capability; a failed lookup
            // leaves the default true.
            online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {}
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each network is tracked in liveNetworks so that a single onLost does not mark
                // the device offline while another network is still up. For networks already
                // available at registration, Android also sends onAvailable.
                scope.launch { liveNetworks.add(network); updateOnline(true); tryUpload() }
            }
            override fun onLost(network: Network) {
                // Offline only once no network with internet is left, e.g. mobile data stays when Wi-Fi drops.
                scope.launch { liveNetworks.remove(network); updateOnline(liveNetworks.isNotEmpty()) }
            }
        }
        // Kept so close can unregister the same callback object.
        networkCb = cb
        try {
            // Any failure to register is swallowed; connectivity then rests on the synchronous
            // check above and the tick.
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
        } catch (_: Exception) {}
        // One lightweight coroutine: clock refresh every 10 s + backlog poke.
        scope.launch {
            // isActive ends the loop once close cancels the scope.
            while (isActive) {
                tick()
                delay(10_000)
            }
        }
    }

    fun close() {
        // Set before the scope is cancelled so updateOnline ignores any callback delivered late.
        closed = true
        networkCb?.let { try { app.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } catch (_: Exception) {} }
        // Cancelling the scope also stops the tick loop, any countdown and any in-flight upload
        // coroutine.
        scope.cancel()
        speaker.shutdown()
    }

    fun setNfcState(state: String, error: String = "") { nfcState = state; nfcError = error }

    /**
     * Called every 10 s from startClock's loop.
     */
    private fun tick() {
        clockText = Fmt.shortTime(System.currentTimeMillis())
        if (directionAuto) {
            val auto = autoDir()
            // In auto mode the direction flips within about 10 s of noon, e.g. a tick at 12:00:05
            // turns "in" into "out".
            if (auto != direction) applyDirection(auto, true)
        }
        // Reconnect is detected by the network callback; the periodic poke is only a
        // safety net for work the callback might have missed, so it stays cheap:
        if (online && !uploading) {
            // The same two predicates as refreshQueue, but any() stops at the first hit, which
            // keeps the periodic check cheap on a long event list.
            val evs = store.events
            val pendingUpload = evs.any { !it.uploaded }
            val pendingConfirm = evs.any { it.uploaded && it.confirmStatus.isNotBlank() && it.confirmStatus != "pending" && !it.confirmSynced }
            // tryUpload itself ends in refreshQueue on its early returns, so the queue text is
            // refreshed on both branches.
            if (pendingUpload || pendingConfirm) tryUpload() else refreshQueue()
        } else {
            refreshQueue()
        }
    }

    private var networkCb: ConnectivityManager.NetworkCallback? = null
    // Networks with internet reported by the callback; touched only on the main scope.
    private val liveNetworks = mutableSetOf<Network>()
    // Apply a network state change posted by the callback (runs on the main scope).
    internal fun updateOnline(value: Boolean) {
        // Guard for work already posted by the callback before close ran.
        if (closed) return
        // A repeated report of the same state does nothing, so duplicate callbacks do not cause
        // extra refreshes or uploads.
        if (online == value) return
        online = value
        refreshQueue()
        // Going back online retries the backlog at once instead of waiting for the next tick.
        if (value) tryUpload()
    }
    private var closed = false

    /**
     * Hour 0–11 gives "in", hour 12–23 gives "out": 11:59 is "in", 12:00 is "out".
     */
    private fun autoDir(): String = if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12) "out" else "in"

    /**
     * The clock text is refreshed here as well, so a direction change redraws with the current
     * time.
     */
    private fun applyDirection(dir: String, auto: Boolean) { direction = dir; directionAuto = auto; clockText = Fmt.shortTime(System.currentTimeMillis()) }

    /** Tapping the direction picker switches to manual; tapping the direction chosen by time restores auto. */
    fun onDirectionTap(dir: String) {
        // Tapping the direction already in force does nothing, even while in manual mode.
        if (dir == direction) return
        // Example: at 09:00 auto gives "in"; tapping "out" sets manual mode, and tapping "in"
        // afterwards matches autoDir, so auto mode comes back.
        val restoreAuto = dir == autoDir()
        applyDirection(dir, restoreAuto)
        toast(if (restoreAuto) "已恢复按时间自动判断" else "已切换为手动${Fmt.dirLabel(dir)}")
    }

    // ===== auth / settings =====
    fun login(account: DemoAccount) {
        // The new session takes its school from the current config and is time-stamped now.
        val s = Session(account.employeeNo, account.name, account.role, config.schoolId, "iam-oidc", System.currentTimeMillis())
        store.saveSession(s); session = s
        store.log("login ${s.name} via IAM")
        // The background sync service runs only while someone is logged in; logout stops it.
        SyncService.start(app)
        refresh()
    }

    fun logout() {
        val name = session?.name ?: ""
        store.log("logout $name")
        store.clearSession()
        session = null
        SyncService.stop(app)
        speaker.stop()
        // Cancelling bigJob first stops the countdown coroutine from writing big again after it is
        // cleared. Every overlay is dropped so nothing from the previous operator stays on screen.
        bigJob?.cancel(); big = null; verify = null; manual = null; photoViewer = null
        screen = "home"
    }

    /**
     * Turning voice off also cuts off any announcement already in progress.
     */
    fun setVoice(on: Boolean) { voiceOn = on; store.voiceOn = on; if (!on) speaker.stop() }

    fun saveConfig(uploadUrl: String, schoolId: String) {
        // A blank school id falls back to "poc-school"; the operator name is carried over
        // unchanged.
        val url = uploadUrl.trim(); val sch = schoolId.trim().ifBlank { "poc-school" }
        store.saveConfig(Config(url, sch, config.operator))
        // Config is read back from the store, so the UI shows what was persisted.
        config = store.config; toast("配置已保存"); refreshQueue()
        if (config.uploadUrl.isNotBlank()) tryUpload()
    }

    // ===== NFC read → event =====
    fun handleRead(bytes: ByteArray, techs: String, simulated: Boolean) {
        // An empty UID cannot identify a card, so the read is dropped with no event.
        if (bytes.isEmpty()) return
        val now = System.currentTimeMillis()
        // Each byte becomes two upper-case hex digits; masking with 0xFF turns a negative byte
        // like -95 into "A1" rather than a sign-extended value. Bytes 04,A1 give "04A1".
        val uid = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
        // Anti-duplicate scan: the same card read twice less than 3 s apart must not
        // create two events. Applies to real taps only; simulated reads are exempt.
        if (!simulated && uid == lastUid && now - lastUidAt < 3000) return
        // Updated for simulated reads too, so a real tap of the same card within 3 s of a
        // simulated one is dropped. Example: real taps at t=0 and t=2500 ms give one event; a tap
        // at t=3000 ms records a second.
        lastUid = uid; lastUidAt = now
        // An unbound UID gives a null child, and the event is still recorded as unknown.
        val childId = store.bindings[uid]
        val child = childId?.let { Roster.byId(it) }
        // The event is stored before any feedback, so a failure in speech, overlay or vibration
        // cannot lose it.
        val ev = recordEvent(uid, child, techs, simulated, now)
        lastRead = ReadInfo(uid, techs, Fmt.time(now), simulated)
        isUnknown = child == null
        if (child != null) {
            if (voiceOn) speaker.speak("${child.name}，${Fmt.dirLabel(direction)}")
            showBig(ev, child)
            // Short buzz for a match, long buzz (220 ms) for an unbound card.
            vibrate(60)
        } else {
            vibrate(220); toast("未绑定卡，请先绑定幼儿")
        }
        // Every read, matched or not, is queued for upload right away.
        refresh(); tryUpload()
    }

    private fun recordEvent(uid: String, child: Child?, techs: String, simulated: Boolean, now: Long): Event {
        val g = child?.guardian
        // Ids are the timestamp plus a random 4-digit suffix; "an-" marks card events and "anm-"
        // marks manual ones. Direction is the one in force at the time of the scan.
        val ev = Event(
            eventId = "an-$now-${(1000..9999).random()}", scannedAt = now, direction = direction,
            uidHex = uid, techs = techs, simulated = simulated,
            studentId = child?.id ?: "", studentName = child?.name ?: "", className = child?.className ?: "",
            guardianRelation = g?.relation ?: "", guardianName = g?.name ?: "", guardianPhone = g?.phone ?: "",
            unknown = child == null, manual = false,
            operator = operatorName, operatorEmpNo = session?.employeeNo ?: "",
            schoolId = config.schoolId, confirmStatus = "pending")
        store.addEvent(ev)
        // Each scan bumps "scans" plus exactly one of "matched" or "unknown".
        store.incCounter("scans"); store.incCounter(if (child != null) "matched" else "unknown")
        store.log("scan $uid ${child?.name ?: "未绑定"}")
        return ev
    }

    /** Earlier events for this child with the same direction on the same day, not counting ev itself. */
    private fun countPrior(ev: Event): Int {
        // Unknown-card events have no student and never count as repeats.
        if (ev.studentId.isBlank()) return 0
        val dayKey = Fmt.dayKey(ev.scannedAt)
        // Counts only same-day, same-direction events for this child scanned strictly earlier.
        // Example: "in" at 08:00 and 08:05 gives 1 for the 08:05 event, shown as the second scan
        // of the day.
        return store.events.count { it.eventId != ev.eventId && it.studentId == ev.studentId && it.direction == ev.direction && it.scannedAt < ev.scannedAt && Fmt.dayKey(it.scannedAt) == dayKey }
    }

    private fun showBig(ev: Event, child: Child?) {
        // Stops the previous overlay's timer so it cannot clear or count down this new card.
        bigJob?.cancel()
        val g = child?.guardian
        val prior = countPrior(ev)
        // The label needs both relation and name, while hasGuardian below needs only one, so a
        // half-filled guardian still allows the phone toggle.
        val guardianLabel = if (ev.guardianRelation.isNotBlank() && ev.guardianName.isNotBlank()) "${ev.guardianRelation} · ${ev.guardianName}" else "未登记接送人"
        big = BigState(
            eventId = ev.eventId,
            name = ev.studentName.ifBlank { child?.name ?: "未命名" },
            avatarRes = Avatars.child(ev.studentId), initial = Fmt.initial(ev.studentName.ifBlank { child?.name ?: "?" }),
            className = ev.className.ifBlank { child?.className ?: "" },
            time = Fmt.shortTime(ev.scannedAt), dateText = Fmt.date(ev.scannedAt),
            directionText = Fmt.dirLabel(ev.direction), guardianText = guardianLabel,
            guardianAvatarRes = g?.let { Avatars.guardian(it.avatarId) }, guardianInitial = (g?.relation ?: ev.guardianRelation).take(1).ifBlank { "家" },
            hasGuardian = ev.guardianRelation.isNotBlank() || ev.guardianName.isNotBlank(),
            phoneMasked = g?.phone ?: ev.guardianPhone, phoneFull = Fmt.phone(g?.phoneFull ?: "").ifBlank { g?.phone ?: ev.guardianPhone },
            showPhone = false, manual = ev.manual,
            repeatText = if (prior > 0) "今日第 ${prior + 1} 次${Fmt.dirLabel(ev.direction)} · 请注意核对" else "",
            countdown = 5,
        )
        // Trace: countdown starts at 5; after 1 s it shows 4, then 3, 2, 1. When c reaches 0 the
        // loop ends, and one more second later the overlay closes, about 5 s in all.
        bigJob = scope.launch {
            var c = 4
            while (true) {
                delay(1000)
                val cur = big ?: return@launch
                // Stops if the overlay was closed or replaced by another event's card.
                if (cur.eventId != ev.eventId) return@launch
                big = cur.copy(countdown = c)
                c--
                if (c <= 0) break
            }
            delay(1000)
            // The close is skipped if another card has taken the overlay during the last second.
            if (big?.eventId == ev.eventId) big = null
        }
    }

    /**
     * Only cards with some guardian data can reveal the phone.
     */
    fun toggleBigPhone() { val b = big ?: return; if (!b.hasGuardian) return; big = b.copy(showPhone = !b.showPhone) }
    fun closeBig() { bigJob?.cancel(); big = null }
    fun bigAction() {
        val b = big ?: return
        bigJob?.cancel(); big = null
        // Manual events are already confirmed, so only card events open the verify sheet.
        if (!b.manual) openVerify(b.eventId)
    }

    // ===== verify sheet =====
    private fun isPendingEvent(ev: Event): Boolean =
        ev.studentId.isNotBlank() && !ev.manual && (ev.confirmStatus.isBlank() || ev.confirmStatus == "pending")

    fun openVerify(eventId: String) {
        // Unknown ids and events already checked are ignored, so an old overlay or list row cannot
        // reopen a finished check.
        val ev = store.events.firstOrNull { it.eventId == eventId } ?: return
        if (!isPendingEvent(ev)) return
        val g = Roster.byId(ev.studentId)?.guardian
        val prior = countPrior(ev)
        val guardianLabel = if (ev.guardianRelation.isNotBlank() && ev.guardianName.isNotBlank()) "${ev.guardianRelation} · ${ev.guardianName}" else "未登记接送人"
        verify = VerifyState(
            eventId = ev.eventId, name = ev.studentName.ifBlank { Roster.byId(ev.studentId)?.name ?: "未命名" },
            avatarRes = Avatars.child(ev.studentId), initial = Fmt.initial(ev.studentName.ifBlank { Roster.byId(ev.studentId)?.name ?: "?" }),
            className = ev.className.ifBlank { Roster.byId(ev.studentId)?.className ?: "" },
            directionText = Fmt.dirLabel(ev.direction), timeText = Fmt.time(ev.scannedAt),
            guardianText = guardianLabel, phone = g?.phone ?: ev.guardianPhone.ifBlank { "未登记电话" },
            uidText = ev.uidHex.ifBlank { "无卡" },
            repeatText = if (prior > 0) "今日第 ${prior + 1} 次${Fmt.dirLabel(ev.direction)}" else "今日首次${Fmt.dirLabel(ev.direction)}")
    }
    fun closeVerify() { verify = null }

    fun confirmCurrent() {
        val v = verify ?: return
        val now = System.currentTimeMillis()
        // confirmSynced is reset so the result counts as pending sync once the event is uploaded.
        store.updateEvent(v.eventId) { e -> e.copy(confirmStatus = "confirmed", confirmReason = "", confirmNote = "", confirmedBy = operatorName, confirmedAt = now, confirmSynced = false) }
        store.incCounter("confirmed"); store.log("confirm ${v.eventId} by $operatorName")
        verify = null; refresh(); toast("已确认接送"); tryUpload()
    }

    /**
     * Same path as confirmCurrent, but stores "exception" with the given reason and bumps the
     * "exceptions" counter.
     */
    fun markException(reason: String) {
        val v = verify ?: return
        val now = System.currentTimeMillis()
        store.updateEvent(v.eventId) { e -> e.copy(confirmStatus = "exception", confirmReason = reason, confirmNote = "", confirmedBy = operatorName, confirmedAt = now, confirmSynced = false) }
        store.incCounter("exceptions"); store.log("exception ${v.eventId} $reason")
        verify = null; refresh(); toast("已登记异常"); tryUpload()
    }

    // ===== recent / photos =====
    fun onRecentTap(item: RecentItem) {
        val ev = store.events.firstOrNull { it.eventId == item.eventId } ?: return
        // Pending rows open verify and unknown rows give a toast; confirmed, exception and manual
        // rows do nothing.
        if (isPendingEvent(ev)) openVerify(ev.eventId)
        else if (ev.unknown) {
            // An unknown row whose card has since been bound is kept as a historical record.
            val bound = ev.uidHex.isNotBlank() && store.bindings.containsKey(ev.uidHex)
            toast(if (bound) "该卡已绑定，本条为历史记录" else "这张卡还未绑定")
        }
    }
    fun openPhoto(eventId: String) {
        val ev = store.events.firstOrNull { it.eventId == eventId } ?: return
        val f = File(ev.photoLocalPath)
        // Only a local file can be previewed; an uploaded URL just gives a toast.
        if (ev.photoLocalPath.isNotBlank() && f.exists()) photoViewer = PhotoTarget(f.absolutePath)
        else if (ev.photoUrl.isNotBlank()) toast("合影已上传，当前仅支持预览本机照片")
        else toast("合影还未上传完成")
    }
    fun closePhoto() { photoViewer = null }

    // ===== manual =====
    fun openManual() {
        // Defaults to the class of the selected child, or to the first roster child's class when
        // the index is out of range.
        val defaultClass = Roster.children.getOrNull(selectedChildIndex)?.className ?: Roster.children.first().className
        manual = ManualState(classes = Roster.classes, activeClass = defaultClass, children = Roster.byClass(defaultClass))
    }
    fun closeManual() { manual = null }
    /**
     * The chosen child is cleared because it may not belong to the new class.
     */
    fun selectManualClass(cls: String) { val m = manual ?: return; manual = m.copy(activeClass = cls, children = Roster.byClass(cls), childId = "") }
    fun selectManualChild(id: String) { val m = manual ?: return; manual = m.copy(childId = id) }
    fun setManualReason(reason: String) { val m = manual ?: return; manual = m.copy(reason = reason) }
    fun setManualNote(note: String) { val m = manual ?: return; manual = m.copy(note = note) }

    /**
     * Creates the photos folder if needed; a timestamped name keeps each capture apart.
     */
    fun newPhotoFile(): File { val d = File(app.filesDir, "photos").apply { mkdirs() }; return File(d, "pickup-${System.currentTimeMillis()}.jpg") }

    /** Camera captured a JPEG into [file]: decode + re-encode compressed on a background thread. */
    fun onPhotoFilePicked(file: File) {
        // Decode + re-encode off the main thread so the UI never stalls on a big photo.
        scope.launch(Dispatchers.IO) {
            // ok is true only when compress throws nothing; a failure never reaches the UI as an
            // exception.
            val ok = runCatching { ImageUtil.compress(file) }.isSuccess
            withContext(Dispatchers.Main) {
                val m = manual
                // If the manual sheet closed while the image was compressing, the photo is not
                // attached.
                if (ok && m != null) { manual = m.copy(photoPath = file.absolutePath); toast("合影已保存到本机") }
                else toast("图片处理失败，请重新拍摄")
            }
        }
    }

    /** A photo was picked from the gallery (Uri): copy it to local storage, compress, attach. */
    fun onGalleryPicked(uri: Uri) {
        scope.launch(Dispatchers.IO) {
            val target = newPhotoFile()
            var ok = false
            try {
                // A null input stream skips the copy, so the target file never exists and ok stays
                // false.
                app.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(target).use { input.copyTo(it) } }
                // An empty copy is treated as a failed read and is not compressed.
                if (target.exists() && target.length() > 0) {
                    ImageUtil.compress(target)
                    ok = true
                }
            } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                val m = manual
                if (ok && m != null) { manual = m.copy(photoPath = target.absolutePath); toast("合影已保存到本机") }
                else toast("未能读取所选图片，请重新选择")
            }
        }
    }

    fun submitManual() {
        val m = manual ?: return
        // Submission needs a chosen child and an attached photo, checked in that order.
        val c = Roster.byId(m.childId); if (c == null) { toast("请选择幼儿"); return }
        if (m.photoPath.isBlank()) { toast("请先拍摄合影"); return }
        val now = System.currentTimeMillis()
        val g = c.guardian
        // Manual events carry no UID, are confirmed by the operator right away and keep the local
        // photo path for upload.
        val ev = Event(
            eventId = "anm-$now-${(1000..9999).random()}", scannedAt = now, direction = direction,
            uidHex = "", techs = "APP-MANUAL", simulated = false,
            studentId = c.id, studentName = c.name, className = c.className,
            guardianRelation = g.relation, guardianName = g.name, guardianPhone = g.phone,
            unknown = false, manual = true, manualReason = m.reason, manualNote = m.note,
            operator = operatorName, operatorEmpNo = session?.employeeNo ?: "",
            schoolId = config.schoolId, confirmStatus = "confirmed", confirmedBy = operatorName, confirmedAt = now,
            photoLocalPath = m.photoPath)
        store.addEvent(ev)
        // One manual entry bumps four counters: scans, matched, manual and confirmed.
        store.incCounter("scans"); store.incCounter("matched"); store.incCounter("manual"); store.incCounter("confirmed")
        store.log("manual ${c.name} ${m.reason}")
        // Clearing lastRead stops a later bind from using a card read made before this manual
        // entry.
        manual = null; isUnknown = false; lastRead = null
        refresh()
        // Shows the same timed card overlay as a card scan; bigAction will not open verify for it.
        showBig(ev, c)
        vibrate(60); tryUpload()
    }

    // ===== binding =====
    fun selectBindingIndex(index: Int) { bindingIndex = index }
    fun bindLastCard(studentId: String) {
        // Binding needs a prior read; without one, the call does nothing.
        val lr = lastRead ?: return
        val c = Roster.byId(studentId) ?: return
        store.bind(lr.uidHex, c.id); store.log("bind ${lr.uidHex} -> ${c.id}")
        // Keeps the old selection if the child is not in the roster list.
        selectedChildIndex = Roster.children.indexOfFirst { it.id == c.id }.let { if (it >= 0) it else selectedChildIndex }
        isUnknown = false
        toast("已绑定 ${c.name}")
        // Replayed as a simulated read, so it skips the 3-second filter and records a fresh event
        // under the newly bound child.
        handleRead(hexToBytes(lr.uidHex), "BIND", true) // immediately show the card panel
    }

    // ===== demo helpers =====
    fun simulateScan(index: Int) {
        val c = Roster.children.getOrNull(index) ?: return
        selectedChildIndex = index
        // Passes the child's demo UID as a simulated read, so the same child can be scanned again
        // and again.
        handleRead(hexToBytes(c.demoUidHex), "DEMO", true)
    }
    fun simulateUnknown() { handleRead(hexToBytes("04DEADBE"), "DEMO", true) }

    // ===== upload =====
    fun tryUpload() {
        // Only one upload pass runs at a time; calls made while it runs return here.
        if (uploading) return
        if (config.uploadUrl.isBlank()) {
            // The message is set only if something is waiting; in every case nothing is sent.
            if (store.events.any { !it.uploaded }) lastUploadText = "未配置上传地址，请在「记录与诊断」设置"
            refreshQueue(); return
        }
        if (!online) { refreshQueue(); return }
        // Set on Main before launching, so a second call on Main sees it at once.
        uploading = true
        scope.launch(Dispatchers.IO) {
            // Pending events are sent first, then confirmation results, in the same pass.
            val r = Uploader.uploadPending(store)
            Uploader.syncConfirmations(store)
            // finishUpload clears the flag and re-reads the store, because the uploader works
            // directly on it.
            withContext(Dispatchers.Main) { finishUpload(r) }
        }
    }
    fun manualUpload() { tryUpload() }

    fun refresh() {
        refreshRecent(); refreshQueue()
        counters = store.counters
        // The newest 20 log lines, newest first.
        logs = store.logs.takeLast(20).reversed()
    }
    private fun refreshRecent() {
        val todayKey = Fmt.dayKey(System.currentTimeMillis())
        // Only events whose day key matches today appear in the lists and counts.
        val all = store.events.filter { Fmt.dayKey(it.scannedAt) == todayKey }
        val pendingCount = all.count { isPendingEvent(it) }
        // The last five today in store order, last one first; todayItems keeps the whole day in
        // the same reversed order.
        recentItems = all.takeLast(5).reversed().map { it.toRecentItem() }
        todayItems = all.asReversed().map { it.toRecentItem() }
        recentCountText = if (all.isEmpty()) "暂无" else "${all.size} 条"
        recentPendingText = if (pendingCount > 0) "待核对 $pendingCount" else ""
    }

    private fun refreshQueue() {
        val pendingUpload = store.events.count { !it.uploaded }
        val pendingConfirm = store.events.count { it.uploaded && it.confirmStatus.isNotBlank() && it.confirmStatus != "pending" && !it.confirmSynced }
        queueCount = pendingUpload; pendingConfirmSync = pendingConfirm
        // First match wins: offline beats a missing URL, which beats pending uploads, which beat
        // pending confirmations.
        syncText = when {
            !online -> "离线 · 已保存在本机"
            config.uploadUrl.isBlank() -> "未配置上传地址"
            pendingUpload > 0 -> "${pendingUpload} 条记录待上传"
            pendingConfirm > 0 -> "${pendingConfirm} 条核对结果待同步"
            else -> "数据已同步"
        }
    }

    private fun Event.toRecentItem(): RecentItem {
        val c = if (studentId.isNotBlank()) Roster.byId(studentId) else null
        // A row is unknown if it was flagged unknown or has no student id.
        val unknownRow = unknown || studentId.isBlank()
        // Marks unknown-card rows whose card has been bound since.
        val bound = unknownRow && uidHex.isNotBlank() && store.bindings.containsKey(uidHex)
        // Order matters: unknown comes before manual, and manual before confirmStatus, so a manual
        // event (stored as confirmed) shows the manual label.
        val status = when {
            unknownRow -> if (bound) "已绑定" to "confirmed" else "待绑定" to "unknown"
            manual -> "人工登记" to "manual"
            confirmStatus == "exception" -> "异常" to "exception"
            confirmStatus == "confirmed" -> "已确认" to "confirmed"
            else -> "待核对" to "pending"
        }
        val name = if (unknownRow) "未绑定卡" else studentName.ifBlank { c?.name ?: "未命名" }
        val meta = if (unknownRow) "未知卡 · ${Fmt.shortTime(scannedAt)} · ${Fmt.dirLabel(direction)}"
        else "${className.ifBlank { c?.className ?: "" }} · ${Fmt.shortTime(scannedAt)} · ${Fmt.dirLabel(direction)}"
        return RecentItem(
            eventId = eventId, name = name, initial = if (unknownRow) "?" else Fmt.initial(name),
            avatarRes = Avatars.child(studentId), meta = meta,
            statusText = status.first, statusClass = status.second,
            manual = manual, photoLocalPath = photoLocalPath, tappable = isPendingEvent(this))
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Separators are dropped, e.g. "04:DE" → "04DE" → bytes 04,DE.
        val clean = hex.filter { it.isLetterOrDigit() }
        // Integer division ignores a trailing unpaired digit.
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) out[i] = ((Character.digit(clean[i * 2], 16) shl 4) + Character.digit(clean[i * 2 + 1], 16)).toByte()
        return out
    }

    private fun vibrate(ms: Long) {
        try {
            // Android 12 (S) and later get the vibrator from VibratorManager; older versions use
            // the deprecated VIBRATOR_SERVICE.
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator else @Suppress("DEPRECATION") (app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    fun toast(msg: String) { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
}
