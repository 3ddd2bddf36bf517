/*
 * Declares the Preferences DataStore named "settings" that Prefs reads and writes.
 */
@file:JvmName("PrefsKt")

package kr.torrenix.chatwidget.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.store by preferencesDataStore(name = "settings")
