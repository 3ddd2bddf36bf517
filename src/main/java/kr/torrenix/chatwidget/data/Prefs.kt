/*
 * Holds typed keys and the allowed string values for the widget's settings, and reads or writes
 * them in the shared "settings" DataStore while blocking the calling thread until each operation
 * finishes. get takes the first emitted snapshot and falls back to the caller's default when the
 * key is absent. set runs one edit transaction. Both go through the application context, so any
 * Context reaches the same store.
 */
package kr.torrenix.chatwidget.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** 간단 설정 저장소(DataStore Preferences). 코루틴 없이 쓰도록 동기 헬퍼 제공. */
object Prefs {
    val OPACITY: Preferences.Key<Int> = intPreferencesKey("opacity")
    val THEME: Preferences.Key<String> = stringPreferencesKey("theme") // "system"|"dark"|"light"
    val SIDE: Preferences.Key<String> = stringPreferencesKey("side") // "left"|"right"
    val Y_RATIO: Preferences.Key<Float> = floatPreferencesKey("yRatio") // 0..1
    val TAB: Preferences.Key<String> = stringPreferencesKey("tab")
    val ONBOARDED: Preferences.Key<Boolean> = booleanPreferencesKey("onboarded")

    const val THEME_SYSTEM = "system"

    const val THEME_DARK = "dark"

    const val THEME_LIGHT = "light"

    const val LEFT = "left"

    const val RIGHT = "right"

    val THEMES = setOf(THEME_SYSTEM, THEME_DARK, THEME_LIGHT)

    /**
     * Blocks on the first snapshot of the data flow; a missing key yields default, so each caller
     * picks its own fallback.
     */
    fun <T> get(ctx: Context, key: Preferences.Key<T>, default: T): T = runBlocking {
        ctx.applicationContext.store.data.first()[key] ?: default
    }

    /**
     * Returns only after the edit is committed, so a following get sees the new value.
     */
    fun <T> set(ctx: Context, key: Preferences.Key<T>, value: T) {
        runBlocking {
            ctx.applicationContext.store.edit { it[key] = value }
        }
    }
}
