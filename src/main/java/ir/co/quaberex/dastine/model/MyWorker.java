/*
 * Runs as a WorkManager task that reads the "owner" and "url" strings from its input data and
 * opens a confirmation dialog for the owner. The dialog is built from sign_confirmation_layout,
 * its message text is set from the owner name, and its cancel button closes it. doWork reports
 * success once the dialog has been shown.
 */
package ir.co.quaberex.dastine.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.IdRes;

public class MyWorker extends Worker {

    private static final String TAG = "MyWorker";
    /**
     * The dialog is created with this stored context.
     */
    private final Context mContext;

    public MyWorker(Context c, WorkerParameters workerParams) {
        super(c, workerParams);
        mContext = c;
    }

    @NonNull
    @Override
    public Result doWork() {

        // Data.getString returns null for a missing key, and a null name is joined into the
        // message as the text "null".
        Data data = getInputData();
        String name = data.getString("owner");
        String address = data.getString("url");



        showSignDialog(name, address);
        // Success is returned right after show(), without waiting for either button.
        return Result.success();
    }


    public void showSignDialog(String name, String address) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.sign_confirmation_layout);
        Button btn_cancel = (Button) dialog.findViewById(IdRes.btn_cancel);
        Button btn_ok = (Button) dialog.findViewById(IdRes.btn_ok);
        TextView txtSignReqMes = (TextView) dialog.findViewById(IdRes.txtSignReqMes);

        // The owner name is placed before the fixed message text.
        txtSignReqMes.setText(name + "درخواست امضا از طرف: ");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        dialog.show();
    }

}
