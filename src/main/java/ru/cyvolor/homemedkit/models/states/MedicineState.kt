package ru.cyvolor.homemedkit.models.states

import ru.cyvolor.homemedkit.data.dto.Kit

data class MedicineState(
    val images: List<String> = emptyList(),
    val kits: List<Kit> = emptyList(),
)
