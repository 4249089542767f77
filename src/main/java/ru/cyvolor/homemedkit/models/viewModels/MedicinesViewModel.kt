package ru.cyvolor.homemedkit.models.viewModels

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import ru.cyvolor.homemedkit.utils.di.database

@OptIn(ExperimentalCoroutinesApi::class)
class MedicinesViewModel : ViewModel() {
    val search = MutableStateFlow("")
    val medicines = search.flatMapLatest { database.medicineDAO().getFlow(it) }
}
