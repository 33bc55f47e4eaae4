/*
 * Runs a client-side payment flow against a remote payment API and reports each outcome to the
 * caller's Handler. Each network method builds a request object and serializes it to JSON. It
 * signs the JSON bytes with SHA1-RSA through DeviceUtils and enqueues an asynchronous Retrofit
 * call, whose callback posts a coded Message. The in-app path has two steps:
 * requestInAppPaymentOtp stores the server's order id in the orderId field, and submitInAppPayment
 * later sends that stored id. paymentCode is shared state: it is loaded from preferences at
 * construction, then overwritten and persisted whenever a validation, confirmation or in-app
 * payment succeeds.
 */
package ir.co.quaberex.dastine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.co.quaberex.dastine.model.webservice.GetPaymentTokenRequest;
import ir.co.quaberex.dastine.model.webservice.InAppPayRequest;
import ir.co.quaberex.dastine.model.webservice.InAppPaymentOtpRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentApi;
import ir.co.quaberex.dastine.model.webservice.PaymentConfirmRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidRequest;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidResponse;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.GetPaymentTokenResult;
import ir.co.quaberex.dastine.model.webservice.results.InAppPayResponse;
import ir.co.quaberex.dastine.model.webservice.results.InAppPaymentOtpResponse;
import ir.co.quaberex.dastine.model.webservice.results.PaymentConfirmResult;
import ir.co.quaberex.dastine.util.CertificateHelper;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import xml.XmlUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import prirobex.CertificateProfile;
import prirobex.CryptoUtils;
import prirobex.UserData;

/**
 * Sends every network outcome to the handler as a Message whose what code names the call and its
 * result. The codes are 1/2 for the OTP request, 3/4 for the in-app payment, 5/6 for
 * validateOrderPayment, 7/8 for validatePayment, 9/10 for the payment token and 11/12 for
 * confirmation. Code 7 is also sent when validatePayment fails in transport, with the exception
 * message as obj.
 */
public class PaymentManager {
    private final Context context;
    private final Handler handler;
    private final String apiKey;
    /**
     * paymentCode is the string form of the last order id a successful call returned. It starts as
     * whatever loadPaymentCode finds, which is null if nothing was saved.
     */
    private String token, paymentCode;
    /**
     * Written only by the success callbacks of requestInAppPaymentOtp and submitInAppPayment, and
     * read by submitInAppPayment. It stays 0 until one of those callbacks runs.
     */
    private int orderId;
    private final String license;
    /**
     * Shared signer for the OTP, validation and in-app methods. confirmPayment and
     * getPaymentToken2 create a fresh DeviceUtils for each call instead.
     */
    private DeviceUtils encoder;
    private Gson gson;

    public PaymentManager(String apiKey, Context context, Handler handler) {
        this.apiKey = apiKey;
        this.context = context;
        this.handler = handler;
        // The stored value is an XML fragment, and the license is the text between its license
        // tags. A missing preference yields the empty string, which is what gets passed to
        // getBetween.
        SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
        String xmlLicense = prefs.getString("APP_LICENSE", "");
        String extractedLicense = XmlUtils.getBetween(xmlLicense, "<license>", "</license>");
        this.license = extractedLicense;
        // Must run after context is assigned above, because loadPaymentCode reads
        // SharedPreferences through it.
        this.paymentCode = loadPaymentCode();
        this.encoder = new DeviceUtils();
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    public String getToken() {
        return this.token;
    }

    public void confirmPayment(String paymentCode, String orderId, String token) {
        PaymentConfirmRequest paymentConfirmRequest = new PaymentConfirmRequest(paymentCode, orderId, token);

        // The signature covers exactly these JSON bytes in UTF-8. Newlines, carriage returns and
        // tabs are stripped from the signed output so it can travel as a single-line HTTP header
        // value.
        String jsonConfirm = new Gson().toJson(paymentConfirmRequest);
        String sigConfirm = new DeviceUtils().signSha1Rsa(jsonConfirm.getBytes(StandardCharsets.UTF_8))
                .replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        // customerCode is the signer id number, a hyphen, then the stored license. For example, id
        // 123 and license ABC give 123-ABC. The same composition is used by every call except
        // getPaymentToken2.
        headers.put("customerCode", SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(context));
        headers.put("signature", sigConfirm);


        Call<PaymentConfirmResult> confirmResultCall = RetrofitHelper.INSTANCE
                .getInstance().create(PaymentApi.class).paymentConfirmation(headers, paymentConfirmRequest);

        confirmResultCall.enqueue(new Callback<PaymentConfirmResult>() {
            @Override
            public void onResponse(Call<PaymentConfirmResult> call, Response<PaymentConfirmResult> response) {
                if (response != null) {
                    // The body flag is consulted only after the HTTP status is successful. Both
                    // must hold for the confirmation to count.
                    if (response.isSuccessful() && response.body().getIsSuccess()) {
                        // The confirmed order id replaces paymentCode and is persisted before the
                        // handler is told. A handler that calls getPaymentCode on code 12
                        // therefore sees the new value.
                        PaymentManager.this.paymentCode = String.valueOf(response.body().getOrderId());
                        StorageHelper.savePaymentCode(PaymentManager.this.paymentCode, context);
                        Message message = handler.obtainMessage();
                        message.what = 12;
                        // Here orderId is the String argument of confirmPayment, because the
                        // parameter shadows the int field. The handler gets back the id it passed
                        // in, not the one in the response.
                        message.obj = orderId;
                        handler.sendMessage(message);
                    } else {
                        // A rejected or non-2xx confirmation carries no obj. Only a transport
                        // failure below attaches a message.
                        Message message = handler.obtainMessage();
                        message.what = 11;
                        handler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentConfirmResult> call, Throwable throwable) {
                Message message = handler.obtainMessage();
                message.what = 11;
                message.obj = throwable.getMessage();
                handler.sendMessage(message);
            }
        });
    }

    public String getPaymentCode() {
        return this.paymentCode;
    }

    public void getPaymentToken2(String orderId, int price, String callBackUrl, String description, String mobileNumber,
                                 String userCode, String bankCode, String cardNumber, String accountNumber) {
        // The try covers building the request, signing and enqueueing. The callbacks run later,
        // after this method returns, so exceptions thrown inside them are not caught here.
        try {
            GetPaymentTokenRequest paymentRequest = new GetPaymentTokenRequest(
                    orderId, price, callBackUrl, description, mobileNumber, userCode, bankCode, cardNumber, accountNumber
            );

            String json = new Gson().toJson(paymentRequest);
            String signature = new DeviceUtils()
                    .signSha1Rsa(json.getBytes(StandardCharsets.UTF_8))
                    .replaceAll("\n", "")
                    .replaceAll("\r", "")
                    .replaceAll("\t", "");

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");
            // Unlike the other calls, customerCode is taken directly from the userCode argument
            // rather than built from the signer id and license.
            headers.put("customerCode", userCode);
            headers.put("signature", signature);

            Call<GetPaymentTokenResult> request = RetrofitHelper.INSTANCE.getInstance()
                    .create(PaymentApi.class)
                    .getPaymentToken(headers, paymentRequest);

            request.enqueue(new Callback<GetPaymentTokenResult>() {
                @Override
                public void onResponse(Call<GetPaymentTokenResult> call, Response<GetPaymentTokenResult> response) {
                    if (response != null) {
                        if (response.isSuccessful() && response.body().getIsSuccess()) {
                            Message message = handler.obtainMessage();
                            message.what = 10;
                            message.obj = response.body();
                            handler.sendMessage(message);
                        } else {
                            Message message = handler.obtainMessage();
                            message.what = 9;
                            // The error body, when one was parsed, lets the handler read the
                            // server's reason. A non-2xx response usually leaves it null, so obj
                            // stays unset.
                            if (response.body() != null)
                                message.obj = response.body();
                            handler.sendMessage(message);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetPaymentTokenResult> call, Throwable throwable) {
                    Message message = handler.obtainMessage();
                    message.what = 9;
                    message.obj = throwable.getMessage();
                    handler.sendMessage(message);
                }
            });

        } catch (Exception e) {
            // A local exception during preparation posts code 9 with no obj. A transport failure
            // posts code 9 with a message string, so the two can be told apart.
            Message message = handler.obtainMessage();
            message.what = 9;
            handler.sendMessage(message);
        }
    }

    public void requestInAppPaymentOtp(String username, String password, String mobile, String invoiceNumber,
                                       String invoiceDate, UserData userData, String bankCode, CertificateProfile certificateProfile) {

        // Inner signature input: customer code, a hyphen, the license, then username, password,
        // mobile and invoiceNumber, in that order. It is encoded as UTF-16LE rather than UTF-8.
        // Reordering the parts or changing the charset yields a different signature;
        // submitInAppPayment concatenates the same kind of data in a different order.
        String dataToSign = StorageHelper.getCustomerCode(context) + "-" + StorageHelper.getLicense(context) + username + password + mobile + invoiceNumber;
        String sigOfSignTimeStamp = encoder.signSha1Rsa(dataToSign.getBytes(StandardCharsets.UTF_16LE))
                .replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        // The certificate profile's function code is used as the port code when it is non-null and
        // non-empty. Otherwise the signer's stored port code applies.
        String portCode = certificateProfile.getFunctionCode() != null && !certificateProfile.getFunctionCode().isEmpty()
                ? certificateProfile.getFunctionCode()
                : SignerProfile.Companion.getSignerPortCode();

        // Each credential is encrypted separately with the signer certificate parsed from its
        // Base64 form, using the ASCII bytes of the plain text. The encoded result has newlines
        // removed so it stays a single-line JSON string.
        String encryptedUsername = CryptoUtils.encodeToString(CertificateHelper.Companion.encryptWithCertificate(
                        username.getBytes(StandardCharsets.US_ASCII),
                        CertificateHelper.Companion.parseCertificate(SignerProfile.Companion.getCertificateBase64())))
                .replaceAll("\n", "");

        String encryptedPassword = CryptoUtils.encodeToString(CertificateHelper.Companion.encryptWithCertificate(
                        password.getBytes(StandardCharsets.US_ASCII),
                        CertificateHelper.Companion.parseCertificate(SignerProfile.Companion.getCertificateBase64())))
                .replaceAll("\n", "");

        String encryptedMobile = CryptoUtils.encodeToString(CertificateHelper.Companion.encryptWithCertificate(
                        mobile.getBytes(StandardCharsets.US_ASCII),
                        CertificateHelper.Companion.parseCertificate(SignerProfile.Companion.getCertificateBase64())))
                .replaceAll("\n", "");

        // Sends the signer identity, the invoice data and the buyer's mobile and national code
        // from userData. bankCode goes in plain, and the full name is the first and last name
        // joined by one space. The three credentials go encrypted, and the inner signature is the
        // last argument.
        InAppPaymentOtpRequest paymentRequest = new InAppPaymentOtpRequest(
                SignerProfile.Companion.getSignerProfileName(),
                SignerProfile.Companion.getSignerTypeCode(),
                SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(context),
                invoiceNumber, "0", userData.getMobileNo(), userData.getNationalCode(), bankCode, invoiceDate,
                userData.getFaFirstName() + " " + userData.getFaLastName(),
                encryptedUsername, encryptedPassword, encryptedMobile,
                portCode, sigOfSignTimeStamp);

        String jsonOtpRequest = gson.toJson(paymentRequest);

        // The outer signature covers the whole serialized request, inner signature included. It is
        // passed to the API method alongside the customer code rather than placed in a header map.
        String signatureOtpRequest = encoder.signSha1Rsa(jsonOtpRequest.getBytes(StandardCharsets.UTF_8))
                .replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");


        Call<InAppPaymentOtpResponse> responseCall = RetrofitHelper.INSTANCE
                .getInstance().create(PaymentApi.class).getInAppPaymentOtp(
                        SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(context),
                        signatureOtpRequest, paymentRequest);

        responseCall.enqueue(new Callback<InAppPaymentOtpResponse>() {
            @Override
            public void onResponse(Call<InAppPaymentOtpResponse> call, Response<InAppPaymentOtpResponse> response) {
                // Only a 2xx response reaches the body check. Any other status reports code 2 with
                // a fixed error text.
                if (response.isSuccessful()) {
                    if (response.body().isSuccess()) {
                        // Stores the order id from the response for submitInAppPayment to send. It
                        // is stored only on success.
                        orderId = response.body().getOrderId();
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        // The server's errorMessage is forwarded even on success, so obj holds
                        // whatever the body supplies for that case.
                        message.obj = response.body().getErrorMessage();
                        handler.sendMessage(message);
                    } else {
                        Message message = handler.obtainMessage();
                        message.what = 2;
                        message.obj = response.body().getErrorMessage();
                        handler.sendMessage(message);
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    message.obj = "خطا در درخواست رمز یکبار مصرف";
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(Call<InAppPaymentOtpResponse> call, Throwable throwable) {
                Message message = handler.obtainMessage();
                message.what = 2;
                message.obj = "خطا در درخواست رمز یکبار مصرف";
                handler.sendMessage(message);
            }
        });


    }

    public void validatePayment(int from, int to, String orderCode, String otp) {
        // The int bounds are widened to long to fit the request type. The signer type code is
        // appended as the final field.
        PaymentIsValidRequest isValidRequest = new PaymentIsValidRequest((long) from, (long) to, orderCode, otp, SignerProfile.Companion.getSignerTypeCode());

        String jsonOtpRequest = gson.toJson(isValidRequest);

        String signatureOtpRequest = encoder.signSha1Rsa(jsonOtpRequest.getBytes(StandardCharsets.UTF_8))
                .replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        Call<PaymentIsValidResponse> paymentIsValidResponseCall = RetrofitHelper.INSTANCE
                .getInstance().create(PaymentApi.class).paymentIsValid(
                        SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(context), signatureOtpRequest, isValidRequest);

        paymentIsValidResponseCall.enqueue(new Callback<PaymentIsValidResponse>() {
            @Override
            public void onResponse(Call<PaymentIsValidResponse> call, Response<PaymentIsValidResponse> response) {
                if (response.isSuccessful()) {
                    // Success requires both the body flag and a state equal to exactly "valid".
                    // The comparison is case-sensitive, so any other state, such as "Valid",
                    // reports code 7.
                    if (response.body().isSuccess() && response.body().getState().equals("valid")) {
                        Message message = handler.obtainMessage();
                        message.what = 8;
                        message.obj = response.body().getOrderId();
                        // The validated order id becomes the new paymentCode and is persisted
                        // before the handler is notified. For example, an order id 12345 stores
                        // "12345".
                        paymentCode = String.valueOf(response.body().getOrderId());
                        StorageHelper.savePaymentCode(paymentCode, context);
                        String paymentId = StorageHelper.getPaymentCode(context);
                        handler.sendMessage(message);
                    } else {
                        Message message = handler.obtainMessage();
                        // A non-valid or failed validation sends code 7 with no obj. The handler
                        // cannot see the server's state here, unlike validateOrderPayment.
                        message.what = 7;
                        handler.sendMessage(message);
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 7;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(Call<PaymentIsValidResponse> call, Throwable throwable) {
                Message message = handler.obtainMessage();
                message.what = 7;
                message.obj = throwable.getMessage();
                handler.sendMessage(message);
            }
        });

    }


    /**
     * Reads key PAYMENT_CODE from the private preferences file of the same name and returns null
     * when it is absent. It is public, so callers can reread the persisted value at any time.
     */
    public String loadPaymentCode() {
        SharedPreferences prefs = context.getSharedPreferences("PAYMENT_CODE", Context.MODE_PRIVATE);
        return prefs.getString("PAYMENT_CODE", null);
    }

    public void validateOrderPayment(String orderPayload, long orderNumber, String amount) {
        // Uses the same request type as validatePayment, but puts null in the first slot and
        // orderNumber, amount and orderPayload in the next three. The signer type code still goes
        // last, and the request is posted to the same paymentIsValid endpoint.
        PaymentIsValidRequest isValidRequest = new PaymentIsValidRequest(null, orderNumber, amount, orderPayload, SignerProfile.Companion.getSignerTypeCode());
        String jsonOtpRequest = gson.toJson(isValidRequest);
        String signatureOtpRequest = encoder.signSha1Rsa(jsonOtpRequest.getBytes(StandardCharsets.UTF_8))
                .replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        Call<PaymentIsValidResponse> paymentIsValidResponseCall = RetrofitHelper.INSTANCE
                .getInstance().create(PaymentApi.class).paymentIsValid(
                        SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(context), signatureOtpRequest, isValidRequest);

        paymentIsValidResponseCall.enqueue(new Callback<PaymentIsValidResponse>() {
            @Override
            public void onResponse(Call<PaymentIsValidResponse> call, Response<PaymentIsValidResponse> response) {
                if (response.isSuccessful()) {
                    // The valid check matches validatePayment: the body flag must be set and the
                    // state must equal exactly "valid".
                    if (response.body().isSuccess() && response.body().getState().equals("valid")) {
                        Message message = handler.obtainMessage();
                        message.what = 6;
                        message.obj = response.body().getOrderId();
                        // As in validatePayment, the order id from the response replaces
                        // paymentCode and is persisted before the handler sees code 6.
                        paymentCode = String.valueOf(response.body().getOrderId());
                        StorageHelper.savePaymentCode(paymentCode, context);
                        String paymentId = StorageHelper.getPaymentCode(context);
                        handler.sendMessage(message);
                    } else {
                        Message message = handler.obtainMessage();
                        message.what = 5;
                        // For a reply the server rejected, obj is the whole response body. The
                        // handler can then inspect the state and the server's message.
                        message.obj = response.body();
                        handler.sendMessage(message);
                    }
                }
                //on response error
                else {
                    // A non-2xx status carries no obj. The body is not read on this path.
                    Message message = handler.obtainMessage();
                    message.what = 5;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(Call<PaymentIsValidResponse> call, Throwable throwable) {
                Message message = handler.obtainMessage();
                message.what = 5;
                message.obj = throwable.getMessage();
                handler.sendMessage(message);
            }

        });
    }

    public void submitInAppPayment(String username, String invoiceNumber, String mobile, String bankCode, String password) {
        // Inner signature input: customer code, a hyphen, the license, then username, mobile,
        // password and invoiceNumber. Mobile comes before password here, the reverse of
        // requestInAppPaymentOtp, and the string is encoded as UTF-16LE. invoiceNumber is used
        // only in this signed string and is not a request field.
        String dataToSign = StorageHelper.getCustomerCode(context) + "-" + StorageHelper.getLicense(context) + username + mobile + password + invoiceNumber;
        String sigOfSignTimeStamp = encoder.signSha1Rsa(dataToSign.getBytes(StandardCharsets.UTF_16LE))
                .replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        String encodedUsername = CryptoUtils.encodeToString(CertificateHelper.Companion.encryptWithCertificate(username.getBytes(StandardCharsets.US_ASCII),
                        CertificateHelper.Companion.parseCertificate(SignerProfile.Companion.getCertificateBase64())))
                .replaceAll("\n", "");

        String encodedMobile = CryptoUtils.encodeToString(CertificateHelper.Companion.encryptWithCertificate(mobile.getBytes(StandardCharsets.US_ASCII),
                        CertificateHelper.Companion.parseCertificate(SignerProfile.Companion.getCertificateBase64())))
                .replaceAll("\n", "");

        String encodedPassword = CryptoUtils.encodeToString(CertificateHelper.Companion.encryptWithCertificate(password.getBytes(StandardCharsets.US_ASCII),
                        CertificateHelper.Companion.parseCertificate(SignerProfile.Companion.getCertificateBase64())))
                .replaceAll("\n", "");

        // bankCode is certificate-encrypted here, whereas requestInAppPaymentOtp sends it as plain
        // text.
        String encodedBCode = CryptoUtils.encodeToString(CertificateHelper.Companion.encryptWithCertificate(bankCode.getBytes(StandardCharsets.US_ASCII),
                        CertificateHelper.Companion.parseCertificate(SignerProfile.Companion.getCertificateBase64())))
                .replaceAll("\n", "");

        // Sends the orderId field set by a successful requestInAppPaymentOtp callback. If no OTP
        // request has succeeded on this instance, the value is still 0.
        InAppPayRequest payRequest = new InAppPayRequest(SignerProfile.Companion.getSignerTypeCode(),
                orderId, encodedUsername, encodedMobile, encodedPassword, encodedBCode, sigOfSignTimeStamp);

        String jsonPayment = gson.toJson(payRequest);

        // Signed with the shared encoder over the no-escape JSON, then stripped of line breaks and
        // tabs before being passed as the signature argument.
        String sigPayment = encoder.signSha1Rsa(jsonPayment.getBytes(StandardCharsets.UTF_8))
                .replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        Call<InAppPayResponse> inAppPayResponseCall = RetrofitHelper.INSTANCE
                .getInstance().create(PaymentApi.class).inAppPayment(
                        SignerProfile.Companion.getSignerIdNumber() + "-" +
                                StorageHelper.getLicense(context), sigPayment, payRequest);

        inAppPayResponseCall.enqueue(new Callback<InAppPayResponse>() {
            @Override
            public void onResponse(Call<InAppPayResponse> call, Response<InAppPayResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().isSuccess()) {
                        // The response's order id overwrites both orderId and paymentCode and is
                        // persisted. Code 3 carries no obj, so the handler reads the result
                        // through getPaymentCode.
                        orderId = response.body().getOrderId();
                        paymentCode = String.valueOf(orderId);
                        StorageHelper.savePaymentCode(paymentCode, context);
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        handler.sendMessage(message);
                    } else {
                        Message message = handler.obtainMessage();
                        message.what = 4;
                        message.obj = response.body().getErrorMessage();
                        handler.sendMessage(message);
                    }
                } else {
                    // A non-2xx status and a transport failure both report code 4 with the same
                    // fixed error text. Only a rejected 2xx reply forwards the server's own
                    // message.
                    Message message = handler.obtainMessage();
                    message.what = 4;
                    message.obj = "خطا در فرایند پرداخت";
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(Call<InAppPayResponse> call, Throwable throwable) {
                Message message = handler.obtainMessage();
                message.what = 4;
                message.obj = "خطا در فرایند پرداخت";
                handler.sendMessage(message);
            }
        });

    }
}
