/*
 * Room entities for the database tables. Medicines own images and intakes through medicineId, kits
 * link to medicines through the medicine_kit pair table, each alarm belongs to an intake through
 * intakeId, and a taken row keyed by alarmId records the answer for one alarm. No foreign keys are
 * declared, so deleting a parent leaves its child rows unless code deletes them explicitly.
 */
package ru.cyvolor.homemedkit.data.dto

import androidx.room.Entity
import androidx.room.PrimaryKey
import ru.cyvolor.homemedkit.utils.enums.DoseType

/**
 * expDate is epoch milliseconds at UTC midnight, or -1 when unknown; an id of 0 lets Room generate
 * one on insert.
 */
@Entity(tableName = "medicines")
data class Medicine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val cis: String = "",
    val productName: String = "",
    val nameAlias: String = "",
    val prodFormNormName: String = "",
    val prodAmount: Double = 0.0,
    val doseType: DoseType = DoseType.UNKNOWN,
    val expDate: Long = -1L,
    val structure: String = "",
)

/** [uri] is a file name in the app's image folder or a [ru.cyvolor.homemedkit.utils.enums.DrugType] name. */
@Entity(tableName = "images")
data class Image(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val medicineId: Long,
    val order: Int = 0,
    val uri: String,
)

/**
 * titles are not unique, so two kits may share one.
 */
@Entity(tableName = "kits")
data class Kit(@PrimaryKey(autoGenerate = true) val kitId: Long = 0L, val title: String)

/**
 * The composite key makes each medicine–kit pair unique.
 */
@Entity(tableName = "medicine_kit", primaryKeys = ["medicineId", "kitId"])
data class MedicineKit(val medicineId: Long, val kitId: Long)

/** Doses of [amount] at [times] ("HH:mm,HH:mm") on [days] days from the epoch day [start]. */
@Entity(tableName = "intakes")
data class Intake(
    @PrimaryKey(autoGenerate = true) val intakeId: Long = 0L,
    val medicineId: Long,
    val amount: Double,
    val times: String,
    val days: Int,
    val start: Long,
)

/**
 * One generated alarm of an intake; trigger orders and filters the alarms in the DAO queries.
 */
@Entity(tableName = "alarms")
data class Alarm(@PrimaryKey(autoGenerate = true) val alarmId: Long = 0L, val intakeId: Long, val trigger: Long)

/**
 * A row exists only once the alarm is answered; taken = false records a skipped dose.
 */
@Entity(tableName = "taken")
data class Taken(@PrimaryKey val alarmId: Long, val taken: Boolean)
