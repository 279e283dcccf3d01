/*
 * Builds the Compose screen shown before a document scan. It stacks a header with a back button, a
 * looping Lottie animation and a description, then a full-width button that calls
 * startDocumentScan with the current context. The animation and the description both depend on
 * SdkConfig.documentType. StartScanning is the entry point and makes the back button finish the
 * hosting Activity. The other composables are stateless building blocks, except for the remembered
 * animation composition.
 */
package app.scan.observers

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import app.passport.SdkConfig
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdkNew.R

@Composable

fun ScanningPreview(
    onBackClick: () -> Unit
) {
    // The context is read here during composition because CompositionLocals cannot be read inside
    // the click lambda that passes it to startDocumentScan.
    val context = LocalContext.current
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxSize()) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 5.dp, end = 25.dp, top = 10.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(modifier = Modifier, onClick = onBackClick) {
                    Icon(
                        painter = painterResource(R.drawable.ic_back_button_new),
                        contentDescription = "back",
                        modifier = Modifier.size(25.dp), tint = Color.Black
                    )
                }
                // The title is the only weighted child in the row, so it takes all the width left
                // after the back button and is centred within that space.
                Text(
                    stringResource(R.string.header_doc_scan),
                    modifier = Modifier.weight(4f),
                    color = colorResource(R.color.header_color), fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.pingmedium)), textAlign = TextAlign.Center
                )
            }

            // With weight(1f), the animation takes whatever height the header, description and
            // button leave, so those keep their natural size.
            Box(modifier = Modifier.weight(1f).padding(20.dp)) {
                // Animation and description follow the selected document type
                LottieAnimationScreen(rawRes = when (SdkConfig.documentType) {
                    // Only OMAN_ID and PASSPORT have scan animations, and every other DocumentType
                    // shows the failure animation.
                    DocumentType.OMAN_ID -> R.raw.idscan
                    DocumentType.PASSPORT -> R.raw.passportscan
                    else -> R.raw.failure
                })
            }
            // This uses the same mapping as the animation, so an unsupported type pairs the
            // failure animation with the unknown-error text.
            ScanDescription(description = stringResource(when (SdkConfig.documentType) {
                DocumentType.OMAN_ID -> R.string.doc_scan_desc
                DocumentType.PASSPORT -> R.string.pass_scan_desc
                else -> R.string.error_unknown
            }))
            StartVerification(startVerificationClick = {
                startDocumentScan(context)
            })


        }

    }
}

@Composable
fun ScanDescription(description: String) {
    Text(
        description,
        modifier = Modifier.padding(10.dp),
        color = colorResource(R.color.header_color), fontSize = 18.sp,
        fontFamily = FontFamily(Font(R.font.regular)), textAlign = TextAlign.Center
    )
}

@Composable
fun StartVerification(
    startVerificationClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    val padding = 16.dp
    // The whole Card handles the click, so a tap anywhere on the button runs
    // startVerificationClick, not only a tap on the label.
    Card(
        onClick = startVerificationClick,
        modifier = Modifier.fillMaxWidth().padding(padding),
        colors = CardDefaults.cardColors(
            containerColor = colorResource(R.color.button_color),
        ),
        shape = shape
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth().padding(12.dp)
        ) {
            // The spacer and label are centred together, so the label sits about 4dp right of true
            // centre.
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.text_button_start_scan),
                style = TextStyle.Default.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = colorResource(R.color.white),
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

@Composable
fun LottieAnimationScreen(rawRes: Int) {
    // The composition loads asynchronously and is kept across recompositions. It stays null until
    // loaded, so nothing is drawn at first.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(rawRes))
    Box(
        modifier = Modifier.fillMaxSize()

    ) {
        LottieAnimation(
            composition = composition,
            modifier = Modifier.fillMaxSize(),
            iterations = LottieConstants.IterateForever
        )
    }
}

@Composable
fun StartScanning(navController: NavController){
    val context = LocalContext.current
    // Back closes the hosting Activity, and the as? cast makes the tap do nothing when the context
    // is not itself an Activity.
    ScanningPreview(onBackClick = {
        (context as? Activity)?.finish()
    })
}
