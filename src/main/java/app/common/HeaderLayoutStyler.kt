/*
 * Sizes, spaces and colours every view of the face-scan screen in code, one call to applyStyles
 * after the binding is inflated. Window flags decide whether the status bar is hidden, and the
 * header's top margin follows the same API split. All pixel values come from the DisplayUtils
 * conversion methods. Text sizes are applied in raw pixels, so each converted value is used
 * exactly once. The stored locale only decides whether the back arrow is mirrored.
 */
package app.common

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.databinding.FaceScanLayoutBinding
import rentabex.verify.sdkNew.R

class HeaderLayoutStyler(private val activity: Activity,
                         private val binding: FaceScanLayoutBinding,
                         private val storage: LocaleStore,val textSizeConverter : DisplayUtils) {

    fun applyStyles() {
        // top screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.setDecorFitsSystemWindows(false)
            val insetsController = activity.window.insetsController
            insetsController?.let {
                it.hide(WindowInsets.Type.statusBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            //for lower api versions.
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }

        //header back button
        val layoutParams = binding.header.backButton.layoutParams
        // Width and height go through different DisplayUtils conversions, and each unit is kept as
        // written for both axes of every sized view below.
        layoutParams.width = textSizeConverter.scaleToPx(24)
        layoutParams.height = textSizeConverter.dpToPixels(24)
        binding.header.backButton.layoutParams = layoutParams
        binding.header.titleText.text = activity.getString(R.string.header_doc_scan)
        // Text sizes use COMPLEX_UNIT_PX because toPixels has already converted the value, and a
        // scaled unit would scale it a second time.
        binding.header.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizeConverter.toPixels(17).toFloat())
        binding.header.backButton.setImageResource(R.drawable.back_white)
        // The comparison ignores case, so both "ar" and "AR" mirror the back arrow for
        // right-to-left reading.
        if(storage.getPreferredLocale().equals("ar",true)){
            binding.header.backButton.rotation = 180f
        }
        // This runs after the title set above, so face_header is the text that ends up shown.
        binding.header.titleText.setText(R.string.face_header)
        binding.header.titleText.setTextColor(Color.WHITE)

        // Inside apply, the calls dimenToPx, dpToPixels, scaleToPx and toPixels resolve on
        // textSizeConverter.
        textSizeConverter.apply{
                    val textLayoutParams = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    // The header top margin is 4 units on API 30 and up and 42 below, using the
                    // same version check as the window setup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        textLayoutParams.setMargins(0, dimenToPx(4), 0, 0)
                    } else {
                        textLayoutParams.setMargins(0, dimenToPx(42), 0, 0)
                    }
                    binding.header.headerLayout.layoutParams = textLayoutParams
                    val stepsLayoutParams = binding.steps.stepsLayout.layoutParams
                    stepsLayoutParams.width =RelativeLayout.LayoutParams.MATCH_PARENT
                    stepsLayoutParams.height =dpToPixels(26)
                    binding.steps.stepsLayout.layoutParams = stepsLayoutParams
                    // The cast requires stepsLayout to sit in a LinearLayout; any other parent
                    // makes it throw ClassCastException. The same holds for hintText,
                    // recordButton, completedText, successText and continueCard below.
                    var params = binding.steps.stepsLayout.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(0,dimenToPx(16),0,0)
                    binding.steps.stepsLayout.layoutParams = params
                    val patrentMarign =dimenToPx( 16)
                    // The same inset pads the top block on its top and sides and the bottom block
                    // on its bottom and sides, so the two blocks meet without a gap.
                    binding.topLayout.setPadding(patrentMarign,patrentMarign,patrentMarign,0)
                    binding.bottomLayout.setPadding(patrentMarign,0,patrentMarign,patrentMarign)
                    val stepOneParams = binding.steps.stepOne.layoutParams
                    stepOneParams.width = scaleToPx(22)
                    stepOneParams.height = dpToPixels(22)
                    binding.steps.stepOne.layoutParams = stepOneParams
                    val stepTwoParams = binding.steps.stepTwo.layoutParams
                    stepTwoParams.width = scaleToPx(22)
                          stepTwoParams.height = dpToPixels(22)
                    binding.steps.stepTwo.layoutParams = stepTwoParams
                    val stepThreeParams = binding.steps.stepThree.layoutParams
                    stepThreeParams.width = scaleToPx(22)
                          stepThreeParams.height = dpToPixels(22)
                    binding.steps.stepThree.layoutParams = stepThreeParams
                          binding. hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(14).toFloat())
                    params = binding.hintText.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(0, dimenToPx( 20), 0, 0)
                    binding.hintText.layoutParams = params

                    val bottomMarign =  dimenToPx( 34)
                    // Unlike its neighbours, cameraCard's parent must be a RelativeLayout for this
                    // cast to succeed.
                    var layoutParmas = binding.cameraCard.layoutParams as RelativeLayout.LayoutParams
                    layoutParmas.setMargins(bottomMarign,0, bottomMarign,0)
                    binding.cameraCard.layoutParams = layoutParmas

                    binding.scanTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(16).toFloat())
                    binding.scanSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(16).toFloat())
                    binding.                        recordButton.					setImageResource(R.drawable.start_recording);
                    // Margins are set first and the size second, on the same params object, so
                    // neither step undoes the other.
                    params = binding.recordButton.layoutParams as LinearLayout.LayoutParams
                    val topButtonMarign = dimenToPx( 16)
                    params.setMargins(0, topButtonMarign, 0, topButtonMarign)
                    binding.recordButton.layoutParams = params
                    val recordLayoutParams = binding.recordButton.layoutParams
                    recordLayoutParams.width = scaleToPx(74)
                    recordLayoutParams.height = dpToPixels(74)
                    binding.recordButton.layoutParams = recordLayoutParams
                    val lineLayoutParams = binding.steps.secondLine.layoutParams
                    lineLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                    lineLayoutParams.height = dpToPixels(2)
                    binding.steps.secondLine.layoutParams = lineLayoutParams
                    // The indicators are fixed to a finished state: steps one and two show as
                    // complete, and step three shows the scan-complete image.
                    binding.                        steps.stepOne.					setImageResource(R.drawable.complete_step1);
                    binding.                                                steps.stepTwo.					setImageResource(R.drawable.complete_step1);
                    binding.                        steps.stepThree.					setImageResource(R.drawable.scan_complete_step3);
                    binding.                        steps.secondLine.			  setBackgroundResource(R.drawable.gradient_straight_line);
                    binding.                        steps.firstLine.			  setBackground( ContextCompat.getDrawable(activity,R.drawable.complete_straight_line));
                    binding.                        warningText.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(16).toFloat())
                    val inMarign = dimenToPx(4)
					binding.warningText.setPadding(inMarign, dimenToPx(12), inMarign, dimenToPx(12));
                    // Both cards get a 4-unit corner radius; the continue card below gets 8.
                    binding.				        frameCard.setRadius ( dpToPx(4).toFloat());
                    binding.			        cameraCard.setRadius ( dpToPx(4).toFloat());
                    binding.			        completedText.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(20).toFloat())
                    params = binding.completedText.layoutParams as LinearLayout.LayoutParams
                    val innerMarign = dimenToPx(24)
                    params.setMargins(0, innerMarign, 0, 0)
                    binding.completedText.layoutParams = params
                    val animationLayoutParams = binding.completedAnimation.layoutParams
                    animationLayoutParams.width = scaleToPx(56)
                    animationLayoutParams.height = dpToPixels(56)
                    binding.completedAnimation.layoutParams = animationLayoutParams
                    binding.completedAnimation.setAnimation(R.raw.scan_completed)
                    // The root stays transparent while the top and bottom blocks are filled, so
                    // only the camera area between them shows through.
                    binding.rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
                    binding.topLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.face_camera_back));

                    binding.bottomLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.face_camera_back));
                    val successLayoutParams = binding.successImage.layoutParams
                    successLayoutParams.width = scaleToPx(56)
                    successLayoutParams.height = dpToPixels(56)
                    binding.successImage.layoutParams = successLayoutParams
                    var valueParams = binding.successText.layoutParams as LinearLayout.LayoutParams
                    valueParams.setMargins(0,dimenToPx(24),0,0)
                    binding.successText.layoutParams = valueParams
                    binding.successText.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(20).toFloat())
                    var buttonLayoutParmas = binding.continueCard.layoutParams as LinearLayout.LayoutParams
                    var buttonMarign = dimenToPx( 16)
                    // The continue card is inset 16 units at each side and 44 at the bottom, with
                    // no top margin.
                    buttonLayoutParmas.setMargins(buttonMarign,0,buttonMarign,dimenToPx( 44))
                    binding.continueCard.layoutParams = buttonLayoutParmas
                    buttonMarign = dimenToPx(12)
                    binding.continueText.setPadding(0, buttonMarign,0, buttonMarign)
                    binding.continueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(16).toFloat())
                    binding.continueCard.setRadius ( dpToPx(8).toFloat())
                    binding.footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,toPixels(16).toFloat())
                    binding.footerText.setPadding(0, 0, 0, dimenToPx(38))
		}
    }
}
