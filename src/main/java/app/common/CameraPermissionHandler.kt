package app.common

/** Camera permission result of the scan screen: once granted, the camera is bound when its provider is ready. */
class CameraPermissionHandler(private val controller: ScanCameraController) : ResultCallback {
    override fun onResult(success: Boolean, grantedList: List<*>, deniedList: List<*>) {
        if (!success) return
        // Tied to the activity's lifecycle: each provider value while the screen is started binds
        // the use cases and analysis again.
        controller.viewModel.getCameraProviderLiveData().observe(controller.activity) { provider ->
            controller.cameraProvider = provider
            controller.setupClickListeners()
            controller.bindUseCases()
            controller.bindAnalysis()
        }
    }
}
