/*
 * Carries one scheduled intake as IntakeModel display data: a text title, a ResourceText dose
 * amount and a time string.
 */
package ru.cyvolor.homemedkit.data.model

import ru.cyvolor.homemedkit.utils.ResourceText

/**
 * When the caller omits taken, it defaults to true.
 */
data class ScheduleModel(
    override val id: Long,
    override val alarmId: Long,
    override val title: String,
    override val doseAmount: ResourceText,
    override val image: String,
    override val time: String,
    override val taken: Boolean = true,
) : IntakeModel
