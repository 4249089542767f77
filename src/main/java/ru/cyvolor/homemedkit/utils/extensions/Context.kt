/*
 * Context helpers: the alarm manager's exact-alarm check, and an images folder under filesDir that
 * is created if missing.
 */
package ru.cyvolor.homemedkit.utils.extensions

import android.app.AlarmManager
import android.content.Context

fun Context.canScheduleExactAlarms() = getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

val Context.imagesDir get() = java.io.File(filesDir, "images").apply { mkdirs() }
