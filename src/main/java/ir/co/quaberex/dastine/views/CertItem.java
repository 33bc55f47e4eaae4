/*
 * Shows one certificate as a list row: its subject, issuer, expiry date and a coloured status,
 * plus action buttons that depend on that status. The constructor inflates the layout and wires
 * the button handlers through initViews. onBind then stores the certificate and sorts it into
 * exactly one of five states, and those flags decide which buttons are visible. Each button finds
 * the hosting activity at tap time and passes it the most recently bound certificate, so onBind
 * must run before any button is tapped. Tapping the row itself reaches the ResultCallback only
 * when one was given to the constructor.
 */
package ir.co.quaberex.dastine.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.co.quaberex.dastine.CertificateActivity;
import ir.co.quaberex.dastine.model.GenericAdapterView;
import ir.co.quaberex.dastine.DrawableRes;
import ir.co.quaberex.dastine.IdRes;
import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastinelib.Base64Encoder;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import certs.CertUtil;

import app.ui.ResultCallback;

import dates.JalaliDate;

import prirobex.X509Certificate2;
import prirobex.CertProvider;

public class CertItem extends RelativeLayout implements GenericAdapterView<X509Certificate2> {
    /**
     * Built when the field is initialised, but attached as the row's click listener only when the
     * constructor gets a non-null callback.
     */
    View.OnClickListener clickListener = this::onItemClick;
    TextView subjectView, issuerView, validDateView, statusView;
    ImageView lineImage;
    LinearLayout rootLayout, actionBar;
    Button activateButton, revokeButton, deleteButton, renewButton;
    /**
     * Stays null when no callback is passed, and then the row has no click listener.
     */
    ResultCallback listener;
    Context context;
    /**
     * The certificate from the last successful onBind; the row click and all four button handlers
     * read it, so it is null until then.
     */
    X509Certificate2 certificate;

    /**
     * After each onBind with a non-null certificate, exactly one of these is true; the button
     * visibility block in onBind reads them.
     */
    boolean revoked, inactive, expired, active, pendingExpired;

    // Disables the view briefly to prevent repeated clicks.
    public static void disableTemporarily(View view) {
        // The view is disabled at once and re-enabled 500 ms later through its message queue, so a
        // second tap in that window is not delivered; a tap at 0 ms makes the button usable again
        // at 500 ms.
        view.setEnabled(false);
        Runnable enableTask = new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        };
        view.postDelayed(enableTask, 500);
    }

    public CertItem(Context context) {
        // Passing a null callback means the row never gets a click listener.
        this(context, null);
    }

    public CertItem(Context context, ResultCallback listener) {
        super(context);
        this.context = context;
        // Runs before the callback is stored, so the inflated children exist before any listener
        // is attached.
        initViews();

        if (listener != null) {
            this.listener = listener;
            setOnClickListener(clickListener);
        }
    }

    private void onItemClick(View view) {
        listener.onResult(certificate);
    }

    /**
     * Converts notAfter to a JalaliDate and returns a fixed label followed by that date's string
     * form.
     */
    private String formatExpiry(X509Certificate certificate) {
        JalaliDate expiry = new JalaliDate(certificate.getNotAfter());
        String shamsi = new JalaliDate(certificate.getNotAfter()).toString();
        String miladi = new JalaliDate(certificate.getNotAfter()).toString();
        return "اعتبار تا تاریخ " + shamsi;
    }

    private void initViews() {
        // Passing true attaches the inflated children directly to this RelativeLayout, so the
        // findViewById calls below search inside this row.
        LayoutInflater.from(getContext()).inflate(R.layout.certificate_item, this, true);

        subjectView = findViewById(IdRes.tv_subject);
        issuerView = findViewById(IdRes.tv_issuer);
        validDateView = findViewById(IdRes.tv_valid_date);
        statusView = findViewById(IdRes.tv_status);
        rootLayout = findViewById(IdRes.root);

        actionBar = findViewById(IdRes.lnActionBar);
        activateButton = findViewById(IdRes.btnActivation);
        renewButton = findViewById(IdRes.btnRenew);
        revokeButton = findViewById(IdRes.btnRevoke);
        deleteButton = findViewById(IdRes.btnDelete);
        lineImage = findViewById(IdRes.imgLine);

        actionBar = findViewById(IdRes.lnActionBar);

        // Each handler looks up the activity at tap time and casts it to CertificateActivity, so
        // this row must be hosted by that activity or the cast throws.
        activateButton.setOnClickListener(v -> {
            try {
                disableTemporarily(activateButton);
                ((CertificateActivity) findActivity(context)).showActivationConfirm(certificate);
            } catch (CertificateEncodingException e) {
                // An encoding failure is only printed; the button still comes back after the 500
                // ms delay.
                e.printStackTrace();
            }
        });

        revokeButton.setOnClickListener(v -> {
            disableTemporarily(revokeButton);
            try {
                ((CertificateActivity) findActivity(context)).showRevokeConfirm(certificate);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        });

        renewButton.setOnClickListener(v -> {
            try {
                disableTemporarily(renewButton);
                ((CertificateActivity) findActivity(context)).showRenewalUnavailable(certificate);
            } catch (Exception e) {
                // Any Exception from the renewal call is caught here, not just encoding failures.
                e.printStackTrace();
            }
        });

        deleteButton.setOnClickListener(v -> {
            // This handler has no catch, so anything the delete confirmation throws reaches the
            // click dispatch.
            disableTemporarily(deleteButton);
            ((CertificateActivity) findActivity(context)).showDeleteConfirm(certificate);
        });
    }


    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers through getBaseContext until it reaches an Activity. A
        // null context skips the loop and null is returned; a chain that ends in a context that is
        // neither throws on the cast.
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }

    public boolean isActionBarVisible() {
        // Both INVISIBLE and GONE count as hidden.
        return actionBar.getVisibility() == VISIBLE;
    }

    public void showActionBar() {
        actionBar.setVisibility(VISIBLE);
    }

    public void hideActionBar() {
        actionBar.setVisibility(INVISIBLE);
        actionBar.setVisibility(GONE);
    }


    @Override
    public void onBind(X509Certificate2 certificate, int position, Object extra) {
        // A null certificate leaves every field and view as the previous bind set them.
        if (certificate == null)
            return;
        this.certificate = certificate;

        // Each text is set only when its source is non-null; otherwise the row keeps the text from
        // its previous bind.
        if (certificate.getCertificate().getSubjectDN() != null)
            subjectView.setText(CertUtil.getSubject(certificate.getCertificate()));

        if (certificate.getCertificate().getIssuerDN() != null)
            issuerView.setText(CertUtil.getIssuer(certificate.getCertificate()));

        if (certificate.getCertificate().getNotAfter() != null)
            validDateView.setText(formatExpiry(certificate.getCertificate()));

        // The order of checks sets precedence: revoked, then getStatus false, then expired, then
        // expiring soon, then active. A revoked certificate that has also expired therefore shows
        // "Revoked".
        if (certificate.isRevoked()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String red = "Revoked";
            SpannableString redSpannable = new SpannableString(red);
            redSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, red.length(), 0);
            builder.append("Status: ");
            builder.append(redSpannable);
            statusView.setText(builder, TextView.BufferType.SPANNABLE);

            inactive = false;
            expired = false;
            pendingExpired = false;
            revoked = true;
            active = false;
        } else if (!certificate.getStatus()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String red = "Inactive";
            SpannableString redSpannable = new SpannableString(red);
            redSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, red.length(), 0);
            builder.append("Status: ");
            builder.append(redSpannable);
            statusView.setText(builder, TextView.BufferType.SPANNABLE);

            inactive = true;
            expired = false;
            revoked = false;
            pendingExpired = false;
            active = false;
        } else if (!Base64Encoder.isNotExpired(certificate.getCertificate())) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String red = "Expired";
            SpannableString redSpannable = new SpannableString(red);
            redSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, red.length(), 0);
            builder.append("Status: ");
            builder.append(redSpannable);
            statusView.setText(builder, TextView.BufferType.SPANNABLE);

            inactive = false;
            expired = true;
            pendingExpired = false;
            revoked = false;
            active = false;
        } else if (Base64Encoder.isExpiringSoon(certificate.getCertificate())) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String red = "Pending Expired";
            SpannableString redSpannable = new SpannableString(red);
            redSpannable.setSpan(new ForegroundColorSpan(Color.rgb(255, 165, 0)), 0, red.length(), 0);
            builder.append("Status: ");
            builder.append(redSpannable);
            statusView.setText(builder, TextView.BufferType.SPANNABLE);

            inactive = false;
            expired = false;
            pendingExpired = true;
            revoked = false;
            active = false;

        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String red = "Active";
            SpannableString redSpannable = new SpannableString(red);
            redSpannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, red.length(), 0);
            builder.append("Status: ");
            builder.append(redSpannable);
            statusView.setText(builder, TextView.BufferType.SPANNABLE);

            inactive = false;
            expired = false;
            pendingExpired = false;
            revoked = false;
            active = true;
        }

        // Certificates from the IDIN provider hide all four buttons and the divider image,
        // whatever their status.
        if (certificate.getProvider().equals(CertProvider.IDIN)) {
            activateButton.setVisibility(GONE);
            renewButton.setVisibility(GONE);
            revokeButton.setVisibility(GONE);
            deleteButton.setVisibility(GONE);
            lineImage.setVisibility(GONE);
        } else {
            // Active shows revoke only; inactive shows activate and revoke; expired and revoked
            // show delete only; expiring soon shows renew and revoke.
            if (active) {
                renewButton.setVisibility(GONE);
                activateButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                revokeButton.setVisibility(VISIBLE);
            } else if (inactive) {
                renewButton.setVisibility(GONE);
                activateButton.setVisibility(VISIBLE);
                deleteButton.setVisibility(GONE);
                revokeButton.setVisibility(VISIBLE);
            } else if (expired) {
                renewButton.setVisibility(GONE);
                activateButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                revokeButton.setVisibility(GONE);
            } else if (pendingExpired) {
                renewButton.setVisibility(VISIBLE);
                activateButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                revokeButton.setVisibility(VISIBLE);
            } else if (revoked) {
                renewButton.setVisibility(GONE);
                activateButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                revokeButton.setVisibility(GONE);
            }
        }

        // The background depends on CertUtil.isValid alone, independently of the status branch
        // chosen above.
        rootLayout.setBackgroundResource(CertUtil.isValid(certificate.getCertificate())
                ? DrawableRes.border_cluster
                : DrawableRes.border_cluster_warning);
    }
}
