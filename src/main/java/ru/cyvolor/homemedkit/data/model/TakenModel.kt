/*
 * Carries one intake as IntakeModel display data with the same fields as ScheduleModel, but every
 * caller must pass taken explicitly.
 */
package ru.cyvolor.homemedkit.data.model

import ru.cyvolor.homemedkit.utils.ResourceText

data class TakenModel(
    override val id: Long,
    override val alarmId: Long,
    override val title: String,
    override val doseAmount: ResourceText,
    override val image: String,
    override val time: String,
    override val taken: Boolean,
) : IntakeModel
