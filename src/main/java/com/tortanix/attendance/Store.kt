/*
 * Keeps events, uid-to-student bindings, counters, logs, config, the login session and a voice
 * flag in one private SharedPreferences file, with each value stored as a JSON string under its
 * own key. The four collections are parsed lazily into in-memory caches on first read. Every write
 * updates the cache before calling apply(), so later reads see the new value without parsing
 * again. The collection, config and session methods are @Synchronized on the single instance from
 * get(), so read-modify-write helpers such as addEvent, updateWhere, bind and incCounter cannot
 * interleave within the process. Config and session are not cached and are parsed on every call.
 */
package com.tortanix.attendance

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Persistent local store backed by SharedPreferences (JSON blobs). */
class Store private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tongan_store_v1", Context.MODE_PRIVATE)

    /**
     * Null means not yet loaded. Once set, a cache mirrors the last value read or written, and
     * that key's JSON is never parsed again.
     */
    private var eventsCache: MutableList<Event>? = null
    private var bindingsCache: MutableMap<String, String>? = null
    private var countersCache: MutableMap<String, Int>? = null
    private var logsCache: MutableList<String>? = null

    // ---- events ----
    @Synchronized
    fun getEvents(): List<Event> {
        // Returns a copy, so callers can never change the cache.
        eventsCache?.let { return it.toList() }
        val out = mutableListOf<Event>()
        // A missing or blank key gives an empty list. If parsing fails partway, the events already
        // added stay in out, and that partial list is cached and written back by the next save.
        prefs.getString("events", null)?.takeIf { it.isNotBlank() }?.let { s ->
            try {
                val a = JSONArray(s)
                for (i in 0 until a.length()) out.add(Event.fromJson(a.getJSONObject(i)))
            } catch (_: Exception) {}
        }
        eventsCache = out
        return out.toList()
    }

    @Synchronized
    fun saveEvents(list: List<Event>) {
        // Keeps the newest 500 by list position. For example, a 501-item list drops its first
        // element.
        val trimmed = if (list.size > EVENT_CAP) list.takeLast(EVENT_CAP) else list
        eventsCache = trimmed.toMutableList()
        val a = JSONArray()
        trimmed.forEach { a.put(it.toJson()) }
        // apply() writes asynchronously, but the cache is already updated, so reads in this
        // process are consistent at once.
        prefs.edit().putString("events", a.toString()).apply()
    }

    @Synchronized
    fun addEvent(ev: Event) {
        // @Synchronized is reentrant, so calling getEvents and saveEvents while holding the lock
        // is fine. Once the list holds 500 events, each addition evicts the oldest.
        val cur = getEvents().toMutableList()
        cur.add(ev)
        saveEvents(cur)
    }

    /** Update multiple events in one read/write. */
    @Synchronized
    fun updateWhere(ids: Set<String>, patch: (Event) -> Event) {
        if (ids.isEmpty()) return
        val cur = getEvents().toMutableList()
        var changed = false
        // Every event whose id is in ids is patched, including repeated ids. patch runs under the
        // lock, and nothing is written if no event matched.
        for (i in cur.indices) {
            if (cur[i].eventId in ids) {
                cur[i] = patch(cur[i])
                changed = true
            }
        }
        if (changed) saveEvents(cur)
    }

    @Synchronized
    fun updateEvent(id: String, patch: (Event) -> Event) = updateWhere(setOf(id), patch)

    // ---- bindings: uid -> studentId ----
    @Synchronized
    fun getBindings(): Map<String, String> {
        bindingsCache?.let { return it.toMap() }
        val out = mutableMapOf<String, String>()
        prefs.getString("bindings", null)?.takeIf { it.isNotBlank() }?.let { s ->
            try {
                val o = JSONObject(s)
                val keys = o.keys()
                // Each value is read with optString, so the map always holds strings.
                while (keys.hasNext()) { val k = keys.next(); out[k] = o.optString(k) }
            } catch (_: Exception) {}
        }
        bindingsCache = out
        return out.toMap()
    }

    @Synchronized
    fun bind(uidHex: String, studentId: String) {
        val m = getBindings().toMutableMap()
        // Binding a uid that is already present replaces its earlier student.
        m[uidHex] = studentId
        bindingsCache = m
        prefs.edit().putString("bindings", m.jsonOf()).apply()
    }

    @Synchronized
    fun seedDemoBindings() {
        val m = getBindings().toMutableMap()
        var added = false
        for (c in Roster.children) {
            // Existing bindings for a demo uid are kept. The store is written and logged only when
            // at least one binding was added.
            if (!m.containsKey(c.demoUidHex)) { m[c.demoUidHex] = c.id; added = true }
        }
        if (added) {
            bindingsCache = m
            prefs.edit().putString("bindings", m.jsonOf()).apply()
            log("seeded demo bindings")
        }
    }

    // ---- config ----
    @Synchronized
    fun getConfig(): Config {
        val s = prefs.getString("config", null)
        if (!s.isNullOrBlank()) {
            try {
                val o = JSONObject(s)
                // Absent fields fall back to the defaults given here. A blank or unparseable
                // string falls back to Config().
                return Config(
                    uploadUrl = o.optString("uploadUrl"),
                    schoolId = o.optString("schoolId", "poc-school"),
                    operator = o.optString("operator", "王老师"),
                )
            } catch (_: Exception) {}
        }
        return Config()
    }

    @Synchronized
    fun saveConfig(config: Config) {
        prefs.edit().putString("config", JSONObject()
            .put("uploadUrl", config.uploadUrl)
            .put("schoolId", config.schoolId)
            .put("operator", config.operator).toString()).apply()
    }

    // ---- session (logged-in user, nullable) ----
    @Synchronized
    fun getSession(): Session? {
        val s = prefs.getString("session", null)
        if (s.isNullOrBlank()) return null
        return try {
            val o = JSONObject(s)
            val name = o.optString("name")
            // A stored session with a blank name counts as logged out.
            if (name.isBlank()) null else Session(
                employeeNo = o.optString("employeeNo"),
                name = name,
                role = o.optString("role"),
                schoolId = o.optString("schoolId"),
                source = o.optString("source"),
                loginAt = o.optLong("loginAt"),
            )
        } catch (_: Exception) { null }
    }

    @Synchronized
    fun saveSession(session: Session) {
        prefs.edit().putString("session", JSONObject()
            .put("employeeNo", session.employeeNo)
            .put("name", session.name)
            .put("role", session.role)
            .put("schoolId", session.schoolId)
            .put("source", session.source)
            .put("loginAt", session.loginAt).toString()).apply()
    }

    @Synchronized
    fun clearSession() { prefs.edit().remove("session").apply() }

    // ---- counters ----
    @Synchronized
    fun getCounters(): Map<String, Int> {
        countersCache?.let { return it.toMap() }
        val out = mutableMapOf<String, Int>()
        prefs.getString("counters", null)?.takeIf { it.isNotBlank() }?.let { s ->
            try {
                val o = JSONObject(s)
                val keys = o.keys()
                // optInt yields 0 for a value that cannot be read as a number.
                while (keys.hasNext()) { val k = keys.next(); out[k] = o.optInt(k) }
            } catch (_: Exception) {}
        }
        countersCache = out
        return out.toMap()
    }

    @Synchronized
    fun incCounter(name: String, n: Int = 1) {
        val m = getCounters().toMutableMap()
        // A missing counter starts at 0. For example, incCounter("x", 3) on {x=2} stores 5.
        m[name] = (m[name] ?: 0) + n
        countersCache = m
        prefs.edit().putString("counters", m.jsonOf()).apply()
    }

    // ---- logs ----
    @Synchronized
    fun getLogs(): List<String> {
        logsCache?.let { return it.toList() }
        val out = mutableListOf<String>()
        prefs.getString("logs", null)?.takeIf { it.isNotBlank() }?.let { s ->
            try {
                val a = JSONArray(s)
                for (i in 0 until a.length()) out.add(a.optString(i))
            } catch (_: Exception) {}
        }
        logsCache = out
        return out.toList()
    }

    @Synchronized
    fun log(msg: String) {
        // Each line is prefixed with the time of the call.
        val line = "${Fmt.time(System.currentTimeMillis())} $msg"
        val cur = getLogs().toMutableList()
        cur.add(line)
        // Only the newest LOG_CAP lines are kept and written.
        val trimmed = if (cur.size > LOG_CAP) cur.takeLast(LOG_CAP) else cur
        logsCache = trimmed.toMutableList()
        prefs.edit().putString("logs", JSONArray(trimmed).toString()).apply()
    }

    // ---- voice on/off ----
    fun getVoiceOn(): Boolean = prefs.getBoolean("voiceOn", true)
    fun setVoiceOn(on: Boolean) = prefs.edit().putBoolean("voiceOn", on).apply()

    private fun <V> Map<String, V>.jsonOf(): String {
        val o = JSONObject()
        // Values are put as they are, so string and Int maps become JSON strings and numbers,
        // matching how getBindings and getCounters read them back.
        forEach { (k, v) -> o.put(k, v) }
        return o.toString()
    }

    companion object {
        private const val EVENT_CAP = 500
        private const val LOG_CAP = 200

        @Volatile private var INSTANCE: Store? = null
        fun get(context: Context): Store = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Store(context.applicationContext).also { INSTANCE = it }
        }
    }
}

// Property forms of the Store accessors, as AppController reads them.
val Store.events get() = getEvents()
val Store.bindings get() = getBindings()
val Store.counters get() = getCounters()
val Store.logs get() = getLogs()
val Store.session get() = getSession()
val Store.config get() = getConfig()
/**
 * The setter writes straight to preferences through setVoiceOn.
 */
var Store.voiceOn get() = getVoiceOn(); set(on) = setVoiceOn(on)
