/*
 * Wizard step asking whether the doctor has a card. It stores the answer as the string "true" or
 * "false" in the host activity's hasCard and passes it on under HAS_CARD_KEY. The positive button
 * routes to CardRecognitionFragment for a card or to DoctorInfoFragment without one, while the
 * negative button returns to SelectCertTypeFragment. The view preselects a radio from hasCard, so
 * coming back here shows the earlier answer.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class SelectIssueTypeFragment extends Fragment {

    /**
     * Argument key for the next fragment. The value is always the serialized string "true" or
     * "false", never a Boolean.
     */
    public static String HAS_CARD_KEY = "HAS_CARD";

    private Button selectYesButton;
    private Button selectNoButton;
    RadioButton withCardRadio;
    RadioButton noCardRadio;
    RadioButton selectedRadio;
    RadioGroup issueTypeGroup;
    IssueCertificateWizardActivity wizardActivity;


    private void showCertTypeFragment() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        SelectCertTypeFragment newFragment = new SelectCertTypeFragment();
        transaction.replace(IdRes.issueCertPlaceholder, newFragment);
        transaction.commit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_select_issue_type, container, false);

        issueTypeGroup = rootView.findViewById(IdRes.radioDoctorHasCard);
        wizardActivity = (IssueCertificateWizardActivity) getActivity();
        // Only the "false" literal that the positive button's handler writes selects no-card. Any
        // other value, including null on a first visit, preselects the with-card radio.
        if (wizardActivity.hasCard == "false") {
            noCardRadio = rootView.findViewById(IdRes.radioNoCard);
            noCardRadio.setChecked(true);
        } else {
            withCardRadio = rootView.findViewById(IdRes.radioWithCard);
            withCardRadio.setChecked(true);
        }

        selectYesButton = rootView.findViewById(IdRes.btn_SelectIssueTypeYes);
        selectNoButton = rootView.findViewById(IdRes.btn_SelectIssueTypeNo);

        selectYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get selected radio button from radioGroup
                int selectedId = issueTypeGroup.getCheckedRadioButtonId();
                // Find the radiobutton by returned id
                selectedRadio = (RadioButton) rootView.findViewById(selectedId);
                // The choice depends on the selected radio's text exactly matching a hard-coded
                // Persian label. Any other radio counts as no card and sets hasCard to "false".
                if (selectedRadio.getText().equals("بله")) {
                    wizardActivity.hasCard = "true";
                    showIssueWithCardFragment();
                } else {
                    wizardActivity.hasCard = "false";
                    showIssueWithoutCardFragment();
                }
            }
        });

        // Returns to the certificate-type step without changing hasCard, so the earlier answer is
        // still preselected if the user comes back.
        selectNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCertTypeFragment();
            }
        });

        return rootView;
    }

    /**
     * Releases the shared HintPlayer when this step is paused, and again on stop below.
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

    /**
     * Builds a fresh args Bundle with HAS_CARD set to "true" and puts CardRecognitionFragment in
     * the same placeholder, replacing this step.
     */
    public void showIssueWithCardFragment() {
        // Create a new Fragment to be placed in the activity layout
        Bundle args = new Bundle();
        args.putSerializable(HAS_CARD_KEY, "true");
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        CardRecognitionFragment newFragment = new CardRecognitionFragment();
        newFragment.setArguments(args);
        transaction.replace(IdRes.issueCertPlaceholder, newFragment);
        transaction.commit();
    }

    /**
     * Same swap as above, but to DoctorInfoFragment with HAS_CARD set to "false". This is the path
     * for a doctor without a card.
     */
    public void showIssueWithoutCardFragment() {
        // Create a new Fragment to be placed in the activity layout
        Bundle args = new Bundle();
        args.putSerializable(HAS_CARD_KEY, "false");

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        DoctorInfoFragment newFragment = new DoctorInfoFragment();
        newFragment.setArguments(args);
        transaction.replace(IdRes.issueCertPlaceholder, newFragment);
        transaction.commit();
    }


}
