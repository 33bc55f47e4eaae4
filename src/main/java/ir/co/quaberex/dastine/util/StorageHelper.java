/*
 * Saves and loads app state in SharedPreferences, each value in a private preferences file whose
 * name equals its key, except that file "APP_LICENSE" holds both the raw "APP_LICENSE" string and
 * the encoded "LICENSE" entry. Objects are Java-serialized and turned into strings with
 * CryptoUtils.encode, or with encodeCertList for the revoked and inactive certificate lists. The
 * getters reverse this with the matching decode before an ObjectInputStream read. The license is a
 * Body written as Gson JSON and encoded under "LICENSE", and every getter for a license field
 * decodes and parses it again. Decoding getters turn failures into null or a fresh list object,
 * and writes use commit, which blocks until the data is stored.
 */
package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ir.co.quaberex.dastine.model.RevokedCerts;
import ir.co.quaberex.dastine.model.webservice.Body;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import prirobex.CertificateProfile;
import prirobex.CryptoUtils;
import prirobex.CsrContainer;
import prirobex.InactiveCertificates;
import prirobex.UserData;
import prirobex.X509Certificate2;

/**
 * Helper class for storing objects in the shared preference
 */
public abstract class StorageHelper {
    /**
     * Returns the Java-serialized bytes of obj, or null when writing throws IOException, e.g.
     * NotSerializableException for a field whose type is not Serializable; saveRevokedCerts passes
     * the result to CryptoUtils.encodeCertList.
     */
    private static byte[] serializeRevokedCerts(RevokedCerts obj) {
        ObjectOutputStream out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            // ObjectOutputStream buffers block data, so without this flush toByteArray could miss
            // the tail of the stream.
            out.flush();
            byte[] bb = bos.toByteArray();
            return bb;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so this step cannot lose the
                // bytes already returned.
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }

        return null;
    }

    /**
     * Same serialize-or-null pattern as serializeRevokedCerts; the bytes feed CryptoUtils.encode
     * in saveCertificateProfile.
     */
    private static byte[] serializeCertificateProfile(CertificateProfile obj) {
        ObjectOutputStream out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            byte[] bb = bos.toByteArray();
            return bb;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }

        return null;
    }

    /**
     * Shared by saveCsr and saveCsr2048, so both CSR slots hold the same serialized form that
     * getCsr and getCsr2048 read back.
     */
    private static byte[] serializeCsrContainer(CsrContainer obj) {
        ObjectOutputStream out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            byte[] bb = bos.toByteArray();
            return bb;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }

        return null;
    }

    /**
     * Builds a Body from license JSON with a new Gson; malformed JSON throws inside Gson, and the
     * catch turns that into a null return.
     */
    public static Body parseBody(String jsonStr) {
        Body body = null;
        try {
            Gson gson = new Gson();
            body = gson.fromJson(jsonStr, Body.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;

    }

    /**
     * Serializes user data for saveUserData and returns null when writing fails, like the other
     * serialize helpers.
     */
    private static byte[] serializeUserData(UserData obj) {
        ObjectOutputStream out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            byte[] bb = bos.toByteArray();
            return bb;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }

        return null;
    }

    /**
     * In SharedPreferences, putting null is the same as removing the key, so a later getCsr2048
     * finds nothing stored.
     */
    public static void clearCsr2048(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CSR_2048_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("CSR_2048_TAG", null);
        prefsEditor.commit();
    }

    /**
     * Public serialize-or-null helper for X509Certificate2, following the same flush-before-copy
     * rule as the private helpers.
     */
    public static byte[] serializeCertificate(X509Certificate2 object) {
        ObjectOutputStream out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            out.flush();
            byte[] bb = bos.toByteArray();
            return bb;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }

        return null;
    }

    /**
     * Removes only the CSR_TAG entry; the separate slot cleared by clearCsr2048 is left as is.
     */
    public static void clearCsr(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CSR_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("CSR_TAG", null);
        prefsEditor.commit();
    }

    /**
     * Decodes the LICENSE entry, parses the JSON and returns its customer code; a missing entry, a
     * failed decode or unparsable JSON all end in null.
     */
    public static String getCustomerCode(Context context) {
        String customerCode = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String store = prefs.getString("LICENSE", null);
            byte[] licenseInfoJsonByte = CryptoUtils.decode(store);
            if (licenseInfoJsonByte != null) {
                String licenseInfoJsonString = new String(licenseInfoJsonByte);
                Body body = parseBody(licenseInfoJsonString);
                if (body != null) {
                    customerCode = body.getCustomercode();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customerCode;
    }

    /**
     * These bytes go through CryptoUtils.encodeCertList rather than encode, so only the
     * decodeCertList call in getInactiveCertificates reads them back.
     */
    private static byte[] serializeInactiveCertificates(InactiveCertificates obj) {
        ObjectOutputStream out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            byte[] bb = bos.toByteArray();
            return bb;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }

        return null;
    }

    /**
     * Stores an empty string instead of removing the key as clearCsr does, so the key stays
     * present in the file.
     */
    public static void clearCertificateProfile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CERTIFICATE_PROFILE_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("CERTIFICATE_PROFILE_TAG", "");
        prefsEditor.commit();
    }

    /**
     * Reverses saveCertificateProfile by decoding and then deserializing; any failure, such as a
     * missing entry or a stored object of another class, is swallowed and gives null.
     */
    public static CertificateProfile getCertificateProfile(Context context) {
        ByteArrayInputStream bais;
        ObjectInputStream ins;
        byte[] arr = null;
        CertificateProfile object = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("CERTIFICATE_PROFILE_TAG", Context.MODE_PRIVATE);
            String store = prefs.getString("CERTIFICATE_PROFILE_TAG", null);
            arr = CryptoUtils.decode(store);
            bais = new ByteArrayInputStream(arr);
            ins = new ObjectInputStream(bais);
            object = (CertificateProfile) ins.readObject();
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Reads the CSR saved by saveCsr and returns null on a missing entry or any decode or
     * deserialize failure.
     */
    public static CsrContainer getCsr(Context context) {
        ByteArrayInputStream bais;
        ObjectInputStream ins;
        byte[] arr = null;
        CsrContainer object = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("CSR_TAG", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String store = prefs.getString("CSR_TAG", null);
            arr = CryptoUtils.decode(store);
            bais = new ByteArrayInputStream(arr);
            ins = new ObjectInputStream(bais);
            object = (CsrContainer) ins.readObject();
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Works like getCsr but reads the separate CSR_2048_TAG file that saveCsr2048 writes.
     */
    public static CsrContainer getCsr2048(Context context) {
        ByteArrayInputStream bais;
        ObjectInputStream ins;
        byte[] arr = null;
        CsrContainer object = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("CSR_2048_TAG", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String store = prefs.getString("CSR_2048_TAG", null);
            arr = CryptoUtils.decode(store);
            bais = new ByteArrayInputStream(arr);
            ins = new ObjectInputStream(bais);
            object = (CsrContainer) ins.readObject();
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Follows the same decode-and-parse path as getCustomerCode and returns the Body email, or
     * null.
     */
    public static String getEmail(Context context) {
        String email = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String store = prefs.getString("LICENSE", null);
            byte[] licenseInfoJsonByte = CryptoUtils.decode(store);
            if (licenseInfoJsonByte != null) {
                String licenseInfoJsonString = new String(licenseInfoJsonByte);
                Body body = parseBody(licenseInfoJsonString);
                if (body != null) {
                    email = body.getEmail();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return email;
    }

    /**
     * Never returns null: a missing entry, a decodeCertList failure or a bad stream all produce a
     * new InactiveCertificates instead.
     */
    public static InactiveCertificates getInactiveCertificates(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("inactive_certs", Context.MODE_PRIVATE);
            String store = prefs.getString("inactive_certs", null);
            byte[] arr = CryptoUtils.decodeCertList(store);
            ByteArrayInputStream bais = new ByteArrayInputStream(arr);
            ObjectInputStream ins = new ObjectInputStream(bais);
            InactiveCertificates object = (InactiveCertificates) ins.readObject();
            // readObject returns null when null was serialized, so that case also falls back to a
            // new instance.
            return object != null ? object : new InactiveCertificates();
        } catch (Exception e) {
        }

        return new InactiveCertificates();
    }

    /**
     * Returns the whole decoded license Body, or null when the entry is missing, cannot be decoded
     * or fails to parse; callers that need several fields can decode once here instead of once per
     * field getter.
     */
    public static Body getLicenseBody(Context context){
        Body body = null;
        try{
            SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String store = prefs.getString("LICENSE", null);
            byte[] licenseInfoJsonByte = CryptoUtils.decode(store);
            if(licenseInfoJsonByte != null){
                String licenseInfoJsonString = new String(licenseInfoJsonByte);
                body = parseBody(licenseInfoJsonString);
                if(body != null){
                    return body;
                }else{
                    return null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the plain APP_LICENSE key written by saveAppLicense; it shares its file with the
     * encoded LICENSE entry but is stored without encoding.
     */
    public static String getAppLicense(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
        return prefs.getString("APP_LICENSE", null);
    }

    /**
     * Unlike its siblings this method has no null check on the decoded bytes; a null there makes
     * new String throw NullPointerException, and the catch turns that into the same null result.
     */
    public static String getLicense(Context context) {
        String license = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String storeByte = prefs.getString("LICENSE", null);
            byte[] licenseInfoJsonByte = CryptoUtils.decode(storeByte);
            String licenseInfoJsonString = new String(licenseInfoJsonByte);
            Body body = parseBody(licenseInfoJsonString);
            if (body != null) {
                license = body.getLicense();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return license;
    }

    /**
     * Plain string written by saveTrackingCode; null until one has been saved.
     */
    public static String getTrackingCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TRACKING_CODE", Context.MODE_PRIVATE);
        return prefs.getString("TRACKING_CODE", null);
    }

    /**
     * The key is spelled Last_PAIR_CODE here and in saveLastPairCode, and the two must change
     * together or saved codes can no longer be found.
     */
    public static String getLastPairCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Last_PAIR_CODE", Context.MODE_PRIVATE);
        return prefs.getString("Last_PAIR_CODE", null);
    }

    /**
     * Returns the tel field of the decoded license Body as the mobile number, or null on any
     * failure.
     */
    public static String getMobile(Context context) {
        String mobile = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            String store = prefs.getString("LICENSE", null);
            byte[] licenseInfoJsonByte = CryptoUtils.decode(store);
            if (licenseInfoJsonByte != null) {
                String licenseInfoJsonString = new String(licenseInfoJsonByte);
                Body body = parseBody(licenseInfoJsonString);
                if (body != null) {
                    mobile = body.getTel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mobile;
    }

    /**
     * Plain string written by savePaymentCode; null until one has been saved.
     */
    public static String getPaymentCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PAYMENT_CODE", Context.MODE_PRIVATE);
        return prefs.getString("PAYMENT_CODE", null);
    }

    /**
     * Mirrors getInactiveCertificates for the revoked_certs entry: decodeCertList, then
     * deserialize, with a new RevokedCerts on null or any failure.
     */
    public static RevokedCerts getRevokedCerts(Context context) {
        ByteArrayInputStream bais = null;
        ObjectInputStream ins;
        byte[] arr = null;
        RevokedCerts object = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("revoked_certs", Context.MODE_PRIVATE);
            String store = prefs.getString("revoked_certs", null);
            arr = CryptoUtils.decodeCertList(store);
            bais = new ByteArrayInputStream(arr);
            ins = new ObjectInputStream(bais);
            object = (RevokedCerts) ins.readObject();
            return object != null ? object : new RevokedCerts();
        } catch (Exception e) {
        }

        return new RevokedCerts();
    }

    /**
     * Serializes and encodes the profile, replacing any earlier one; commit stores it before
     * returning.
     */
    public static void saveCertificateProfile(CertificateProfile obj, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CERTIFICATE_PROFILE_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("CERTIFICATE_PROFILE_TAG", CryptoUtils.encode(serializeCertificateProfile(obj)));
        prefsEditor.commit();
    }

    /**
     * Returns the UserData stored by saveUserData, or null when nothing is stored or it cannot be
     * decoded or deserialized.
     */
    public static UserData getUserData(Context context) {
        ByteArrayInputStream bais;
        ObjectInputStream ins;
        byte[] arr = null;
        UserData object = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String store = prefs.getString("USER_DATA", null);
            arr = CryptoUtils.decode(store);
            bais = new ByteArrayInputStream(arr);
            ins = new ObjectInputStream(bais);
            object = (UserData) ins.readObject();
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Overwrites only the CSR_TAG slot; saveCsr2048 keeps a second CSR on its own in CSR_2048_TAG.
     */
    public static void saveCsr(CsrContainer obj, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CSR_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("CSR_TAG", CryptoUtils.encode(serializeCsrContainer(obj)));
        prefsEditor.commit();
    }

    /**
     * Encodes with encodeCertList to match getInactiveCertificates; any exception is printed and
     * nothing is written, so the previous list stays stored.
     */
    public static void saveInactiveCertificates(InactiveCertificates obj, Context context) {
        try {
            byte[] byteObj = serializeInactiveCertificates(obj);
            String storeByteArray = CryptoUtils.encodeCertList(byteObj);

            SharedPreferences prefs = context.getSharedPreferences("inactive_certs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("inactive_certs", storeByteArray);
            prefsEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveCsr2048(CsrContainer obj, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CSR_2048_TAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("CSR_2048_TAG", CryptoUtils.encode(serializeCsrContainer(obj)));
        prefsEditor.commit();
    }

    /**
     * Passing null removes the stored pair code, because putString with null acts as remove.
     */
    public static void saveLastPairCode(String lastPairCode, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Last_PAIR_CODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("Last_PAIR_CODE", lastPairCode);
        prefsEditor.commit();
    }

    /**
     * Writes only the APP_LICENSE key; the encoded LICENSE entry in the same file is left
     * unchanged.
     */
    public static void saveAppLicense(String appLicense, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("APP_LICENSE", appLicense);
        prefsEditor.commit();
    }

    /**
     * Mirrors saveInactiveCertificates for revoked_certs; a failure is printed and the old list
     * stays in place.
     */
    public static void saveRevokedCerts(RevokedCerts obj, Context context) {
        try {
            byte[] byteObj = serializeRevokedCerts(obj);
            String storeByteArray = CryptoUtils.encodeCertList(byteObj);
            SharedPreferences prefs = context.getSharedPreferences("revoked_certs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("revoked_certs", storeByteArray);
            prefsEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the Body as Gson JSON, takes its UTF-8 bytes, encodes them with CryptoUtils.encode
     * and stores the result under LICENSE, the entry every license field getter reads; exceptions
     * are printed and nothing is written.
     */
    public static void saveLicense(Body body, Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            Gson gson = new Gson();
            String licenseInfoJson = gson.toJson(body);
            if (licenseInfoJson != null) {
                byte[] licenseInfoJsonByte = licenseInfoJson.getBytes(StandardCharsets.UTF_8);
                if (licenseInfoJsonByte == null)
                    return;
                String licenseInfoJsonB64String = CryptoUtils.encode(licenseInfoJsonByte);

                // A null encoding result leaves the earlier license in place rather than storing
                // null.
                if (licenseInfoJsonB64String != null) {
                    prefsEditor.putString("LICENSE", licenseInfoJsonB64String);
                    prefsEditor.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the status string as is in its own NEED_UPDATE file.
     */
    public static void saveNeedUpdate(String status, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("NEED_UPDATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("NEED_UPDATE", status);
        prefsEditor.commit();
    }

    /**
     * Passing null removes the stored payment code, because putString with null acts as remove.
     */
    public static void savePaymentCode(String paymentCode, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PAYMENT_CODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("PAYMENT_CODE", paymentCode);
        prefsEditor.commit();
    }

    /**
     * Passing null removes the stored tracking code in the same way.
     */
    public static void saveTrackingCode(String trackingCode, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TRACKING_CODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("TRACKING_CODE", trackingCode);
        prefsEditor.commit();
    }

    /**
     * Serializes and encodes the user data into USER_DATA, replacing any earlier value.
     */
    public static void saveUserData(UserData obj, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("USER_DATA", CryptoUtils.encode(serializeUserData(obj)));
        prefsEditor.commit();
    }
}
