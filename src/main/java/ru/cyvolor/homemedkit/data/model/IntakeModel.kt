package ru.cyvolor.homemedkit.data.model

import ru.cyvolor.homemedkit.utils.ResourceText

/** A row of the intakes list: a scheduled alarm or a taken record. */
interface IntakeModel {
    val id: Long
    val alarmId: Long
    val title: String
    val doseAmount: ResourceText
    val image: String
    val time: String
    val taken: Boolean
}
