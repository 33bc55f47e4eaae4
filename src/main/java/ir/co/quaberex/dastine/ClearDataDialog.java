/*
 * Shows a confirmation dialog that controls entry to the certificate issuing wizard. The continue
 * button's enabled state and background follow a confirmation checkbox. A click on that button
 * checks the GidsApplet file system and the network before it launches
 * IssueCertificateWizardActivity. The applet handle is fetched in onCreate and read only in the
 * click handler, so onCreate must run before any click. On success the hosting activity is
 * finished, and the dialog goes away with it.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import ir.co.quaberex.dastine.util.DeviceUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import snackbar.SnackbarHelper;

import prirobex.GidsApplet;

public class ClearDataDialog extends DialogFragment {

    private CheckBox confirmCheckBox;
    Button continueButton;

    /**
     * Obtained once in onCreate from the hosting activity and used only to ask whether the file
     * system is ready.
     */
    private GidsApplet gidsApplet;

    public static ClearDataDialog newInstance() {
        return new ClearDataDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gidsApplet = GidsApplet.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_cleardata_alert, container, false);
        continueButton = (Button) view.findViewById(IdRes.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick(v);
            }
        });
        confirmCheckBox = (CheckBox) view.findViewById(IdRes.chkConfirmClearDataAlert);
        confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling and the background swap are done together, so the button looks active
                // exactly when it accepts clicks, and unchecking disables it again.
                if (confirmCheckBox.isChecked()) {
                    continueButton.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), DrawableRes.button_sms, null));
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), DrawableRes.button_gray_green_ripple, null));
                    continueButton.setEnabled(false);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart because the dialog's window exists by then; it widens the dialog to the
        // full screen width while its height follows the content.
        requireDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // Dims the content behind the dialog to 30%.
            window.setDimAmount(0.3f);
        }

        return dialog;
    }

    public void onContinueClick(View view) {
        // The checks run in order and stop at the first failure: an unready file system shows a
        // red snackbar, then a missing network does, and the wizard starts only when both pass.
        if (!gidsApplet.isFileSystemReady()){
            SnackbarHelper.show(requireActivity(), "ابتدا توکن را بازنشانی کنید!", requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);
        } else if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            SnackbarHelper.show(requireActivity(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);
        } else {
            startActivity(new Intent(getActivity(), IssueCertificateWizardActivity.class));
            // Finishing the host removes it from the back stack, so leaving the wizard does not
            // return to this screen.
            getActivity().finish();
        }
    }
}
