/*
 * Registers two composable destinations on the builder it is invoked with: one shows
 * StartScanning, the other shows nothing and only launches the document scan activity.
 */
package app.scan.observers

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/** Routes of the start screen: the instruction screen, or scanning straight away. */
class NavGraphSetup(val navController: NavController) : (NavGraphBuilder) -> Unit {
    override fun invoke(builder: NavGraphBuilder) {
        builder.composable("instruction_screen") { StartScanning(navController) }
        builder.composable("document_scanning") {
            val context = LocalContext.current
            // LaunchedEffect keyed on Unit runs once per entry into the composition, so
            // recomposing this destination does not start the scan activity again.
            LaunchedEffect(Unit) { startDocumentScan(context) }
        }
    }
}
