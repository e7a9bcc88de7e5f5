package com.ixletix.app

import android.app.Application
import androidx.work.Configuration

/** Provides WorkManager's configuration, so WorkManager initialises on first use. */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
