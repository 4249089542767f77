/*
 * Holds one scheduled dose as flat fields: intake and alarm ids, product and dose details, an
 * image and a trigger value.
 */
package ru.cyvolor.homemedkit.data.model

import ru.cyvolor.homemedkit.utils.enums.DoseType

data class Schedule(
    val intakeId: Long,
    val alarmId: Long,
    val productName: String,
    val prodAmount: Double,
    val nameAlias: String,
    val prodFormNormName: String,
    val doseType: DoseType,
    val amount: Double,
    val image: String,
    val trigger: Long,
)
