package ru.cyvolor.homemedkit.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import ru.cyvolor.homemedkit.data.MedicineDatabase
import ru.cyvolor.homemedkit.utils.di.database

/** A copy of all data: the database file. */
object Backup {
    fun export(context: Context, output: OutputStream) {
        val copy = File(context.cacheDir, "export.db").apply { delete() }
        database.openHelper.writableDatabase.execSQL("VACUUM INTO ?", arrayOf(copy.path))
        copy.inputStream().use { it.copyTo(output) }
        copy.delete()
    }

    /** Replaces all data with a copy; returns false, leaving the data as it was, when [input] holds no such copy. */
    fun import(context: Context, input: InputStream): Boolean {
        val copy = File(context.cacheDir, "import.db")
        copy.outputStream().use { input.copyTo(it) }
        val valid = runCatching {
            SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use {
                it.rawQuery("SELECT COUNT(*) FROM medicines", null).close()
            }
        }.isSuccess
        if (valid) {
            database.close()
            val path = context.getDatabasePath(MedicineDatabase.NAME)
            copy.copyTo(path, overwrite = true)
            File("$path-wal").delete()
            File("$path-shm").delete()
            database = MedicineDatabase.create(context)
        }
        copy.delete()
        return valid
    }
}
