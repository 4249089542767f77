/*
 * Declares the Room database holding medicines, their images, kits, medicine–kit links, intakes,
 * their alarms and taken records, and exposes one DAO for each of the three areas.
 */
package ru.cyvolor.homemedkit.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.cyvolor.homemedkit.data.dao.IntakeDAO
import ru.cyvolor.homemedkit.data.dao.KitDAO
import ru.cyvolor.homemedkit.data.dto.Alarm
import ru.cyvolor.homemedkit.data.dto.Intake
import ru.cyvolor.homemedkit.data.dto.Taken
import ru.cyvolor.homemedkit.data.dao.MedicineDAO
import ru.cyvolor.homemedkit.data.dto.Image
import ru.cyvolor.homemedkit.data.dto.Kit
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.data.dto.MedicineKit

/**
 * At version 1 with no exported schema, any change to these entities needs a version bump and a
 * migration, or Room refuses to open the existing medicines.db.
 */
@Database(entities = [Medicine::class, Image::class, Kit::class, MedicineKit::class, Intake::class, Alarm::class, Taken::class], version = 1, exportSchema = false)
abstract class MedicineDatabase : RoomDatabase() {
    abstract fun medicineDAO(): MedicineDAO
    abstract fun kitDAO(): KitDAO
    abstract fun intakeDAO(): IntakeDAO

    companion object {
        const val NAME = "medicines.db"
        /**
         * Each call builds a new instance over the same file NAME.
         */
        fun create(context: Context) = Room.databaseBuilder(context, MedicineDatabase::class.java, NAME).build()
    }
}
