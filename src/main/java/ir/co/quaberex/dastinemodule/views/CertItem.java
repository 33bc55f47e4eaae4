/*
 * A list row that shows one certificate's subject, issuer and expiry date, and swaps its border to
 * a warning style when the certificate is not valid. The constructor inflates the row and fixes
 * its width. bind fills the row and stores the certificate, which a tap later hands to the
 * callback given at construction, if there is one.
 */
package ir.co.quaberex.dastinemodule.views;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import certs.CertUtil;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

import app.ui.ResultCallback;

import prirobex.X509Certificate2;

public class CertItem extends RelativeLayout {


    X509Certificate2 certificate;
    ResultCallback itemListener;
    View.OnClickListener clickListener = this::onItemClicked;


    Context context;
    LinearLayout rootLayout;
    TextView subjectView;
    TextView issuerView;
    TextView validDateView;





    public CertItem(Context context) {
        this(context, null);
    }

    /**
     * Reads the window service through the context field, so the constructor must assign that
     * field before calling this.
     */
    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.cert_item, this, true);
        subjectView = (TextView) findViewById(ViewIds.tv_subject);
        issuerView = (TextView) findViewById(ViewIds.tv_issuer);
        validDateView = (TextView) findViewById(ViewIds.tv_valid_date);
        rootLayout = (LinearLayout) findViewById(ViewIds.root);
        float scale = getResources().getDisplayMetrics().density;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        // The row width is the display width minus 45 times the rounded density. For example, 1080
        // px at density 2.75 gives 1080 - 45*3 = 945 px.
        width = width - (45 * Math.round(scale));

        view.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT));
    }


    public CertItem(Context context, ResultCallback callback) {
        super(context);
        this.context = context;
        initViews();

        // The tap listener is attached only when a callback is given, so onItemClicked never runs
        // with a null itemListener.
        if (callback != null) {
            this.itemListener = callback;
            setOnClickListener(clickListener);
        }


    }


    public void bind(X509Certificate2 certificate, int viewType, Object param) {

        // A null certificate returns early and leaves the row's earlier content in place. Each
        // text below is set only when its source field is non-null, so otherwise it keeps its
        // previous text.
        if (certificate == null)
            return;

        this.certificate = certificate;

        if (certificate.getCertificate().getSubjectDN() != null) {
            subjectView.setText(CertUtil.getSubject(certificate.getCertificate()));
        }

        if (certificate.getCertificate().getIssuerDN() != null) {
            issuerView.setText(CertUtil.getIssuer(certificate.getCertificate()));
        }

        if (certificate.getCertificate().getNotAfter() != null) {
            validDateView.setText(CertUtil.getValidDate(certificate.getCertificate()));
        }

        if (CertUtil.isValid(certificate.getCertificate()))
            rootLayout.setBackgroundResource(DrawableIds.border_cluster);
        else
            rootLayout.setBackgroundResource(DrawableIds.border_cluster_warning);
    }

    /**
     * Reports the certificate from the latest bind that got past the null check.
     */
    private void onItemClicked(View view) {
        itemListener.onResult(certificate);
    }


}
