/*
 * Edits the output conversion settings and two app toggles, saving each choice through AppUtils
 * preferences when it is clicked. Resolution is stored under "outRes", either as a preset such as
 * "1280:720" or as "cus:<w>:<h>". Frame rate is stored under "outFrs", either as "14", "18" or
 * "24", or as "cus:<n>". A missing key stands for the "same" option. onCreateView reads both keys
 * back to check the matching buttons, while applyCustomResolution and applyCustomFrameRate clamp
 * and save custom input, both on the custom button click and from restoreSettings.
 */
package com.dralalin.mediaconvert.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.dralalin.mediaconvert.R;
import com.dralalin.mediaconvert.screens.MainHomeScreen;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.dralalin.mediaconvert.utils.ErrorLogger;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * The custom buttons are kept as fields because onClick, restoreSettings and the disable
     * helpers check and uncheck them by hand, alongside clearCheck on the groups.
     */
    private RadioButton sameResButton, customResButton, sameFrameRateButton, customFrameRateButton;

    private RadioGroup resolutionGroup, frameRateGroup;

    private EditText customWidthInput, customHeightInput, customFrameRateInput;

    /**
     * The checkbox state mirrors the boolean prefs removeInput and openOutput. Unchecking removes
     * the key rather than storing false.
     */
    private AppCompatCheckBox deleteSourceCheck, openOutputCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_fragment, container, false);

        try {

            resolutionGroup = root.findViewById(R.id.resGroup);
            frameRateGroup = root.findViewById(R.id.fraGroup);

            customWidthInput = root.findViewById(R.id.cusResWidth);
            customHeightInput = root.findViewById(R.id.cusResHeight);
            customFrameRateInput = root.findViewById(R.id.cusFrms);

            sameResButton = root.findViewById(R.id.btnSameRes);
            sameResButton.setOnClickListener(this);

            // The preset buttons are locals: after their listeners are set, they are only needed
            // here to check the one that matches the stored value.
            RadioButton resBtn_640_480 = root.findViewById(R.id.btn640_480);
            resBtn_640_480.setOnClickListener(this);

            RadioButton resBtn_1280_720 = root.findViewById(R.id.btn1280_720);
            resBtn_1280_720.setOnClickListener(this);

            RadioButton resBtn_1920_1080 = root.findViewById(R.id.btn1920_1080);
            resBtn_1920_1080.setOnClickListener(this);

            RadioButton resBtn_2560_1440 = root.findViewById(R.id.btn2560_1440);
            resBtn_2560_1440.setOnClickListener(this);

            sameFrameRateButton = root.findViewById(R.id.btnSameFrms);
            sameFrameRateButton.setOnClickListener(this);

            RadioButton fraBtn_14 = root.findViewById(R.id.btn14frms);
            fraBtn_14.setOnClickListener(this);

            RadioButton fraBtn_18 = root.findViewById(R.id.btn18frms);
            fraBtn_18.setOnClickListener(this);

            RadioButton fraBtn_24 = root.findViewById(R.id.btn24frms);
            fraBtn_24.setOnClickListener(this);

            AppCompatImageView shareFacebook = root.findViewById(R.id.btnShareFace);
            shareFacebook.setOnClickListener(this);

            AppCompatImageView shareGoogle = root.findViewById(R.id.btnShareGoogle);
            shareGoogle.setOnClickListener(this);

            AppCompatImageView shareTwitter = root.findViewById(R.id.btnShareTwitter);
            shareTwitter.setOnClickListener(this);

            deleteSourceCheck = root.findViewById(R.id.btnDeleteSource);
            // An absent key reads as false, so a new install shows both boxes unchecked.
            deleteSourceCheck.setChecked(AppUtils.getBooleanPref("removeInput", false));
            deleteSourceCheck.setOnClickListener(this);

            openOutputCheck = root.findViewById(R.id.btnOpenOutput);
            openOutputCheck.setChecked(AppUtils.getBooleanPref("openOutput", false));
            openOutputCheck.setOnClickListener(this);

            customResButton = root.findViewById(R.id.btnCusRes);
            customResButton.setOnClickListener(this);

            customFrameRateButton = root.findViewById(R.id.btnCusFrms);
            customFrameRateButton.setOnClickListener(this);

            // The empty default marks a missing key, which the branches below show as the "same"
            // option.
            String resData = AppUtils.getStringPref("outRes", "");
            String frameData = AppUtils.getStringPref("outFrs", "");

            if (TextUtils.isEmpty(resData)) {
                sameResButton.setChecked(true);
            } else {

                // A custom value such as "cus:1280:720" splits on ':' into ["cus","1280","720"],
                // so indices 1 and 2 hold the width and the height.
                if (resData.startsWith("cus:")) {

                    ErrorLogger.logMessage(resData);

                    // The group is cleared first so no preset stays checked next to the custom
                    // button.
                    resolutionGroup.clearCheck();
                    customResButton.setChecked(true);

                    enableCustomResolution();

                    String[] resCusVal = resData.split(":");
                    customWidthInput.setText(resCusVal[1]);
                    customHeightInput.setText(resCusVal[2]);


                } else {
                    // Any stored value that is not recognised shows the "same" option on screen;
                    // the stored pref itself is left unchanged.
                    switch (resData) {
                        case "640:480":
                            resBtn_640_480.setChecked(true);
                            break;

                        case "1280:720":
                            resBtn_1280_720.setChecked(true);
                            break;

                        case "1920:1080":
                            resBtn_1920_1080.setChecked(true);
                            break;

                        case "2560:1440":
                            resBtn_2560_1440.setChecked(true);
                            break;

                        default:
                            sameResButton.setChecked(true);
                            break;
                    }
                }
            }

            if (TextUtils.isEmpty(frameData)) {
                sameFrameRateButton.setChecked(true);
            } else {

                if (frameData.startsWith("cus:")) {

                    frameRateGroup.clearCheck();
                    customFrameRateButton.setChecked(true);

                    enableCustomFrameRate();

                    // For example, "cus:20" splits into ["cus","20"], so index 1 fills the input
                    // with 20.
                    String[] frameCusVal = frameData.split(":");
                    customFrameRateInput.setText(frameCusVal[1]);

                } else {
                    switch (frameData) {

                        case "14":
                            fraBtn_14.setChecked(true);
                            break;

                        case "18":
                            fraBtn_18.setChecked(true);
                            break;

                        case "24":
                            fraBtn_24.setChecked(true);
                            break;

                        default:
                            sameFrameRateButton.setChecked(true);
                            break;
                    }
                }
            }

            AppCompatButton supportBtn = root.findViewById(R.id.btnSettingSupportUs);
            supportBtn.setOnClickListener(this);

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        return root;
    }

    /**
     * When no pref is stored and the custom inputs are incomplete, the "same" button is clicked,
     * which runs its onClick and removes the pref. When a pref is stored and the custom button is
     * not checked, the custom inputs are cleared. The apply calls save only if the custom button is
     * checked and the inputs are filled.
     */
    public void restoreSettings() {
        try {
            String settingRes = AppUtils.getStringPref("outRes", "");
            String settingFrs = AppUtils.getStringPref("outFrs", "");

            if (TextUtils.isEmpty(settingRes)) {
                if (TextUtils.isEmpty(customWidthInput.getText().toString().trim()) || TextUtils.isEmpty(customHeightInput.getText().toString().trim())) {
                    sameResButton.performClick();
                }
            } else if (!customResButton.isChecked()) {
                customWidthInput.setText("");
                customHeightInput.setText("");
            }

            if (TextUtils.isEmpty(settingFrs)) {
                if (TextUtils.isEmpty(customFrameRateInput.getText().toString().trim())) {
                    sameFrameRateButton.performClick();
                }
            } else if (!customFrameRateButton.isChecked()) {
                customFrameRateInput.setText("");
            }

            // Frame rate is applied before resolution. Each apply call saves only when its custom
            // button is checked and its inputs are filled, so an empty custom entry leaves the key
            // absent.
            applyCustomFrameRate();
            applyCustomResolution();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Hides the keyboard for each of the three custom inputs in turn.
     */
    public void clearInputFocus() {

        try {
            AppUtils.hideKeyboard(customWidthInput);
            AppUtils.hideKeyboard(customHeightInput);
            AppUtils.hideKeyboard(customFrameRateInput);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

    }

    /**
     * Parses the width and height, clamps them to 320..2560 and 200..1440, saves "outRes" and
     * writes the clamped values back. For example, width 100 and height 2000 become 320 and 1440
     * and are stored as "cus:320:1440". Text that is not a number, or is too large for an int,
     * makes parseInt throw; the catch logs it and nothing is saved.
     */
    private void applyCustomResolution() {
        try {
            if (customResButton.isChecked()) {
                if (!TextUtils.isEmpty(customWidthInput.getText().toString().trim()) && !TextUtils.isEmpty(customHeightInput.getText().toString().trim())) {
                    int maxWidth = 2560;
                    int maxHeight = 1440;
                    int minWidth = 320;
                    int minHeight = 200;
                    // Stored as "cus:<width>:<height>"
                    String cusOutRes = "cus:";

                    int cusWidth = Integer.parseInt(customWidthInput.getText().toString().trim());
                    int cusHeight = Integer.parseInt(customHeightInput.getText().toString().trim());

                    if (cusWidth < minWidth) {
                        cusWidth = minWidth;
                    } else if (cusWidth > maxWidth) {
                        cusWidth = maxWidth;
                    }

                    if (cusHeight < minHeight) {
                        cusHeight = minHeight;
                    } else if (cusHeight > maxHeight) {
                        cusHeight = maxHeight;
                    }

                    cusOutRes += cusWidth + ":" + cusHeight;
                    AppUtils.savePref("outRes", cusOutRes);

                    // Writing the values back shows the user the clamped numbers that were
                    // actually stored.
                    customWidthInput.setText(String.valueOf(cusWidth));
                    customHeightInput.setText(String.valueOf(cusHeight));
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Clamps the frame rate to 12..30 before saving it: 60 is stored as "cus:30" and 5 as
     * "cus:12". Text that cannot be parsed throws, and the error is logged without saving.
     */
    private void applyCustomFrameRate() {
        try {
            if (customFrameRateButton.isChecked()) {
                if (!TextUtils.isEmpty(customFrameRateInput.getText().toString().trim())) {
                    int maxFrames = 30;
                    int minFrames = 12;
                    String cusOutFrs = "cus:";

                    int cusFrs = Integer.parseInt(customFrameRateInput.getText().toString().trim());

                    if (cusFrs < minFrames) {
                        cusFrs = minFrames;
                    } else if (cusFrs > maxFrames) {
                        cusFrs = maxFrames;
                    }

                    cusOutFrs += cusFrs;
                    AppUtils.savePref("outFrs", cusOutFrs);

                    customFrameRateInput.setText(String.valueOf(cusFrs));
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void enableCustomResolution() {
        try {
            customWidthInput.setEnabled(true);
            customHeightInput.setEnabled(true);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void enableCustomFrameRate() {
        try {
            customFrameRateInput.setEnabled(true);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * The disable helpers uncheck custom mode and lock the inputs but keep their text;
     * restoreSettings clears that text later when a preset pref is stored.
     */
    private void disableCustomResolution() {
        try {
            customResButton.setChecked(false);
            customWidthInput.setEnabled(false);
            customHeightInput.setEnabled(false);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void disableCustomFrameRate() {
        try {
            customFrameRateButton.setChecked(false);
            customFrameRateInput.setEnabled(false);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }


    @Override
    public void onClick(View v) {

        try {

            switch (v.getId()) {

                // Removing the key is what selects the "same" option, since onCreateView reads an
                // absent key that way.
                case R.id.btnSameRes:
                    customResButton.setChecked(false);
                    AppUtils.removePref("outRes");
                    break;

                case R.id.btnSameFrms:
                    disableCustomFrameRate();
                    AppUtils.removePref("outFrs");
                    break;

                // Each preset turns custom mode off and stores the same string that onCreateView
                // matches in its switch, so the choice is restored on the next inflate.
                case R.id.btn640_480:
                    disableCustomResolution();
                    AppUtils.savePref("outRes", "640:480");
                    break;

                case R.id.btn1280_720:
                    disableCustomResolution();
                    AppUtils.savePref("outRes", "1280:720");
                    break;

                case R.id.btn1920_1080:
                    disableCustomResolution();
                    AppUtils.savePref("outRes", "1920:1080");
                    break;

                case R.id.btn2560_1440:
                    disableCustomResolution();
                    AppUtils.savePref("outRes", "2560:1440");
                    break;

                case R.id.btn14frms:
                    disableCustomFrameRate();
                    AppUtils.savePref("outFrs", "14");
                    break;

                case R.id.btn18frms:
                    disableCustomFrameRate();
                    AppUtils.savePref("outFrs", "18");
                    break;

                case R.id.btn24frms:
                    disableCustomFrameRate();
                    AppUtils.savePref("outFrs", "24");
                    break;

                // The checkbox state after the click decides whether to store true or remove the
                // key; because the default is false, a removed key reads as unchecked.
                case R.id.btnOpenOutput:
                    if (openOutputCheck.isChecked()) {
                        AppUtils.savePrefBoolean("openOutput", true);
                    } else {
                        AppUtils.removePref("openOutput");
                    }
                    break;

                case R.id.btnDeleteSource:
                    if (deleteSourceCheck.isChecked()) {
                        AppUtils.savePrefBoolean("removeInput", true);
                    } else {
                        AppUtils.removePref("removeInput");
                    }
                    break;


                // Each share button sends a plain-text share link through the system chooser, so
                // the user picks the app that receives it.
                case R.id.btnShareFace:
                    Intent shareFacebook = new Intent(Intent.ACTION_SEND);
                    shareFacebook.setType("text/plain");
                    shareFacebook.putExtra(Intent.EXTRA_TEXT, "https://www.facebook.com/sharer/sharer.php?u=https%3A//play.google.com/store/apps/details?id=com.dralalin.mediaconvert");
                    startActivity(Intent.createChooser(shareFacebook, "Share app via"));
                    break;

                case R.id.btnShareTwitter:
                    Intent shareTwitter = new Intent(Intent.ACTION_SEND);
                    shareTwitter.setType("text/plain");
                    shareTwitter.putExtra(Intent.EXTRA_TEXT, "https://twitter.com/home?status=https%3A//play.google.com/store/apps/details?id=com.dralalin.mediaconvert");
                    startActivity(Intent.createChooser(shareTwitter, "Share app via"));
                    break;

                case R.id.btnShareGoogle:
                    Intent shareGoogle = new Intent(Intent.ACTION_SEND);
                    shareGoogle.setType("text/plain");
                    shareGoogle.putExtra(Intent.EXTRA_TEXT, "https://plus.google.com/share?url=https%3A//play.google.com/store/apps/details?id=com.dralalin.mediaconvert");
                    startActivity(Intent.createChooser(shareGoogle, "Share app via"));
                    break;

                // The stored resolution is removed first, so no earlier preset stays in effect
                // while the custom inputs are empty. applyCustomResolution then saves the inputs
                // only if both are filled.
                case R.id.btnCusRes:
                    AppUtils.removePref("outRes");

                    resolutionGroup.clearCheck();

                    enableCustomResolution();
                    applyCustomResolution();
                    break;

                // Mirrors the custom resolution case: the key is dropped, the group cleared, and
                // the input saved only if it is non-empty.
                case R.id.btnCusFrms:
                    AppUtils.removePref("outFrs");

                    frameRateGroup.clearCheck();

                    enableCustomFrameRate();
                    applyCustomFrameRate();
                    break;

                // The right drawer is closed before the interstitial is requested; both calls need
                // the host to be a MainHomeScreen.
                case R.id.btnSettingSupportUs:
                    if (getActivity() != null) {
                        ((MainHomeScreen) getActivity()).closeDrawer("right");
                        ((MainHomeScreen) getActivity()).showInterstitialAd();
                    }
                    break;

            }

        } catch (Exception e) {
            // Any exception from a handler, including a failed cast of the host activity, is only
            // logged. Prefs already written before the failure stay as they are.
            ErrorLogger.logError(e);
        }
    }

}
