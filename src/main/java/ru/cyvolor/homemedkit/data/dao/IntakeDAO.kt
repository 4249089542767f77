/*
 * Room access to intakes, their generated alarms and the taken records. One shared SELECT joins
 * each alarm to its intake and medicine and feeds three readers: a single alarm by id, the live
 * list of future alarms that have no taken record, and the live history of alarms that have one.
 * setTaken runs in one transaction. It keeps the medicine's stock in step with the taken flag by
 * applying only the difference between the old state and the new one.
 */
package ru.cyvolor.homemedkit.data.dao

import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import ru.cyvolor.homemedkit.data.dto.Alarm
import ru.cyvolor.homemedkit.data.dto.Intake
import ru.cyvolor.homemedkit.data.dto.Taken
import ru.cyvolor.homemedkit.data.model.Schedule

/**
 * The columns match Schedule's fields; COALESCE turns a medicine with no image into an empty
 * string, so image is never null in these rows.
 */
private const val SCHEDULE = "SELECT a.intakeId, a.alarmId, m.productName, m.prodAmount, m.nameAlias, m.prodFormNormName, m.doseType, i.amount, " +
    "COALESCE((SELECT uri FROM images WHERE medicineId = m.id ORDER BY `order` LIMIT 1), '') AS image, a.`trigger` " +
    "FROM alarms a JOIN intakes i ON i.intakeId = a.intakeId JOIN medicines m ON m.id = i.medicineId"

/**
 * A schedule row plus the taken column of its taken record.
 */
data class TakenSchedule(@Embedded val schedule: Schedule, val taken: Boolean)

@Dao
abstract class IntakeDAO {
    @Query("SELECT * FROM intakes WHERE intakeId = :id")
    abstract suspend fun get(id: Long): Intake?

    @Query("SELECT * FROM intakes")
    abstract suspend fun getAll(): List<Intake>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(intake: Intake): Long

    @Query("DELETE FROM intakes WHERE intakeId = :id")
    abstract suspend fun delete(id: Long)

    /**
     * Removes only alarms later than after, so alarms already past stay; after = 0 removes every
     * alarm of the intake that has a positive trigger.
     */
    @Query("DELETE FROM alarms WHERE intakeId = :id AND `trigger` > :after")
    abstract suspend fun deleteAlarms(id: Long, after: Long)

    @Insert
    abstract suspend fun insertAlarms(alarms: List<Alarm>)

    /**
     * The earliest alarm strictly after the given value, or null when there is none.
     */
    @Query("SELECT * FROM alarms WHERE `trigger` > :after ORDER BY `trigger` LIMIT 1")
    abstract suspend fun nextAlarm(after: Long): Alarm?

    @Query("SELECT alarmId FROM alarms WHERE `trigger` = (SELECT `trigger` FROM alarms WHERE alarmId = :alarmId)")
    abstract suspend fun alarmsAtTheSameTime(alarmId: Long): List<Long>

    /**
     * Null when no alarm has this id.
     */
    @Query("$SCHEDULE WHERE a.alarmId = :alarmId")
    abstract suspend fun getSchedule(alarmId: Long): Schedule?

    @Query("$SCHEDULE WHERE a.`trigger` > :after AND a.alarmId NOT IN (SELECT alarmId FROM taken) ORDER BY a.`trigger`")
    abstract fun getSchedules(after: Long): Flow<List<Schedule>>

    /**
     * The inner join keeps only alarms that have a taken row, newest trigger first.
     */
    @Query("SELECT s.*, t.taken FROM ($SCHEDULE) s JOIN taken t ON t.alarmId = s.alarmId ORDER BY s.`trigger` DESC")
    abstract fun getTaken(): Flow<List<TakenSchedule>>

    /**
     * Null when no row exists for the alarm.
     */
    @Query("SELECT taken FROM taken WHERE alarmId = :alarmId")
    abstract suspend fun isTaken(alarmId: Long): Boolean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTaken(taken: Taken)

    @Query("DELETE FROM taken WHERE alarmId = :alarmId")
    abstract suspend fun deleteTaken(alarmId: Long)

    /**
     * sign +1 subtracts one dose and -1 adds it back; both subqueries resolve the alarm's intake,
     * one for its amount and one for its medicine.
     */
    @Query("UPDATE medicines SET prodAmount = prodAmount - :sign * (SELECT amount FROM intakes i JOIN alarms a ON a.intakeId = i.intakeId WHERE alarmId = :alarmId) " +
        "WHERE id = (SELECT medicineId FROM intakes i JOIN alarms a ON a.intakeId = i.intakeId WHERE alarmId = :alarmId)")
    abstract suspend fun changeStock(alarmId: Long, sign: Int)

    /** Records the alarm as taken, not taken or (null) unrecorded; only a taken dose counts against the stock. */
    @Transaction
    open suspend fun setTaken(alarmId: Long, taken: Boolean?) {
        // Example: an alarm recorded as taken (1) and now set to not taken (0) gives sign = 0 - 1
        // = -1, so the dose goes back into stock; setting taken again on an alarm already taken
        // gives 0 and the stock is left alone.
        val sign = (if (taken == true) 1 else 0) - (if (isTaken(alarmId) == true) 1 else 0)
        if (sign != 0) changeStock(alarmId, sign)
        // Null removes the record, so the alarm shows as pending again in getSchedules if its
        // trigger is still ahead.
        if (taken == null) deleteTaken(alarmId) else insertTaken(Taken(alarmId, taken))
    }
}
