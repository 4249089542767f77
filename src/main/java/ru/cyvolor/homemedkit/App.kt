package ru.cyvolor.homemedkit

import android.app.Application
import androidx.work.Configuration
import ru.cyvolor.homemedkit.utils.di.init

open class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, worker or receiver of the process starts,
        // so what init sets up is ready for them.
        init(this)
    }

    // Library manifests are not merged, so WorkManager is initialized on demand from here.
    override val workManagerConfiguration get() = Configuration.Builder().build()
}
