/*
 * Checks with a remote endpoint whether the in-person identity check for a tracking code has been
 * approved, and moves the wizard on to IssueCertificateFragment when it has. The tracking code
 * comes from the fragment arguments. onCreate fires a silent check that only advances on approval,
 * while the Next button runs the same POST with success and error dialogs. Both requests share one
 * progress-dialog field and, on approval, hand the unchanged arguments to the next fragment in
 * issueCertPlaceholder, while Previous returns to ConfirmationFragment. The view also schedules an
 * automatic hint playback two seconds after creation, cancelled in onPause, and releases the
 * shared HintPlayer when paused or stopped.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;

import org.json.JSONException;
import org.json.JSONObject;

import prirobex.CertificateProfile;

/**
 * Expects arguments holding the tracking code under ConfirmationFragment.TRACKING_CODE_KEY.
 * Without them trackingCode stays null, and String.valueOf turns it into the four-character string
 * "null" in the request body.
 */
public class ApprovalFragment extends Fragment {
    private String trackingCode;
    private Button nextButton;
    private Button previousButton;
    private TextView trackingCodeLabel;
    private CertificateProfile certificateProfile;
    private String firstParam;
    private String secondParam;
    /**
     * Main-looper handler and the delayed auto-play task are both kept in fields so onPause can
     * remove exactly this runnable before it fires.
     */
    private Handler handler;
    private Runnable hintRunnable;

    public ApprovalFragment() {

    }


    /**
     * Replaces this fragment in issueCertPlaceholder with IssueCertificateFragment and hands over
     * the same arguments Bundle, so the tracking code and certificate profile carry forward. When
     * there are no arguments, nothing happens and the user stays here.
     */
    private void replaceWithIssueCertFragment() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            IssueCertificateFragment newFragment = new IssueCertificateFragment();
            newFragment.setArguments(args);
            transaction.replace(IdRes.issueCertPlaceholder, newFragment);
            transaction.commit();
        }
    }


    /**
     * User-triggered approval check that POSTs {"trackingCode": code}. While the fragment is still
     * added, every outcome cancels the progress dialog. A true ResultCode shows a success dialog
     * whose button advances the wizard. A false result, a malformed reply or a network failure
     * each show an error dialog that only dismisses itself, unlike checkApprovalStatus, which
     * stays silent on those.
     */
    private void sendIsApprovedRequest() throws JSONException {
        JSONObject trackingCodeJson = new JSONObject();
        trackingCodeJson.put("trackingCode", String.valueOf(trackingCode));
        showProgressDialog(getResources().getString(R.string.loading_message));
        // Method code 1 is Volley's POST, and the body is the JSON object built above.
        Request stringRequest = new JsonObjectRequest(1, "https://api.issuer.example/api/IsApproved",
                trackingCodeJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply can arrive after the user has left this screen. Without this
                        // guard getActivity() would be null when the dialogs are built.
                        if (!isAdded()) return;
                        try {
                            // getBoolean throws JSONException when ResultCode is missing or not
                            // coercible to a boolean, so such a reply lands in the catch below
                            // rather than in the false branch.
                            boolean resultCode = response.getBoolean("ResultCode");
                            if (resultCode) {
                                SuccessDialog successDialog = new SuccessDialog(getActivity(),
                                        "توجه",
                                        "فرایند استعلام احراز هویت حضوری با موفقیت انجام شد.",
                                        "ادامه");
                                successDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DeviceUtils.disableViewFor500ms(v);
                                        successDialog.dismiss();
                                        // The wizard advances only after the user acknowledges the
                                        // success dialog, not when the response arrives.
                                        replaceWithIssueCertFragment();
                                    }
                                });
                                successDialog.show();
                                // Cancels whichever dialog the shared progressDialog field holds
                                // right now, which is the one from the most recent
                                // showProgressDialog call.
                                progressDialog.cancel();
                            } else {
                                progressDialog.cancel();
                                ErrorDialog errorDialog = new ErrorDialog(getActivity(),
                                        "پایان فرایند",
                                        "فرایند احراز هویت حضوری انجام نشده است.",
                                        "متوجه شدم"
                                );
                                errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DeviceUtils.disableViewFor500ms(v);
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.show();
                            }
                        } catch (JSONException e) {
                            progressDialog.cancel();
                            ErrorDialog errorDialog = new ErrorDialog(getActivity(),
                                    "پایان فرایند",
                                    "فرایند استعلام احراز هویت حضوری با خطا مواجه شد.",
                                    "متوجه شدم");
                            errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DeviceUtils.disableViewFor500ms(v);
                                    errorDialog.dismiss();
                                }
                            });
                            errorDialog.show();
                            e.printStackTrace();
                        } catch (Exception e) {
                            progressDialog.cancel();
                            ErrorDialog errorDialog = new ErrorDialog(getActivity(),
                                    "پایان فرایند",
                                    "فرایند استعلام احراز هویت حضوری با خطا مواجه شد.",
                                    "متوجه شدم");
                            errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DeviceUtils.disableViewFor500ms(v);
                                    errorDialog.dismiss();
                                }
                            });
                            errorDialog.show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detachment guard as the success path. This listener also receives timeouts
                // after the retry is used up, not only HTTP errors.
                if (!isAdded()) return;
                progressDialog.cancel();
                ErrorDialog errorDialog = new ErrorDialog(getActivity(),
                        "پایان فرایند",
                        "فرایند استعلام احراز هویت حضوری با خطا مواجه شد.",
                        "متوجه شدم");
                errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        errorDialog.dismiss();
                    }
                });
                errorDialog.show();
            }
        }) {
            // The body is declared as JSON here, and getHeaders below adds an explicit
            // Content-Type with a UTF-8 charset as its only header.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map getHeaders() {
                Map<String, String> externalSourceMap = new HashMap<>();
                externalSourceMap.put("Content-Type", "application/json;charset=UTF-8");
                return externalSourceMap;
            }
        };

        // A new RequestQueue is built and started for every call, each with its own worker
        // threads.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        // Timeout is 90000 ms with one retry and a backoff multiplier of 1.0. Volley grows the
        // timeout by timeout × multiplier on each retry, so the retry waits up to 180000 ms. An
        // unresponsive server therefore takes about 270 s before the error listener runs, with the
        // non-cancelable spinner up the whole time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0F));
        requestQueue.add(stringRequest);
    }


    /**
     * Goes back to ConfirmationFragment with the same arguments Bundle. Unlike
     * replaceWithIssueCertFragment, it swaps even when the arguments are null.
     */
    private void showConfirmationFragment() {
        Bundle args = getArguments();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        ConfirmationFragment newFragment = new ConfirmationFragment();
        newFragment.setArguments(args);
        transaction.replace(IdRes.issueCertPlaceholder, newFragment);
        transaction.commit();
    }


    /**
     * Silent approval check started from onCreate, using the same POST body, endpoint and retry
     * policy as sendIsApprovedRequest. Only an approved result shows a dialog, which advances the
     * wizard when acknowledged. False results, parse failures and network errors just close the
     * progress dialog, leaving the user on this screen to press Next.
     */
    private void checkApprovalStatus() throws JSONException {
        JSONObject trackingCodeJson = new JSONObject();
        trackingCodeJson.put("trackingCode", String.valueOf(trackingCode));
        showProgressDialog(getResources().getString(R.string.loading_message));
        Request stringRequest = new JsonObjectRequest(1, "https://api.issuer.example/api/IsApproved",
                trackingCodeJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isAdded()) return;
                        try {
                            boolean resultCode = response.getBoolean("ResultCode");
                            if (resultCode) {
                                SuccessDialog successDialog = new SuccessDialog(getActivity(),
                                        "توجه",
                                        "فرایند استعلام احراز هویت حضوری با موفقیت انجام شد.",
                                        "ادامه");
                                successDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DeviceUtils.disableViewFor500ms(v);
                                        successDialog.dismiss();
                                        replaceWithIssueCertFragment();
                                    }
                                });
                                successDialog.show();
                                progressDialog.cancel();
                            } else {
                                // Not approved yet, so the spinner is closed silently and the user
                                // can ask again with the Next button.
                                progressDialog.cancel();
                            }
                        } catch (JSONException e) {
                            progressDialog.cancel();
                            e.printStackTrace();
                        } catch (Exception e) {
                            progressDialog.cancel();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map getHeaders() {
                Map<String, String> externalSourceMap = new HashMap<>();
                externalSourceMap.put("Content-Type", "application/json;charset=UTF-8");
                return externalSourceMap;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Shared by both request methods. Each call to showProgressDialog overwrites it, and every
     * callback cancels the dialog held here at the time it runs.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates a fresh non-cancelable, indeterminate spinner with the given message and stores it
     * in progressDialog, replacing any earlier reference. requireActivity throws if the fragment
     * is not attached.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // getWindow() can return null, so the 0.3 dim amount is applied only when a window exists.
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setDimAmount(0.3f);
        }
        progressDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The tracking code must be in place before the check below, because the request body
            // is built from it immediately. The argument is stored as a Serializable and cast back
            // to String.
            trackingCode = (String) bundle.getSerializable(ConfirmationFragment.TRACKING_CODE_KEY);
        }

        try {
            // Running the check in onCreate starts it once per fragment instance, before any view
            // exists. The progress dialog only needs the activity.
            checkApprovalStatus();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_approval, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Re-read here as well as in onCreate. The certificate profile comes from the literal
            // key CERTIFICATE_PROFILE and is cast to CertificateProfile.
            trackingCode = (String) bundle.getSerializable(ConfirmationFragment.TRACKING_CODE_KEY);
            certificateProfile = (CertificateProfile) bundle.getSerializable("CERTIFICATE_PROFILE");
        }

        // Installs ViewPump's global font interceptor again each time this view is created, with
        // the default font loaded from the given asset path.
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(AttrIds.fontPath)
                .build();
        CalligraphyInterceptor interceptor = new CalligraphyInterceptor(config);
        ViewPump.init(ViewPump.builder().addInterceptor(interceptor).build());

        trackingCodeLabel = v.findViewById(IdRes.lblTrackingCode);
        // Shows the tracking code as stored; a null code shows as empty text.
        trackingCodeLabel.setText(trackingCode);

        nextButton = v.findViewById(IdRes.btn_approvalNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each accepted tap starts a new POST, creates a new RequestQueue and shows a new
                // progress dialog.
                DeviceUtils.disableViewFor500ms(v);
                try {
                    sendIsApprovedRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        previousButton = v.findViewById(IdRes.btn_approvalPre);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                showConfirmationFragment();
            }
        });


        // Play Hint
        AppCompatImageView ivHintPlayer = (AppCompatImageView) requireActivity().findViewById(IdRes.ivPlayHint);
        // The hint icon lives in the activity layout rather than this fragment's view, so it is
        // found through the activity. When auto-play is off the icon shows volume_off.
        if (!AppPreferences.getAutoPlayHint(requireContext())) {
            ivHintPlayer.setImageResource(DrawableRes.volume_off);
        }

        // Routes the icon's clicks to playOrStopHint, replacing any listener an earlier screen set
        // on the same activity view.
        requireActivity().findViewById(IdRes.ivPlayHint).setOnClickListener(this::playOrStopHint);
        // Initiate the handler and runnable
        handler = new Handler(Looper.getMainLooper());
        // Runs 2000 ms after view creation on the main looper. It plays only if the Next button is
        // still attached and auto-play is enabled, and it does so by clicking the hint icon
        // programmatically, so it follows the same path as a user tap.
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Only auto-play while the button is attached and hints are enabled
                if (nextButton.isAttachedToWindow()) {
                    if (AppPreferences.getAutoPlayHint(requireContext())) {
                        requireActivity().findViewById(IdRes.ivPlayHint).performClick();
                    }
                }
            }
        };

        // Post the delayed task
        handler.postDelayed(hintRunnable, 2000);

        return v;
    }

    /**
     * Removing the runnable stops the 2-second auto-play from firing after the user leaves.
     * handler is set in onCreateView, which runs before onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Remove the pending hint callback
        handler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }

    /**
     * HintPlayer.release() creates a player when none exists before releasing it, so calling it
     * from both onPause and onStop does not hit a null player.
     */
    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }

    public void playOrStopHint(View view) {
    }
}
