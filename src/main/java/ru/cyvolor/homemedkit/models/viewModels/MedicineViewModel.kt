package ru.cyvolor.homemedkit.models.viewModels

import androidx.lifecycle.ViewModel
import ru.cyvolor.homemedkit.models.states.MedicineState
import ru.cyvolor.homemedkit.utils.di.database

class MedicineViewModel(val id: Long, val cis: String, val duplicate: Boolean) : ViewModel() {
    val dao = database.medicineDAO()
    val daoK = database.kitDAO()
    var currentState: Any = MedicineState()
}
