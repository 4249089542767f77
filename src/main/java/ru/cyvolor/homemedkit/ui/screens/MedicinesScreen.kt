package ru.cyvolor.homemedkit.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.models.viewModels.MedicineViewModel
import ru.cyvolor.homemedkit.models.viewModels.MedicinesViewModel
import ru.cyvolor.homemedkit.models.viewModels.ScannerViewModel
import ru.cyvolor.homemedkit.ui.elements.CustomSnackbar
import ru.cyvolor.homemedkit.ui.elements.IconButton
import ru.cyvolor.homemedkit.ui.elements.MedicineImage
import ru.cyvolor.homemedkit.ui.elements.ScaffoldSearchBar
import ru.cyvolor.homemedkit.ui.elements.TopBarActions
import ru.cyvolor.homemedkit.ui.elements.VectorIcon
import ru.cyvolor.homemedkit.ui.navigation.Screen
import ru.cyvolor.homemedkit.ui.screens.ComposableSingletonsMedicineScreen as Singletons
import ru.cyvolor.homemedkit.ui.screens.ComposableSingletonsScannerScreen as ScannerSingletons
import ru.cyvolor.homemedkit.utils.DecimalAmountInputTransformation
import ru.cyvolor.homemedkit.utils.DecimalAmountOutputTransformation
import ru.cyvolor.homemedkit.utils.enums.DoseType
import ru.cyvolor.homemedkit.utils.extensions.imagesDir

@Composable
fun MedicinesScreen(onNavigate: (NavKey) -> Unit) {
    // The initializer runs only when the owning store has no instance yet.
    val model = viewModel { MedicinesViewModel() }
    val search by model.search.collectAsStateWithLifecycle()
    // Starts empty until the first emission arrives.
    val medicines by model.medicines.collectAsStateWithLifecycle(emptyList())
    ScaffoldSearchBar(
        search = search,
        onSearch = { model.search.value = it },
        actions = {
            IconButton({ onNavigate(Screen.Scanner) }) { VectorIcon(R.drawable.vector_scan) }
            IconButton({ onNavigate(Screen.Medicine()) }) { VectorIcon(R.drawable.vector_add) }
        },
    ) {
        LazyColumn {
            // Rows are keyed by id so they keep their state across reordering. Ids must be unique
            // or LazyColumn throws.
            items(medicines, key = { it.id }) { medicine ->
                ListItem(
                    headlineContent = { Text(medicine.productName) },
                    supportingContent = {
                        Text("${medicine.prodFormNormName} ${medicine.prodAmount} ${stringResource(medicine.doseType.title)}")
                    },
                    leadingContent = { MedicineImage(medicine.image) },
                    modifier = Modifier.clickable { onNavigate(Screen.Medicine(medicine.id)) },
                )
            }
        }
    }
}

@Composable
fun MedicineScreen(model: MedicineViewModel, onBack: () -> Unit, onNavigate: (Long) -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val allKits by model.kits.collectAsStateWithLifecycle(emptyList())
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val snackbarHostState = remember { SnackbarHostState() }
    var showDelete by remember { mutableStateOf(false) }
    var showExit by remember { mutableStateOf(false) }
    // GetMultipleContents delivers an empty list on cancel, and it is passed on as is.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        model.addImages(context, it, context.imagesDir)
    }
    val kitTitle = rememberTextFieldState()
    // Default entries stay read-only until setModifiable. Every edit path below checks this flag.
    val editable = !state.default

    // Each event is a string resource id, always shown in the error colours.
    LaunchedEffect(model) {
        model.events.collect {
            snackbarHostState.showSnackbar(CustomSnackbar(context.getString(it), colors.errorContainer, colors.onErrorContainer))
        }
    }
    // Leaving an editable screen asks for confirmation, while a read-only one closes at once.
    // System back goes through the same path.
    val back = { if (editable) showExit = true else onBack() }
    BackHandler(onBack = back)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.cis) },
                navigationIcon = { IconButton(back) { VectorIcon(R.drawable.vector_arrow_back) } },
                actions = {
                    TopBarActions(
                        isDefault = state.default,
                        setModifiable = model::setModifiable,
                        onSave = model::save,
                        onShowDialog = { showDelete = true },
                        onReloadImages = { model.reloadImages(context.imagesDir) },
                        onDuplicate = model::duplicate,
                        onNavigate = { onNavigate(model.id) },
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = Singletons.customSnackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Offered only when there is a code but no structure loaded yet.
            if (state.cis.isNotEmpty() && state.structure.isEmpty()) Button({ model.fetch() }) {
                Singletons.refreshIcon()
                Singletons.updateText()
            }
            OutlinedTextField(model.productName, label = Singletons.productNameLabel, readOnly = !editable)
            OutlinedTextField(model.nameAlias, label = { Text(stringResource(R.string.text_name_alias)) }, readOnly = !editable)
            OutlinedTextField(model.prodFormNormName, label = { Text(stringResource(R.string.text_form)) }, readOnly = !editable)
            // Input is filtered and output formatted by the decimal transformations, so the stored
            // text and the shown text can differ.
            OutlinedTextField(
                model.prodAmount, label = { Text(stringResource(R.string.text_amount)) }, readOnly = !editable,
                inputTransformation = DecimalAmountInputTransformation, outputTransformation = DecimalAmountOutputTransformation,
            )
            FlowRow {
                DoseType.entries.forEach { type ->
                    FilterChip(state.doseType == type, { if (editable) model.update { copy(doseType = type) } }, { Text(stringResource(type.title)) })
                }
            }
            OutlinedTextField(model.expDate, label = { Text(stringResource(R.string.text_exp_date)) }, readOnly = !editable)
            Text(state.structure)
            Singletons.imagesText()
            FlowRow {
                state.images.forEach { image ->
                    MedicineImage(image)
                    if (editable) IconButton({ model.update { copy(images = images - image) } }, Singletons.deleteIcon)
                }
            }
            if (editable) TextButton({ picker.launch("image/*") }, content = { Singletons.setImageText() })
            Singletons.menuIcon()
            FlowRow {
                allKits.forEach { kit ->
                    val pinned = state.kits.any { it.kitId == kit.kitId }
                    FilterChip(pinned, {
                        // Unpinning removes every entry with that kitId.
                        if (editable) model.update { copy(kits = if (pinned) kits.filter { it.kitId != kit.kitId } else kits + kit) }
                    }, { Text(kit.title) })
                }
            }
            if (editable) Row {
                OutlinedTextField(kitTitle, Modifier.weight(1f), label = { Text(stringResource(R.string.text_kit)) })
                TextButton({ model.addKit(kitTitle.text.toString()) }) { Text(stringResource(R.string.text_add)) }
            }
            if (editable) Button(model::save, content = Singletons.saveText)
        }
    }

    if (showDelete) AlertDialog(
        onDismissRequest = { showDelete = false },
        confirmButton = { TextButton({ model.delete(context.imagesDir).invokeOnCompletion { onBack() } }) { Text(stringResource(R.string.text_delete)) } },
        dismissButton = { TextButton({ showDelete = false }) { Text(stringResource(R.string.text_cancel)) } },
        text = { Text(stringResource(R.string.text_confirm_deletion_med)) },
    )
    if (showExit) AlertDialog(
        onDismissRequest = { showExit = false },
        confirmButton = { TextButton(onBack, content = Singletons.exitText) },
        dismissButton = { TextButton({ showExit = false }, content = Singletons.stayText) },
        text = Singletons.notSavedText,
    )
}

@Composable
fun ScannerScreen(onBack: () -> Unit, onNavigate: (NavKey) -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // getSystemService returns null when the service is absent, which makes the `!!` throw. The
    // context is captured only when the model is first created.
    val model = viewModel {
        ScannerViewModel(context.imagesDir, context.applicationContext.getSystemService(Vibrator::class.java)!!)
    }
    val connectionError by model.connectionError.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val permission = Manifest.permission.CAMERA
    // Initial check only; the permission launcher's result updates it afterwards.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    var refused by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        // A denial raises the refusal dialog below.
        refused = !it
    }
    var torch by remember { mutableStateOf(false) }

    // Runs once, on first composition.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(permission) }
    LaunchedEffect(model) {
        model.results.collect { id ->
            if (id != 0L) onNavigate(Screen.Medicine(id)) else {
                snackbarHostState.showSnackbar(context.getString(R.string.text_not_found))
                model.resume()
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        if (granted) {
            // Opened once while permission is granted, and released in onDispose.
            val camera = remember { Camera.open() }
            DisposableEffect(camera) {
                // Preview dimensions are read from the parameters for every frame.
                camera.setPreviewCallback { data, _ -> camera.parameters.previewSize.let { model.onFrame(data, it.width, it.height) } }
                camera.startPreview()
                // The callback is cleared before stop and release, so no frame reaches the model
                // after the camera is released.
                onDispose {
                    camera.setPreviewCallback(null)
                    camera.stopPreview()
                    camera.release()
                }
            }
            LaunchedEffect(torch) {
                // getParameters returns a copy, so the flash mode takes effect only when the copy
                // is assigned back.
                camera.parameters = camera.parameters.apply {
                    flashMode = if (torch) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                }
            }
            AndroidView({
                SurfaceView(it).apply {
                    tag = camera
                    holder.addCallback(object : SurfaceHolder.Callback {
                        // setPreviewDisplay needs a created surface, so it is called from the
                        // callback rather than when the view is built.
                        override fun surfaceCreated(holder: SurfaceHolder) = camera.setPreviewDisplay(holder)
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                        override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
                    })
                }
            }, Modifier.fillMaxSize())
        }
        Row {
            IconButton(onBack, Singletons.backIcon)
            IconButton({ torch = !torch }, ScannerSingletons.flashIcon)
        }
        TextButton({ onNavigate(Screen.Medicine()) }, Modifier.align(Alignment.BottomCenter)) {
            ScannerSingletons.manualAddText()
        }
        // Every message in this host is shown in the error colours.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter), ScannerSingletons.errorSnackbar)
    }

    if (refused) AlertDialog(
        onDismissRequest = onBack,
        text = { Text(stringResource(R.string.text_permission_camera)) },
        dismissButton = { TextButton(onBack, content = ScannerSingletons.exitText) },
        confirmButton = {
            if (activity?.shouldShowRequestPermissionRationale(permission) == true) {
                TextButton({ refused = false; launcher.launch(permission) }, content = ScannerSingletons.grantText)
            } else TextButton({
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
            }, content = ScannerSingletons.grantFullText)
        },
    )
    // The error carries the scanned code. Dismiss, Yes and No all resume scanning, and Yes also
    // opens manual entry with that code.
    connectionError?.let { code ->
        AlertDialog(
            onDismissRequest = model::resume,
            icon = ScannerSingletons.infoIcon,
            title = ScannerSingletons.connectionErrorTitle,
            confirmButton = { TextButton({ model.resume(); onNavigate(Screen.Medicine(cis = code)) }, content = ScannerSingletons.yesText) },
            dismissButton = { TextButton(model::resume, content = ScannerSingletons.noText) },
        )
    }
}
