/*
 * Tests the app's data layer in four independent cases. StorageHelper keeps the license fields and
 * the CSR in the application's storage. BodyXmlParser reads the activation reply, which must carry
 * a tel tag. CryptoUtils refuses a blank activekey signature, and the login deserializer accepts a
 * body sent either as an object or as a JSON string.
 */
package ir.co.quaberex.dastine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.results.LoginResponseBody;
import ir.co.quaberex.dastine.model.webservice.results.LoginResponseBodyDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prirobex.CryptoUtils;
import prirobex.CsrContainer;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void storedLicenseAndCsrRoundTrip() {
        Context c = RuntimeEnvironment.getApplication();
        // The asserts show which constructor slots StorageHelper reads back: C1 as the customer
        // code, L9 as the license and 0912 as the mobile number.
        StorageHelper.saveLicense(new Body("k", "C1", "7", "a@b", "0012", "0912", "L9", "s"), c);
        assertEquals("C1", StorageHelper.getCustomerCode(c));
        assertEquals("L9", StorageHelper.getLicense(c));
        assertEquals("0912", StorageHelper.getMobile(c));
        StorageHelper.saveCsr(new CsrContainer("csr", new byte[]{1}), c);
        assertEquals("csr", StorageHelper.getCsr(c).getCsr());
        // After clearCsr, getCsr returns null rather than an empty container, so callers must
        // check for null.
        StorageHelper.clearCsr(c);
        assertNull(StorageHelper.getCsr(c));
    }

    @Test
    public void activationXmlReplyIsRead() {
        String tags = "<activekey>k</activekey><customercode>C1</customercode><customertype>7</customertype>"
                + "<email>e</email><license>L9</license><nationalid>0012</nationalid><sysinfo>s</sysinfo>";
        Body body = BodyXmlParser.parseBody("<body>" + tags + "<tel>0912</tel></body>");
        assertEquals("C1", body.getCustomercode());
        assertEquals("0912", body.getTel());
        // The same tags with only tel missing make parseBody return null instead of a Body with a
        // null tel.
        assertNull(BodyXmlParser.parseBody("<body>" + tags + "</body>"));
    }

    @Test
    public void activekeyWithABadSignatureIsRefused() throws Exception {
        // A signature of 256 zero bytes, over the text s, must fail against the signer's
        // certificate rather than throw.
        assertFalse(CryptoUtils.verifySignature(CryptoUtils.encode(new byte[256]), "s",
                SignerProfile.Companion.getCertificateBase64()));
    }

    @Test
    public void loginBodyMayComeAsAJsonString() {
        Gson gson = new GsonBuilder().registerTypeAdapter(LoginResponseBody.class, new LoginResponseBodyDeserializer()).create();
        // The body arrives as a JSON string whose text is itself an escaped object; the
        // deserializer parses that inner text and yields license L9.
        assertEquals("L9", gson.fromJson("\"{\\\"license\\\":\\\"L9\\\"}\"", LoginResponseBody.class).getLicense());
        // A string holding only a space gives null, not an empty body.
        assertNull(gson.fromJson("\" \"", LoginResponseBody.class));
        // An object with an explicit null field still gives a body, and its tel stays null.
        assertNull(gson.fromJson("{\"tel\":null}", LoginResponseBody.class).getTel());
    }
}
