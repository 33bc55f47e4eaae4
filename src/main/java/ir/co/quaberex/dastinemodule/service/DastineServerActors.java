/*
 * Turns each JSON text message from a WebSocket peer into a JSON reply string, running the work on
 * RxJava's io scheduler and delivering the result on the Android main thread. The class is a
 * lazily created singleton: init must run once before getInstance returns anything but null, and
 * its Gson instance is shared by every call. handleMessage wraps calculateResponse in a Single.
 * calculateResponse reads the command member, rejects the message if the connection's config fails
 * validation, then picks a Request/Response pair by exact command name. That Request is filled
 * from the whole payload, the connection context is attached to both objects, and the Response is
 * serialized back with the same Gson.
 */
package ir.co.quaberex.dastinemodule.service;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.Base64ToUnicode;
import ir.co.quaberex.dastinemodule.rpc.ChangePIN;
import ir.co.quaberex.dastinemodule.rpc.CheckResult;
import ir.co.quaberex.dastinemodule.rpc.CheckToken;
import ir.co.quaberex.dastinemodule.rpc.CmsDecrypt;
import ir.co.quaberex.dastinemodule.rpc.CmsSign;
import ir.co.quaberex.dastinemodule.rpc.DastineIsAlive;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.rpc.FindCertificateFromToken;
import ir.co.quaberex.dastinemodule.rpc.GenerateKeyPairAndCertificateRequestOnSelectedCertificate;
import ir.co.quaberex.dastinemodule.rpc.GetSelectedCertificate;
import ir.co.quaberex.dastinemodule.rpc.GetVersion;
import ir.co.quaberex.dastinemodule.rpc.ImportCertificateFromFileToToken;
import ir.co.quaberex.dastinemodule.rpc.ImportIssuedCertificate;
import ir.co.quaberex.dastinemodule.rpc.ImportIssuedCertificateOnSelectedCertificate;
import ir.co.quaberex.dastinemodule.rpc.ReadCustomField;
import ir.co.quaberex.dastinemodule.rpc.ReadExtendedPrintedData;
import ir.co.quaberex.dastinemodule.rpc.ReadFaceImage;
import ir.co.quaberex.dastinemodule.rpc.ReadFingerprintImage;
import ir.co.quaberex.dastinemodule.rpc.ReadIDinCardsSerialNumber;
import ir.co.quaberex.dastinemodule.rpc.ReadPrintedData;
import ir.co.quaberex.dastinemodule.rpc.ReadSerialNumber;
import ir.co.quaberex.dastinemodule.rpc.ReadSignatureImage;
import ir.co.quaberex.dastinemodule.rpc.ReadValidationData;
import ir.co.quaberex.dastinemodule.rpc.Reset;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromFileBySubject;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromFileByUI;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromTokenBySubject;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromTokenByUI;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromWindowsBySubject;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromWindowsByUI;
import ir.co.quaberex.dastinemodule.rpc.SetConfig;
import ir.co.quaberex.dastinemodule.rpc.SetIDinCard;
import ir.co.quaberex.dastinemodule.rpc.SetIDinCardIndexForIssuance;
import ir.co.quaberex.dastinemodule.rpc.SetTokenInsertEvent;
import ir.co.quaberex.dastinemodule.rpc.SetTokenRemoveEvent;
import ir.co.quaberex.dastinemodule.rpc.Sign;
import ir.co.quaberex.dastinemodule.rpc.UnblockPIN;
import ir.co.quaberex.dastinemodule.rpc.UnicodeToBase64;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.java_websocket.WebSocket;

/**
 * One process-wide dispatcher; its only state is the Gson it was created with, so calls from
 * different connections share nothing else here.
 */
public final class DastineServerActors {

    /**
     * Null until init runs, then fixed for the life of the process; it is read and written only
     * inside the two synchronized static methods, which share the class lock.
     */
    private static DastineServerActors instance;
    /**
     * Every request parse and every reply serialization goes through this instance, so its
     * settings decide how incoming members map to Request fields and how Response fields are
     * written.
     */
    private final Gson gson;

    /**
     * Private so that init is the only way to create an instance.
     */
    private DastineServerActors(Gson gson) {
        this.gson = gson;
    }

    /**
     * Creates the instance on the first call only; later calls return that same object and ignore
     * their argument. For example, init(a) followed by init(b) keeps a as the Gson in use.
     */
    public static synchronized DastineServerActors init(Gson gson) {
        if (instance == null)
            instance = new DastineServerActors(gson);
        return instance;
    }

    /**
     * Returns null if init has not run yet. Because it is synchronized, a caller on another thread
     * sees the instance that init stored.
     */
    public static synchronized DastineServerActors getInstance() {
        return instance;
    }

    /**
     * Builds a cold Single: nothing runs until it is subscribed, and each subscription runs
     * calculateResponse again on the same payload, so a second subscribe repeats the whole
     * command.
     */
    public Single<String> handleMessage(final String payload,
                           final WebSocket connection,
                           final ConnectionData connectionData) {
        // Any exception thrown while parsing or handling the command reaches the subscriber as an
        // error. RxJava 3 also signals a NullPointerException when the callable returns null,
        // which is how a null or empty payload arrives. The work runs on the io scheduler; the
        // result is delivered on the Android main thread.
        return Single.fromCallable(new Callable<String>() {
             @Override
             public String call() {
                // Connection and connectionData are passed through unchanged, so every branch
                // below sees the same objects the caller gave.
                return calculateResponse(payload, connection, connectionData);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Parses the payload twice: first into a generic tree to find the command name, then into the
     * typed Request class chosen by that name. The returned string is the JSON of either a
     * rejection, a not-supported reply, or the chosen Response.
     */
    private String calculateResponse(String payload,
                                     WebSocket connection,
                                     ConnectionData connectionData) {
        // Guard for the null and zero-length cases only; text made of whitespace, or text that is
        // not JSON, still reaches the parser below.
        if (payload == null || payload.length() == 0) return null;
        // The parser throws on malformed JSON, getAsJsonObject throws when the top level is an
        // array or primitive, and a missing command member makes get return null so the next call
        // throws. All of these end up as the Single's error. A numeric command such as 5 is read
        // as the string "5" and then falls to the default branch.
        String command = new JsonParser().parse(payload)
                .getAsJsonObject()
                .get("command")
                .getAsString();

        // reject the request when the connection's config did not pass validation
        if (connectionData != null && connectionData.config != null && !connectionData.config.isValid()) {
            // This check runs before the switch, so an unknown command on a connection with an
            // invalid config gets this reply rather than notSupported. When connectionData or its
            // config is null, no check happens and the message is handled normally. The reply
            // still names the parsed command.
            return gson.toJson(DastineRPC.invalidSignature(command));
        }

        // Java string switch matches by equals, so names are case-sensitive and exact: "Sign"
        // selects a branch, while "sign" or " Sign" goes to default.
        switch (command) {
            // Each branch below repeats these same steps, differing only in the nested
            // Request/Response classes and the name literal.
            case "GetVersion": {
                // The full payload, including its command member, is read into the Request type.
                // Gson skips JSON members that have no matching field, and leaves fields that have
                // no member at their default values.
                GetVersion.Request req = gson.fromJson(payload, GetVersion.Request.class);
                // The connection and its data do not come from the JSON, so they are attached
                // after deserialization. They are attached before the Response is constructed, so
                // the request already carries them when it is passed to the Response constructor.
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                // The Response is built from the filled request. Typing it as DastineRPC with the
                // matching Request and Response pair lets the compiler reject a response class
                // paired with the wrong request class.
                DastineRPC<GetVersion.Request, GetVersion.Response> res = new GetVersion.Response(req);
                // This literal is the name written back in the reply. It must match the case
                // label, or the peer would see a different command name than it sent.
                res.setCommand("GetVersion");
                // The response gets the same connection context as the request, after
                // construction, so these values replace any that the constructor may have set.
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                // Serialization happens last, after every setter has run, so whatever the object
                // holds at this point is what the peer receives.
                return gson.toJson(res);
            }
            // Same steps as GetVersion. A payload {"command":"DastineIsAlive"} with no other
            // members still deserializes, because Gson leaves unmatched fields at their defaults.
            case "DastineIsAlive": {
                DastineIsAlive.Request req = gson.fromJson(payload, DastineIsAlive.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<DastineIsAlive.Request, DastineIsAlive.Response> res = new DastineIsAlive.Response(req);
                res.setCommand("DastineIsAlive");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // The insert and remove event commands are separate labels, and each is paired only
            // with its own Request and Response classes.
            case "SetTokenInsertEvent": {
                SetTokenInsertEvent.Request req = gson.fromJson(payload, SetTokenInsertEvent.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SetTokenInsertEvent.Request, SetTokenInsertEvent.Response> res = new SetTokenInsertEvent.Response(req);
                res.setCommand("SetTokenInsertEvent");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "SetTokenRemoveEvent": {
                SetTokenRemoveEvent.Request req = gson.fromJson(payload, SetTokenRemoveEvent.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SetTokenRemoveEvent.Request, SetTokenRemoveEvent.Response> res = new SetTokenRemoveEvent.Response(req);
                res.setCommand("SetTokenRemoveEvent");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // Adding a command means adding an import, a case label, both nested class names and a
            // setCommand literal that all agree. Leaving out the case makes the command fall
            // through to notSupported.
            case "FindCertificateFromToken": {
                FindCertificateFromToken.Request req = gson.fromJson(payload, FindCertificateFromToken.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<FindCertificateFromToken.Request, FindCertificateFromToken.Response> res = new FindCertificateFromToken.Response(req);
                res.setCommand("FindCertificateFromToken");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // For {"command":"Sign", ...}, Sign.Request is read from that same text, so all of its
            // other fields come from the same JSON object that named the command.
            case "Sign": {
                Sign.Request req = gson.fromJson(payload, Sign.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<Sign.Request, Sign.Response> res = new Sign.Response(req);
                res.setCommand("Sign");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // CmsSign and Sign are distinct labels; because matching is exact, a payload selects
            // only one of them.
            case "CmsSign": {
                CmsSign.Request req = gson.fromJson(payload, CmsSign.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<CmsSign.Request, CmsSign.Response> res = new CmsSign.Response(req);
                res.setCommand("CmsSign");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // As in every branch, an exception thrown while building the request or the response
            // propagates out of calculateResponse and becomes the Single's error.
            case "CmsDecrypt": {
                CmsDecrypt.Request req = gson.fromJson(payload, CmsDecrypt.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<CmsDecrypt.Request, CmsDecrypt.Response> res = new CmsDecrypt.Response(req);
                res.setCommand("CmsDecrypt");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // UnicodeToBase64 and Base64ToUnicode are mirror-named but separate branches with
            // their own classes; the reply name always follows the label matched.
            case "UnicodeToBase64": {
                UnicodeToBase64.Request req = gson.fromJson(payload, UnicodeToBase64.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<UnicodeToBase64.Request, UnicodeToBase64.Response> res = new UnicodeToBase64.Response(req);
                res.setCommand("UnicodeToBase64");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "Base64ToUnicode": {
                Base64ToUnicode.Request req = gson.fromJson(payload, Base64ToUnicode.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<Base64ToUnicode.Request, Base64ToUnicode.Response> res = new Base64ToUnicode.Response(req);
                res.setCommand("Base64ToUnicode");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // The connection context is attached here exactly as in the branches above; nothing is
            // shared between branches except the Gson and the two passed-in objects.
            case "CheckToken": {
                CheckToken.Request req = gson.fromJson(payload, CheckToken.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<CheckToken.Request, CheckToken.Response> res = new CheckToken.Response(req);
                res.setCommand("CheckToken");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // Each call builds new Request and Response objects; nothing from an earlier message
            // is kept by this class.
            case "Reset": {
                Reset.Request req = gson.fromJson(payload, Reset.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<Reset.Request, Reset.Response> res = new Reset.Response(req);
                res.setCommand("Reset");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // The config validation above reads connectionData.config before this branch runs, so
            // this command is also refused whenever the current config is invalid.
            case "SetConfig": {
                SetConfig.Request req = gson.fromJson(payload, SetConfig.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SetConfig.Request, SetConfig.Response> res = new SetConfig.Response(req);
                res.setCommand("SetConfig");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // The reading commands from here to ReadValidationData follow the same steps; only
            // their nested class pair and literal differ.
            case "ReadPrintedData": {
                ReadPrintedData.Request req = gson.fromJson(payload, ReadPrintedData.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadPrintedData.Request, ReadPrintedData.Response> res = new ReadPrintedData.Response(req);
                res.setCommand("ReadPrintedData");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ReadExtendedPrintedData": {
                ReadExtendedPrintedData.Request req = gson.fromJson(payload, ReadExtendedPrintedData.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadExtendedPrintedData.Request, ReadExtendedPrintedData.Response> res = new ReadExtendedPrintedData.Response(req);
                res.setCommand("ReadExtendedPrintedData");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ReadSignatureImage": {
                ReadSignatureImage.Request req = gson.fromJson(payload, ReadSignatureImage.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadSignatureImage.Request, ReadSignatureImage.Response> res = new ReadSignatureImage.Response(req);
                res.setCommand("ReadSignatureImage");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ReadFaceImage": {
                ReadFaceImage.Request req = gson.fromJson(payload, ReadFaceImage.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadFaceImage.Request, ReadFaceImage.Response> res = new ReadFaceImage.Response(req);
                res.setCommand("ReadFaceImage");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ReadFingerprintImage": {
                ReadFingerprintImage.Request req = gson.fromJson(payload, ReadFingerprintImage.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadFingerprintImage.Request, ReadFingerprintImage.Response> res = new ReadFingerprintImage.Response(req);
                res.setCommand("ReadFingerprintImage");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // A member in the payload whose name does not match a ReadCustomField.Request field is
            // ignored by Gson rather than raising an error.
            case "ReadCustomField": {
                ReadCustomField.Request req = gson.fromJson(payload, ReadCustomField.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadCustomField.Request, ReadCustomField.Response> res = new ReadCustomField.Response(req);
                res.setCommand("ReadCustomField");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ReadValidationData": {
                ReadValidationData.Request req = gson.fromJson(payload, ReadValidationData.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadValidationData.Request, ReadValidationData.Response> res = new ReadValidationData.Response(req);
                res.setCommand("ReadValidationData");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // UnblockPIN and ChangePIN go through the same invalid-config gate as the other
            // commands, because that gate runs before the switch.
            case "UnblockPIN": {
                UnblockPIN.Request req = gson.fromJson(payload, UnblockPIN.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<UnblockPIN.Request, UnblockPIN.Response> res = new UnblockPIN.Response(req);
                res.setCommand("UnblockPIN");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ChangePIN": {
                ChangePIN.Request req = gson.fromJson(payload, ChangePIN.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ChangePIN.Request, ChangePIN.Response> res = new ChangePIN.Response(req);
                res.setCommand("ChangePIN");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // ReadSerialNumber and ReadIDinCardsSerialNumber are matched as whole strings, so the
            // shorter name never selects the longer one's branch.
            case "ReadSerialNumber": {
                ReadSerialNumber.Request req = gson.fromJson(payload, ReadSerialNumber.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadSerialNumber.Request, ReadSerialNumber.Response> res = new ReadSerialNumber.Response(req);
                res.setCommand("ReadSerialNumber");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ReadIDinCardsSerialNumber": {
                ReadIDinCardsSerialNumber.Request req = gson.fromJson(payload, ReadIDinCardsSerialNumber.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ReadIDinCardsSerialNumber.Request, ReadIDinCardsSerialNumber.Response> res = new ReadIDinCardsSerialNumber.Response(req);
                res.setCommand("ReadIDinCardsSerialNumber");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // The six SelectCertificate branches differ only in class pair and literal; the label
            // names the source and the selection mode together.
            case "SelectCertificateFromFileBySubject": {
                SelectCertificateFromFileBySubject.Request req = gson.fromJson(payload, SelectCertificateFromFileBySubject.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SelectCertificateFromFileBySubject.Request, SelectCertificateFromFileBySubject.Response> res = new SelectCertificateFromFileBySubject.Response(req);
                res.setCommand("SelectCertificateFromFileBySubject");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "SelectCertificateFromFileByUI": {
                SelectCertificateFromFileByUI.Request req = gson.fromJson(payload, SelectCertificateFromFileByUI.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SelectCertificateFromFileByUI.Request, SelectCertificateFromFileByUI.Response> res = new SelectCertificateFromFileByUI.Response(req);
                res.setCommand("SelectCertificateFromFileByUI");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "SelectCertificateFromTokenBySubject": {
                SelectCertificateFromTokenBySubject.Request req = gson.fromJson(payload, SelectCertificateFromTokenBySubject.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SelectCertificateFromTokenBySubject.Request, SelectCertificateFromTokenBySubject.Response> res = new SelectCertificateFromTokenBySubject.Response(req);
                res.setCommand("SelectCertificateFromTokenBySubject");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "SelectCertificateFromTokenByUI": {
                SelectCertificateFromTokenByUI.Request req = gson.fromJson(payload, SelectCertificateFromTokenByUI.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SelectCertificateFromTokenByUI.Request, SelectCertificateFromTokenByUI.Response> res = new SelectCertificateFromTokenByUI.Response(req);
                res.setCommand("SelectCertificateFromTokenByUI");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "SelectCertificateFromWindowsBySubject": {
                SelectCertificateFromWindowsBySubject.Request req = gson.fromJson(payload, SelectCertificateFromWindowsBySubject.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SelectCertificateFromWindowsBySubject.Request, SelectCertificateFromWindowsBySubject.Response> res = new SelectCertificateFromWindowsBySubject.Response(req);
                res.setCommand("SelectCertificateFromWindowsBySubject");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "SelectCertificateFromWindowsByUI": {
                SelectCertificateFromWindowsByUI.Request req = gson.fromJson(payload, SelectCertificateFromWindowsByUI.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SelectCertificateFromWindowsByUI.Request, SelectCertificateFromWindowsByUI.Response> res = new SelectCertificateFromWindowsByUI.Response(req);
                res.setCommand("SelectCertificateFromWindowsByUI");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // GetSelectedCertificate receives the same connectionData object as the selection
            // commands above, so any state kept in that object is visible to it.
            case "GetSelectedCertificate": {
                GetSelectedCertificate.Request req = gson.fromJson(payload, GetSelectedCertificate.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<GetSelectedCertificate.Request, GetSelectedCertificate.Response> res = new GetSelectedCertificate.Response(req);
                res.setCommand("GetSelectedCertificate");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // SetIDinCardIndexForIssuance and SetIDinCard share a prefix but are exact, separate
            // labels.
            case "SetIDinCardIndexForIssuance": {
                SetIDinCardIndexForIssuance.Request req = gson.fromJson(payload, SetIDinCardIndexForIssuance.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SetIDinCardIndexForIssuance.Request, SetIDinCardIndexForIssuance.Response> res = new SetIDinCardIndexForIssuance.Response(req);
                res.setCommand("SetIDinCardIndexForIssuance");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "SetIDinCard": {
                SetIDinCard.Request req = gson.fromJson(payload, SetIDinCard.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<SetIDinCard.Request, SetIDinCard.Response> res = new SetIDinCard.Response(req);
                res.setCommand("SetIDinCard");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // The three import branches each bind their own Request class, so a payload is always
            // read with the field layout of the command it names.
            case "ImportIssuedCertificate": {
                ImportIssuedCertificate.Request req = gson.fromJson(payload, ImportIssuedCertificate.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ImportIssuedCertificate.Request, ImportIssuedCertificate.Response> res = new ImportIssuedCertificate.Response(req);
                res.setCommand("ImportIssuedCertificate");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ImportCertificateFromFileToToken": {
                ImportCertificateFromFileToToken.Request req = gson.fromJson(payload, ImportCertificateFromFileToToken.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ImportCertificateFromFileToToken.Request, ImportCertificateFromFileToToken.Response> res = new ImportCertificateFromFileToToken.Response(req);
                res.setCommand("ImportCertificateFromFileToToken");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            case "ImportIssuedCertificateOnSelectedCertificate": {
                ImportIssuedCertificateOnSelectedCertificate.Request req = gson.fromJson(payload, ImportIssuedCertificateOnSelectedCertificate.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<ImportIssuedCertificateOnSelectedCertificate.Request, ImportIssuedCertificateOnSelectedCertificate.Response> res = new ImportIssuedCertificateOnSelectedCertificate.Response(req);
                res.setCommand("ImportIssuedCertificateOnSelectedCertificate");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // This is the longest label; a name that differs from it by one character falls
            // through to default.
            case "GenerateKeyPairAndCertificateRequestOnSelectedCertificate": {
                GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Request req = gson.fromJson(payload, GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Request, GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Response> res = new GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Response(req);
                res.setCommand("GenerateKeyPairAndCertificateRequestOnSelectedCertificate");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            // The last named command; any name not matched by a label above continues to default.
            case "CheckResult": {
                CheckResult.Request req = gson.fromJson(payload, CheckResult.Request.class);
                req.setConnection(connection);
                req.setConnectionData(connectionData);
                DastineRPC<CheckResult.Request, CheckResult.Response> res = new CheckResult.Response(req);
                res.setCommand("CheckResult");
                res.setConnection(connection);
                res.setConnectionData(connectionData);

                return gson.toJson(res);
            }
            default: {
                // An unmatched name gives a normal reply value rather than an error, unlike an
                // empty payload. For example, {"command":"Foo"} returns the serialized
                // notSupported("Foo").
                return gson.toJson(DastineRPC.notSupported(command));
            }
        }
    }
}
