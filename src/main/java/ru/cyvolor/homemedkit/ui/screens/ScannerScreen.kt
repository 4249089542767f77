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
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.models.viewModels.ScannerViewModel
import ru.cyvolor.homemedkit.ui.elements.IconButton
import ru.cyvolor.homemedkit.ui.navigation.Screen
import ru.cyvolor.homemedkit.utils.extensions.imagesDir
import ru.cyvolor.homemedkit.ui.screens.ComposableSingletons_ScannerScreenKt as Singletons
import ru.cyvolor.homemedkit.ui.screens.`ComposableSingletons$MedicineScreenKt` as MedicineSingletons

@Composable
fun ScannerScreen(onBack: () -> Unit, onNavigate: (NavKey) -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val model = viewModel {
        ScannerViewModel(context.imagesDir, context.applicationContext.getSystemService(Vibrator::class.java)!!)
    }
    val connectionError by model.connectionError.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val permission = Manifest.permission.CAMERA
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    var refused by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        refused = !it
    }
    var torch by remember { mutableStateOf(false) }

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
            val camera = remember { Camera.open() }
            DisposableEffect(camera) {
                camera.setPreviewCallback { data, _ -> camera.parameters.previewSize.let { model.onFrame(data, it.width, it.height) } }
                camera.startPreview()
                onDispose {
                    camera.setPreviewCallback(null)
                    camera.stopPreview()
                    camera.release()
                }
            }
            LaunchedEffect(torch) {
                camera.parameters = camera.parameters.apply {
                    flashMode = if (torch) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                }
            }
            AndroidView({
                SurfaceView(it).apply {
                    tag = camera
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) = camera.setPreviewDisplay(holder)
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                        override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
                    })
                }
            }, Modifier.fillMaxSize())
        }
        Row {
            IconButton(onBack, MedicineSingletons.`lambda$-1886668908`)
            IconButton({ torch = !torch }, Singletons.`lambda$_477760841`)
        }
        TextButton({ onNavigate(Screen.Medicine()) }, Modifier.align(Alignment.BottomCenter)) {
            Singletons.`lambda$1779598992`()
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter), Singletons.`lambda$_1007002958`)
    }

    if (refused) AlertDialog(
        onDismissRequest = onBack,
        text = { Text(stringResource(R.string.text_permission_camera)) },
        dismissButton = { TextButton(onBack, content = Singletons.`lambda$421310368`) },
        confirmButton = {
            if (activity?.shouldShowRequestPermissionRationale(permission) == true) {
                TextButton({ refused = false; launcher.launch(permission) }, content = Singletons.`lambda$2143646867`)
            } else TextButton({
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
            }, content = Singletons.`lambda$_1619792329`)
        },
    )
    connectionError?.let { code ->
        AlertDialog(
            onDismissRequest = model::resume,
            icon = Singletons.`lambda$1416132494`,
            title = Singletons.`lambda$1597865743`,
            confirmButton = { TextButton({ model.resume(); onNavigate(Screen.Medicine(cis = code)) }, content = Singletons.`lambda$266673672`) },
            dismissButton = { TextButton(model::resume, content = Singletons.`lambda$630140170`) },
        )
    }
}
