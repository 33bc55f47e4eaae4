/*
 * Wizard step that lets the user choose a certificate type and routes to the matching next
 * fragment in issueCertPlaceholder. A nurse choice is written to the hosting
 * IssueCertificateWizardActivity's certType and read back when the view is rebuilt, so the nurse
 * radio stays checked. A doctor choice goes to the card question, or straight to
 * DoctorInfoFragment when DeviceUtils reports NFC as disabled. Cancel leaves the wizard for
 * CertificateActivity, and pausing or stopping releases the shared HintPlayer.
 */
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
import androidx.fragment.app.FragmentTransaction;

import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.NfcMode;

/**
 * Must be hosted by IssueCertificateWizardActivity, because both onCreateView and the Next handler
 * cast getActivity() to it.
 */
public class SelectCertTypeFragment extends Fragment {

    private Button selectNextButton;
    private Button selectCancelButton;
    RadioGroup certTypeGroup;
    RadioButton nurseRadioButton;


    /**
     * Finishing the wizard activity right after starting CertificateActivity removes it from the
     * back stack, so Back does not return to this choice.
     */
    private void openCertificateActivity() {
        Intent intent = new Intent(requireContext(), CertificateActivity.class);
        startActivity(intent);
        requireActivity().finish();
    }

    private void showIssueTypeFragment() {
        // When the NFC state code equals NFC_DISABLED's code, the card question is skipped and
        // DoctorInfoFragment is shown with no arguments, so it receives no HAS_CARD value.
        if (DeviceUtils.getNfcState(requireContext()) == NfcMode.NFC_DISABLED.code) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            DoctorInfoFragment newFragment = new DoctorInfoFragment();
            transaction.replace(IdRes.issueCertPlaceholder, newFragment);
            transaction.commit();
        } else {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            SelectIssueTypeFragment nextFrag = new SelectIssueTypeFragment();
            transaction.replace(IdRes.issueCertPlaceholder, nextFrag);
            transaction.commit();
        }
    }

    /**
     * Finds the checked radio inside the root view and compares its label with the localized
     * doctor and nurse strings. A label matching neither does nothing. Only the nurse branch
     * writes certType on the activity.
     */
    private void handleNextClicked(View v) {
        int selectedId = certTypeGroup.getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton) v.findViewById(selectedId);
        IssueCertificateWizardActivity activity = (IssueCertificateWizardActivity) getActivity();
        if (radioButton.getText().equals(getString(R.string.Cert_Type_Doctor))) {
            showIssueTypeFragment();
        } else if (radioButton.getText().equals(getString(R.string.Cert_Type_Nurse))) {
            activity.certType = getString(R.string.Cert_Type_Nurse);
            showNurseCertFragment();
        }
    }

    private void showNurseCertFragment() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        NurseInfoFragment newFragment = new NurseInfoFragment();
        transaction.replace(IdRes.issueCertPlaceholder, newFragment);
        transaction.commit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_select_cert_type, container, false);

        certTypeGroup = rootView.findViewById(IdRes.radioCertType);
        IssueCertificateWizardActivity activity = (IssueCertificateWizardActivity) getActivity();
        String certType = activity.certType;
        // Restores the nurse selection from the activity's certType. For a null or any other
        // value, the layout's own default checked state stays.
        if (certType != null && certType.equals(getString(R.string.Cert_Type_Nurse))) {
            nurseRadioButton = rootView.findViewById(IdRes.radioNurse);
            nurseRadioButton.setChecked(true);
        }

        selectNextButton = rootView.findViewById(IdRes.btn_SelectCertTypeNext);
        selectCancelButton = rootView.findViewById(IdRes.btn_SelectCertTypeCancel);

        selectNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes rootView rather than the clicked button, because the checked radio must
                // be looked up in the fragment's layout.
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

    /**
     * Releases in both onPause and onStop. HintPlayer.release recreates a player when none exists,
     * so the second call does not hit a null.
     */
    @Override
    public void onPause() {
        super.onPause();
        HintPlayer.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }
}
