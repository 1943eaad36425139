package com.talrenor.app

import android.app.Application
import com.talrenor.app.data.local.AppDatabase
import com.talrenor.app.data.repository.ChannelRepository
import com.talrenor.app.data.settings.SettingsDataStore

/** Holds the app-wide repository and settings that every screen reaches through the application. */
class IPTVApplication : Application() {
    val channelRepository by lazy { ChannelRepository(AppDatabase.get(this).channelDao()) }
    val settingsDataStore by lazy { SettingsDataStore(this) }
}
