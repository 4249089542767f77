package ru.cyvolor.homemedkit.models.states

import ru.cyvolor.homemedkit.data.dto.Kit
import ru.cyvolor.homemedkit.utils.enums.DoseType

/** [default]: the card is in view mode; otherwise it is edited and not saved yet. */
data class MedicineState(
    val cis: String = "",
    val doseType: DoseType = DoseType.UNKNOWN,
    val structure: String = "",
    val images: List<String> = emptyList(),
    val kits: List<Kit> = emptyList(),
    val default: Boolean = false,
)
