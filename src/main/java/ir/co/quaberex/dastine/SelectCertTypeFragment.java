package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.p;

import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.NfcMode;

/**
 * Wizard step where the user chooses a doctor or nurse certificate.
 */
public class SelectCertTypeFragment extends Fragment {

    private Button selectNextButton;
    private Button selectCancelButton;
    RadioGroup certTypeGroup;
    RadioButton nurseRadioButton;


    private void openCertificateActivity() {
        Intent intent = new Intent(o000Oo00(), CertificateActivity.class);
        o000o0oO(intent);
        // Finishing the activity abandons the whole wizard rather than stepping back.
        o000OOoO().finish();
    }

    private void showIssueTypeFragment() {
        // Without NFC the card route is skipped and the doctor goes straight to manual info entry.
        if (DeviceUtils.getNfcState(o000Oo00()) == NfcMode.NFC_DISABLED.code) {
            p transaction = OooOOo().OoooO().OooOOO0();
            DoctorInfoFragment newFragment = new DoctorInfoFragment();
            transaction.OooOOO0(ViewIds.issueCertPlaceholder, newFragment);
            transaction.OooO0o();
        } else {
            p transaction = OooOOo().OoooO().OooOOO0();
            SelectIssueTypeFragment nextFrag = new SelectIssueTypeFragment();
            transaction.OooOOO0(ViewIds.issueCertPlaceholder, nextFrag);
            transaction.OooO0o();
        }
    }

    private void handleNextClicked(View v) {
        int selectedId = certTypeGroup.getCheckedRadioButtonId();
        // Throws NullPointerException if no radio button is checked, because findViewById(-1)
        // returns null.
        RadioButton radioButton = (RadioButton) v.findViewById(selectedId);
        IssueCertificateWizardActivity activity = (IssueCertificateWizardActivity) OooOOo();
        // Options are matched by displayed label text, so the radio labels must stay identical to
        // these string resources.
        if (radioButton.getText().equals(Ooooo0o(StringResources.Cert_Type_Doctor))) {
            // The doctor path does not set activity.certType, so an earlier nurse choice stays
            // stored.
            showIssueTypeFragment();
        } else if (radioButton.getText().equals(Ooooo0o(StringResources.Cert_Type_Nurse))) {
            activity.certType = Ooooo0o(StringResources.Cert_Type_Nurse);
            showNurseCertFragment();
        }
    }

    private void showNurseCertFragment() {
        p transaction = OooOOo().OoooO().OooOOO0();
        NurseInfoFragment newFragment = new NurseInfoFragment();
        transaction.OooOOO0(ViewIds.issueCertPlaceholder, newFragment);
        transaction.OooO0o();
    }


    @Override
    public void o00000(Bundle savedInstanceState) {
        super.o00000(savedInstanceState);
    }


    @Override
    public View o00000Oo(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(LayoutResources.fragment_select_cert_type, container, false);

        certTypeGroup = rootView.findViewById(ViewIds.radioCertType);
        IssueCertificateWizardActivity activity = (IssueCertificateWizardActivity) OooOOo();
        String certType = activity.certType;
        // Restores the earlier nurse choice when the user comes back to this step.
        if (certType != null && certType.equals(Ooooo0o(StringResources.Cert_Type_Nurse))) {
            nurseRadioButton = rootView.findViewById(ViewIds.radioNurse);
            nurseRadioButton.setChecked(true);
        }

        selectNextButton = rootView.findViewById(ViewIds.btn_SelectCertTypeNext);
        selectCancelButton = rootView.findViewById(ViewIds.btn_SelectCertTypeCancel);

        selectNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNextClicked(rootView);
            }
        });


        selectCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCertificateActivity();
            }
        });

        return rootView;
    }

    @Override
    public void o00000o0() {
        super.o00000o0();
        HintPlayer.release2();
    }

    @Override
    public void o0000O() {
        super.o0000O();
        HintPlayer.release2();
    }
}
