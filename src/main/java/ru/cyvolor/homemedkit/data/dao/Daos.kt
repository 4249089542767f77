/*
 * Room queries for the medicines list and card and for kits. The list reads medicine rows live as
 * a Flow, and a correlated subquery picks each row's first image; the card reads one medicine at a
 * time. Images and kit links live in their own tables keyed by medicineId. The two transactional
 * helpers replace them wholesale: they delete the rows of the first element's medicine, then
 * insert the list.
 */
package ru.cyvolor.homemedkit.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import ru.cyvolor.homemedkit.data.dto.Image
import ru.cyvolor.homemedkit.data.dto.Kit
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.data.dto.MedicineKit
import ru.cyvolor.homemedkit.utils.enums.DoseType

/**
 * Projection for list rows; image is the lowest-order image uri, or null when the medicine has
 * none.
 */
data class MedicineMain(val id: Long, val productName: String, val prodFormNormName: String, val prodAmount: Double, val doseType: DoseType, val image: String?)

@Dao
abstract class MedicineDAO {
    /**
     * The term is wrapped in % wildcards, so an empty search matches every row, and a % or _ in
     * the term also acts as a wildcard.
     */
    @Query("SELECT id, productName, prodFormNormName, prodAmount, doseType, (SELECT uri FROM images WHERE medicineId = medicines.id ORDER BY `order` LIMIT 1) AS image FROM medicines WHERE productName LIKE '%' || :search || '%' ORDER BY productName")
    abstract fun getFlow(search: String): Flow<List<MedicineMain>>

    @Query("SELECT * FROM medicines")
    abstract suspend fun getAll(): List<Medicine>

    @Query("SELECT * FROM medicines WHERE id = :id")
    abstract suspend fun getById(id: Long): Medicine?

    @Query("SELECT uri FROM images WHERE medicineId = :id ORDER BY `order`")
    abstract suspend fun getImages(id: Long): List<String>

    /**
     * REPLACE on an existing id deletes the old row and inserts the new one; the returned row id
     * means that an id of 0 comes back as a freshly generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(medicine: Medicine): Long

    @Query("DELETE FROM medicines WHERE id = :id")
    abstract suspend fun delete(id: Long)

    @Query("DELETE FROM images WHERE medicineId = :id")
    abstract suspend fun deleteImages(id: Long)

    @Insert
    abstract suspend fun insertImages(images: List<Image>)

    /**
     * Counts image rows across all medicines that still refer to this uri.
     */
    @Query("SELECT COUNT(*) FROM images WHERE uri = :uri")
    abstract suspend fun getImageCount(uri: String): Int

    /** Replaces the images of the medicine that the list belongs to. */
    @Transaction
    open suspend fun updateImages(images: List<Image>) {
        // Only the first image's medicineId is cleared, so every image in the list must belong to
        // one medicine; an empty list deletes nothing and leaves the old rows in place.
        images.firstOrNull()?.let { deleteImages(it.medicineId) }
        insertImages(images)
    }
}

@Dao
abstract class KitDAO {
    @Query("SELECT * FROM kits ORDER BY title")
    abstract fun getFlow(): Flow<List<Kit>>

    /**
     * Kits linked to the medicine through medicine_kit.
     */
    @Query("SELECT kits.* FROM kits JOIN medicine_kit ON kits.kitId = medicine_kit.kitId WHERE medicineId = :id")
    abstract suspend fun getMedicineKits(id: Long): List<Kit>

    @Insert
    abstract suspend fun insert(kit: Kit): Long

    @Query("DELETE FROM medicine_kit WHERE medicineId = :id")
    abstract suspend fun deleteMedicineKits(id: Long)

    /**
     * IGNORE skips a pair that already exists on the (medicineId, kitId) key instead of failing
     * the whole insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertMedicineKits(kits: List<MedicineKit>)

    /** Replaces the kit links of the medicine that the list belongs to. */
    @Transaction
    open suspend fun pinKit(kits: List<MedicineKit>) {
        // As in updateImages, only the first link's medicine is cleared, and an empty list leaves
        // the old links untouched.
        kits.firstOrNull()?.let { deleteMedicineKits(it.medicineId) }
        insertMedicineKits(kits)
    }
}
