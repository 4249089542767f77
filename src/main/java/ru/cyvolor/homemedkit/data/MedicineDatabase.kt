package ru.cyvolor.homemedkit.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.cyvolor.homemedkit.data.dao.KitDAO
import ru.cyvolor.homemedkit.data.dao.MedicineDAO
import ru.cyvolor.homemedkit.data.dto.Image
import ru.cyvolor.homemedkit.data.dto.Kit
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.data.dto.MedicineKit

@Database(entities = [Medicine::class, Image::class, Kit::class, MedicineKit::class], version = 1, exportSchema = false)
abstract class MedicineDatabase : RoomDatabase() {
    abstract fun medicineDAO(): MedicineDAO
    abstract fun kitDAO(): KitDAO

    companion object {
        const val NAME = "medicines.db"
        fun create(context: Context) = Room.databaseBuilder(context, MedicineDatabase::class.java, NAME).build()
    }
}
