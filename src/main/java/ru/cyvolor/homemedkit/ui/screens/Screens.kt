package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import ru.cyvolor.homemedkit.models.viewModels.IntakeViewModel

@Composable fun IntakesScreen(onClick: (Long) -> Unit) { Text("Intakes") }
@Composable fun IntakeScreen(model: IntakeViewModel, onBack: () -> Unit) { Text("Intake") }
