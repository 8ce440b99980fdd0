/*
 * Stores the whole AppConfig as one Gson JSON string under a single key in private
 * SharedPreferences, and reads it back.
 */
package com.lorroto.entadescan.config

import android.content.Context
import com.google.gson.Gson
import com.lorroto.entadescan.models.AppConfig

/**
 * Keeps the app settings in the app's SharedPreferences
 */
class ConfigManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "app_config"
        private const val KEY_CONFIG = "config"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun loadConfig(): AppConfig {
        // When nothing has been saved yet, AppConfig's defaults are returned.
        val json = prefs.getString(KEY_CONFIG, null) ?: return AppConfig()
        return gson.fromJson(json, AppConfig::class.java)
    }

    fun saveConfig(config: AppConfig) {
        // apply() makes the change visible to later loadConfig calls at once and writes it to disk
        // in the background.
        prefs.edit().putString(KEY_CONFIG, gson.toJson(config)).apply()
    }
}
