package ru.cyvolor.homemedkit.utils.di

import android.content.Context
import ru.cyvolor.homemedkit.data.MedicineDatabase
import ru.cyvolor.homemedkit.utils.Preferences

/** App-wide singletons, set anew by [init] when the application starts. */
lateinit var preferences: Preferences
lateinit var database: MedicineDatabase
lateinit var appContext: Context

fun init(context: Context) {
    appContext = context
    preferences = Preferences(context)
    database = MedicineDatabase.create(context)
}
