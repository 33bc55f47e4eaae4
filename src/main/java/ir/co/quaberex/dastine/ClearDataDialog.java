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

/**
 * Confirmation dialog: Continue is enabled only while the checkbox is ticked, and it then leads to
 * the certificate issue wizard.
 */
public class ClearDataDialog extends DialogFragment {

    private CheckBox confirmCheckBox;
    Button continueButton;

    private GidsApplet gidsApplet;

    public static ClearDataDialog newInstance() {
        return new ClearDataDialog();
    }

    @Override
    public void o00000(Bundle savedInstanceState) {
        super.o00000(savedInstanceState);
        try {
            // If this throws, gidsApplet stays null and onContinueClick will throw a
            // NullPointerException.
            gidsApplet = GidsApplet.getInstance(OooOOo());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutResources.dialog_cleardata_alert, container, false);
        continueButton = (Button) view.findViewById(ViewIds.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick(v);
            }
        });
        confirmCheckBox = (CheckBox) view.findViewById(ViewIds.chkConfirmClearDataAlert);
        confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the checkbox state directly rather than using isChecked; both give the
                // same value here.
                if (confirmCheckBox.isChecked()) {
                    continueButton.setBackground(res.ResourcesHelper.getDrawable(o000oOoO(), DrawableIds.button_sms, null));
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setBackground(res.ResourcesHelper.getDrawable(o000oOoO(), DrawableIds.button_gray_green_ripple, null));
                    continueButton.setEnabled(false);
                }
            }
        });
        return view;
    }

    @Override
    public void o0000Oo0() {
        super.o0000Oo0();
        o000ooo0().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(0.3f);
        }

        return dialog;
    }

    public void onContinueClick(View view) {
        // Checks run in order: the applet check first, then network availability. Only when both
        // pass does the wizard start.
        if (!gidsApplet.isFileSystemReady()){
            SnackbarHelper.show(o000OOoO(), "ابتدا توکن را بازنشانی کنید!", o000OOoO().findViewById(android.R.id.content), DrawableIds.snackbar_red_bg);
        } else if (!DeviceUtils.isNetworkAvailable(OooOOo())) {
            SnackbarHelper.show(o000OOoO(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", o000OOoO().findViewById(android.R.id.content), DrawableIds.snackbar_red_bg);
        } else {
            o000o0oO(new Intent(OooOOo(), IssueCertificateWizardActivity.class));
            // Finishes the host activity so that Back from the wizard does not return to it.
            OooOOo().finish();
        }
    }
}
