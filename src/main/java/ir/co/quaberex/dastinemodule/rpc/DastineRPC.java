/*
 * Base type for RPC messages tied to a WebSocket. Each command's Response copies the socket and
 * connection data from its Request, then fills in Result. askForPin blocks the calling thread
 * until one of three things happens: a PIN appears in ConnectionData, a null PIN turns into
 * AsyncResponseException, or the PIN window runs out. setResult(String) also manages the cached
 * PIN and wipes it for wrong-PIN and 91–99 results. Static factories build bare error replies, and
 * a main-looper handler shows toasts about the reader and the card.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.GeneralEnterPinActivity;
import ir.co.quaberex.dastinemodule.model.ConnectionData;

import exceptions.AsyncResponseException;
import exceptions.PinTimeoutException;

import smartcard.core.ErrorCode;

import app.resources.StyleIds;

import app.placeholder.EmptyPlaceholder;

import org.greenrobot.eventbus.EventBus;

import org.java_websocket.WebSocket;

public class DastineRPC<Req, Res> {
    /**
     * Because the field is transient, Gson neither writes nor reads the socket; it is filled by
     * setConnection or copyDataFromRequest.
     */
    @Expose(deserialize = false, serialize = false)
    protected transient WebSocket connection;
    @SerializedName("command")
    protected String command;
    @SerializedName("info")
    protected String info;
    /**
     * It defaults to "0", and that value is sent when a handler never stores a result.
     */
    @SerializedName("Result")
    protected String Result = "0";
    @SerializedName("tab")
    protected int tab = -1;
    /**
     * The JSON key is "certificate", not the field's own name.
     */
    @SerializedName("certificate")
    protected String src;
    @Expose(deserialize = false, serialize = false)
    protected transient ConnectionData connectionData;

    public static final DastineGeneralHandler globalHandler = new DastineGeneralHandler();
    /**
     * It runs on the main looper so that toasts can be raised from worker threads. Message codes
     * 2, 1 and 3 show card removed, reader permitted and reader not permitted; any other code
     * shows nothing.
     */
    private static final class DastineGeneralHandler extends Handler {
        public DastineGeneralHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.what == 2)
                StyleableToast.makeText(App.instance, "Card Removed", Toast.LENGTH_LONG, StyleIds.myToast_Is_Error).show();
            else if(msg.what == 1)
                StyleableToast.makeText(App.instance, "Reader Permitted", Toast.LENGTH_LONG, StyleIds.myToast_Is_Error).show();
            else if(msg.what == 3)
                StyleableToast.makeText(App.instance, "Reader Not Permitted", Toast.LENGTH_LONG, StyleIds.myToast_Is_Error).show();

            super.handleMessage(msg);
        }
    }

    protected void copyDataFromRequest(DastineRPC request) {
        // A null request leaves both fields unset.
        if(request != null) {
            connection = request.connection;
            connectionData = request.connectionData;
        }
    }

    /**
     * @noinspection ResultOfMethodCallIgnored
     */
    public static void askForPin(ConnectionData connectionData, String command) {
        try {
            // Polling happens only when requestPin returns true; otherwise the method returns at
            // once with whatever PIN is already stored.
            if (GeneralEnterPinActivity.requestPin(connectionData, command)) {
                // The PIN is checked every 250 ms for pinWindowTimeout seconds; for example, the
                // default of 20 s gives 20000 / 250 = 80 checks.
                for (long p = 0, wait = 250, pinWindowTimeout = (connectionData.config.getPinWindowTimeout() * 1000L), retries = pinWindowTimeout / wait; p < retries; p++) {
                    Thread.sleep(wait);

                    // A null PIN ends the wait by throwing AsyncResponseException, while a
                    // non-empty PIN ends it normally.
                    if (connectionData.pin == null)
                        throw new AsyncResponseException();
                    if (connectionData.pin.length() > 0)
                        break;
                }

                // If the PIN is still empty after every check, an EmptyPlaceholder event is posted
                // and then the timeout is thrown.
                if (null != connectionData.pin && connectionData.pin.length() == 0) {
                    EventBus.getDefault().post(new EmptyPlaceholder());
                    throw new PinTimeoutException();
                }
            }
        } catch (AsyncResponseException asyncResponseException) {
            // These two are rethrown ahead of the generic catch so that they reach the caller.
            throw asyncResponseException;
        } catch (PinTimeoutException pinTimeoutException) {
            throw pinTimeoutException;
        } catch (Exception e) {
            // Any other exception, such as an interrupted sleep, is only printed, and the caller
            // carries on with the current PIN.
            e.printStackTrace();
        }
    }

    /**
     * pinTimeOut, invalidSignature, notSupported and canceledByUser each build a bare response
     * that holds only the command and an error code, with no connection or connection data.
     */
    public static DastineRPC pinTimeOut(String command) {
        DastineRPC response = new DastineRPC();
        response.setCommand(command);
        response.setResult(ErrorCode.E_PIN_TIMEOUT.getCode());
        return response;
    }

    public static DastineRPC invalidSignature(String command) {
        DastineRPC response = new DastineRPC();
        response.setCommand(command);
        response.setResult(ErrorCode.E_SETCONFIG_INVALID_SIGNATURE.getCode());
        return response;
    }

    public static DastineRPC notSupported(String command) {
        DastineRPC response = new DastineRPC();
        response.setCommand(command);
        response.setResult(ErrorCode.E_NOT_SUPPORTED.getCode());
        return response;
    }

    public static DastineRPC canceledByUser(String command) {
        DastineRPC response = new DastineRPC();
        response.setCommand(command);
        response.setResult(ErrorCode.E_CANCLED_BY_USER.getCode());
        return response;
    }

    public WebSocket getConnection() {
        return connection;
    }

    public ConnectionData getConnectionData() {
        return connectionData;
    }

    public String getCommand() {
        return command;
    }

    public String getInfo() {
        return info;
    }

    public String getResult() {
        return Result;
    }

    public String getSrc() {
        return src;
    }

    public int getTab() {
        return tab;
    }

    public void setConnection(WebSocket connection) {
        this.connection = connection;
    }

    public void setConnectionData(ConnectionData connectionData) {
        this.connectionData = connectionData;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setResult(String result) {
        this.Result = result;
        // A wrong-PIN result, whether given as its numeric code or its name, clears the stored
        // PIN; connectionData must be set before such a result is stored.
        if (result != null) {
            if (result.equals(String.valueOf(ErrorCode.E_WRONG_PIN.getCode())) || result.equals(ErrorCode.E_WRONG_PIN.name()))
                connectionData.pin = "";
        }

        // For example, "95" parses to 95 and clears the PIN. Null or non-numeric results leave
        // resultCode at 0 and clear nothing.
        int resultCode = 0;
        try {
            resultCode = Integer.parseInt(result);
        } catch (Exception ignored) {
        }

        if (result != null && (resultCode < 100 && resultCode > 90)) {
            connectionData.pin = "";
        }
    }

    /**
     * Unlike the String overload, this one never touches the stored PIN.
     */
    public void setResult(int result) {
        this.Result = String.valueOf(result);
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }
}
