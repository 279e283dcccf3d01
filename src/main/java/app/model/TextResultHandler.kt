/*
 * Receives each ML Kit text result, passing its blocks to the passport MRZ parser first and then
 * its full text to processRecognizedText.
 */
package app.model

import com.google.mlkit.vision.text.Text

class TextResultHandler(val scanViewModel: ScanViewModel) :
    (Text) -> Unit {

    override fun invoke(textResult: Text) {
        scanViewModel.passportScanner.parseMrzBlocks(textResult.textBlocks)
        ScanViewModel.processRecognizedText(scanViewModel, textResult.text)
    }
}
