/*
 * Emulates a smart-card applet: it takes APDU commands from a TCP client and answers with ISO 7816
 * status words or response data. processCommand reads the class and instruction bytes and hands
 * each command to the PIN manager, the file system or a local handler for signing, deciphering,
 * key import, key generation and Get/Put Data. The PIN manager and the file system are saved with
 * Java serialization, hex-encoded and stored in two private SharedPreferences files; they are
 * reloaded when the single instance is built and saved again after commands that change state.
 * Manage Security Environment must come before Perform Security Operation, because it fills
 * keyReference and selectedKeys, which performSignature and performDecipher read. Generated
 * private keys stay in the Android Keystore under a random UUID alias, and only that alias is kept
 * in the key file.
 */
package prirobex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;

import connection.TCPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import util.Util;

/**
 * Extending Application lets the instance itself serve as the Context that
 * KeyPairGeneratorSpec.Builder needs during key generation.
 */
public class GidsApplet extends Application implements Serializable {
    

    /**
     * Shared zero-length array, used as the comparison pattern in the Get Data and Select File
     * checks.
     */
    public final static byte[] EMPTY_BYTES = {};
    
    /**
     * Current instance of the applet
     */
    private static GidsApplet instance = null;
    
    /**
     * PIN Manager instance
     */
    private GidsPINManager pinManager = null;
    
    private int retryCount = 5;
    
    /**
     * File System
     */
    private GidsFileSystem fileSystem = null;
    
    /**
     * Transmit Manager instance
     */
    private TransmitManager transmitManager = null;
    
    
    /**
     * RSA PKCS1 Cipher
     */
    private Cipher rsaPkcs1Cipher = null;
    
    /**
     * RSA OAEP Cipher
     */
    private Cipher rsaOaepCipher = null;
    
    /**
     * RSA Raw Cipher
     */
    private Cipher rsaRawCipher = null;
    /**
     * Both editors are created once in the constructor and reused by savePinManager and
     * saveFileSystem; each save ends with commit, which writes synchronously.
     */
    SharedPreferences.Editor pinPrefsEditor;
    SharedPreferences.Editor fileSystemPrefsEditor;
    /**
     * The preference files "PIN" and "GIDS_FILE_SYSTEM" each hold one hex string, stored under a
     * key with the same name as the file.
     */
    SharedPreferences pinPrefs;
    SharedPreferences fileSystemPrefs;
    
    /**
     * Algorithm reference of the selected key
     */
    private byte[] keyReference;
    
    /**
     * Selected keys
     */
    private Object[] selectedKeys;
    
    /**
     * Used for the locale switches around keystore and cipher work and for preference access in
     * the clear helpers; getInstance replaces it on every call.
     */
    private Context context;

    /**
     * Constructor method of GidsApplet
     */
    private GidsApplet(Context context) {
        
        // A failure here is swallowed. loadFileSystem then throws on the null preferences, and the
        // constructor falls back to a fresh file system.
        try{
            this.fileSystemPrefs = context.getSharedPreferences("GIDS_FILE_SYSTEM", Context.MODE_PRIVATE);
            this.fileSystemPrefsEditor = this.fileSystemPrefs.edit();
        }
        catch(Exception e){
        }
        
        try{
            this.pinPrefs = context.getSharedPreferences("PIN", Context.MODE_PRIVATE);
            this.pinPrefsEditor = this.pinPrefs.edit();
        }
        catch(Exception e){
        }
        
        // Any exception while restoring the saved PIN manager, whether from hex decoding or from
        // deserialization, falls back to a new manager in its default state.
        try{
            this.loadPinManager();
        }
        catch(Exception e){
            pinManager = new GidsPINManager();
        }
        // The APDU handlers all reach the transmit manager through
        // fileSystem.getTransmitManager(), so this field matters only when it is passed to a newly
        // built file system.
        transmitManager = new TransmitManager();
        // These one-element holders are written by processManageSecurityEnvironment and read by
        // performSignature and performDecipher; they are not persisted, so a restart clears the
        // selection.
        keyReference = new byte[1];
        selectedKeys = new Object[1];
        
        // Checked exceptions from the cipher factories are rethrown unchecked through sneakyThrow,
        // so the private constructor needs no throws clause.
        try{
            /* Init Cipher (PKCS1, OAEP, RAW) */

        rsaPkcs1Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaOaepCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding ");
        // Picked by algorithm nibble 0x00 in performDecipher.
        rsaRawCipher = Cipher.getInstance("RSA");

        /* Init FileSystem */

            try{
                // Restores the serialized file system. Any exception leads to the empty fallback
                // below, which is bound to the PIN manager chosen above.
                this.loadFileSystem();
            }
            catch(Exception e){
                // Fresh file system rooted at 0x3F00, the ISO 7816 master file identifier, with
                // three empty byte arrays.
                fileSystem = new GidsFileSystem(pinManager, transmitManager, (short) 0x3f00, new byte[]{},new byte[]{}, new byte[]{});
            }
            // The context is stored only after the file system is ready; the earlier steps use the
            // parameter directly.
            this.context = context;
        }
        catch(Exception e){
            // sneakyThrow always throws, so the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Perfom Signature operation
     * 
     * @param command an incoming <code>APDU</code> object
     * @param client TCPClient
     */
    private void performSignature(ApduCommand command, TCPClient client) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {


        // getData returns the whole raw APDU, header included, so in the 0x50 case the payload
        // starts at index 5, after CLA, INS, P1, P2 and Lc.
        byte[] sigData = command.getData();

        // Signing needs a user PIN that was verified earlier; otherwise 0x6982 (security status
        // not satisfied) is sent.
        if (!pinManager.CheckUserAuthentication()) {
            ApduResponder.sendStatusWord((short) 0x6982, client);
            return;
        }
        
        
        // Shared transmit buffer. The signature overwrites its start and is then sent from there.
        byte[] ram_buffer = fileSystem.getTransmitManager().GetRamBuffer();

        // Set by processManageSecurityEnvironment; the cast assumes a CRTKeyFile was stored there.
        CRTKeyFile selectedKey = (CRTKeyFile) selectedKeys[0];
        
        // The upper nibble of the algorithm reference picks the input path. For example, 0x52
        // masks to 0x50 (payload taken from this APDU), 0x12 masks to 0x10 (data collected over
        // chained APDUs), and 0x42 masks to 0x40 and ends in 0x6985.
        byte algorithm = (byte) (keyReference[0] & 0xf0);

        short dataStatusCode;
        byte[] resultData;

        switch (algorithm) {
            case 0x50:
                // getStatusCode serves as the payload length (Lc) in this class.
                dataStatusCode = command.getStatusCode();
                PrivateKey key2;
                // A key file either holds a KeyPair in memory or only a keystore alias; with no
                // in-memory pair, the private key is looked up by that alias.
                if(selectedKey.GetKey() == null){
                    key2 = getPrivateKey3(selectedKey.getKeyName());

                }
                else{
                    KeyPair pair2 = selectedKey.GetKey();
                    key2 = pair2.getPrivate();
                }
                
                if (dataStatusCode > 0xf7) {
                    ApduResponder.sendStatusWord((short) 0x6700, client);

                }
                
                // The default locale is saved, forced to English for the cipher work and restored
                // afterwards through Util.
                Locale current_locale = Locale.getDefault();
                Util util = new Util();
                util.setLocale(Locale.ENGLISH, this.context);
                
                // Encrypting with a private key under PKCS#1 padding yields a PKCS#1 v1.5
                // signature over the bytes the host prepared, such as a DigestInfo. The output is
                // as long as the modulus, for example 256 bytes for a 2048-bit key.
                rsaPkcs1Cipher.init(Cipher.ENCRYPT_MODE, key2);
                
                resultData = rsaPkcs1Cipher.doFinal(sigData, 
                                                    5, 
                                                    dataStatusCode);
                util.setLocale(current_locale, this.context);
                // The signature goes to the start of the RAM buffer, so sendDataFromRamBuffer can
                // send bytes 0 up to its length.
                System.arraycopy(resultData, 0, ram_buffer, 0, resultData.length);
                
                fileSystem.getTransmitManager().setRamBuffer(ram_buffer);
                
                new StringBuilder().append("Signature Rambuffer: ").append( ByteStr.toHexString(ram_buffer));
                fileSystem.getTransmitManager().sendDataFromRamBuffer(command, 
                                                                      (short) 0, 
                                                                      (short) (resultData.length), 
                                                                      client);
                break;

            case 0x10:
                // Collects the possibly chained or extended payload into the RAM buffer and
                // returns its total length l. The cipher then reads the data from the buffer, not
                // from the APDU.
                short l = fileSystem.getTransmitManager().doChainingOrExtAPDU(command, client);

                current_locale=Locale.getDefault();
                util= new Util();
                util.setLocale(Locale.ENGLISH, this.context);
                
                PrivateKey key;
                if(selectedKey.GetKey() == null){
                    key = getPrivateKey3(selectedKey.getKeyName());
                }
                else{
                    KeyPair pair = selectedKey.GetKey();
                    key = pair.getPrivate();
                }

                rsaPkcs1Cipher.init(Cipher.ENCRYPT_MODE, key);
                
                // Signs exactly the first l collected bytes; any leftover bytes past l are
                // ignored.
                resultData = rsaPkcs1Cipher.doFinal(ram_buffer, 0, l);
                util.setLocale(current_locale,this.context);
                System.arraycopy(resultData, 0, ram_buffer, 0, resultData.length);
                
                fileSystem.getTransmitManager().setRamBuffer(ram_buffer);

                fileSystem.getTransmitManager().sendDataFromRamBuffer(command, 
                                                                      (short) 0, 
                                                                      (short) (resultData.length), 
                                                                      client);
                break;

            default:
                // Any other nibble reports 0x6985 (conditions of use not satisfied).
                ApduResponder.sendStatusWord((short) 0x6985, client);
                break;
        }
    }

    /**
     * Serialize file system
     * 
     * @return bytes with a serialized file system
     */
    private byte[] serializeFileSystem() {
        
        // Serializes the whole object graph of the file system. An IOException, including
        // NotSerializableException from any member, makes the result null.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        byte[] yourBytes = null;
        try {
            out = new ObjectOutputStream(bos);   
            out.writeObject(this.fileSystem);
            // flush is needed before toByteArray because ObjectOutputStream buffers its block
            // data.
            out.flush();
            yourBytes = bos.toByteArray();
        } 
        catch (IOException e) {
            e.printStackTrace();
            yourBytes = null;
        } 
        finally {
            try {
                bos.close();
            } 
            catch (IOException ex) {
                // ignore close exception
            }
        }
        
        return yourBytes;

    }
    
    /**
     * Perform decipher operation
     * 
     * @param apdu
     *            An incoming <code>APDU</code> object
     * @param client TCPClient
     */
    private void performDecipher(ApduCommand apdu, TCPClient client) {
       
        // This outer catch swallows every exception, so a failure after this point sends nothing
        // beyond any status word already sent.
        try{

        
        
        byte[] cipherData = apdu.getData();
        
        new StringBuilder().append("").append(this.retryCount);

        this.retryCount = 9;
        
        // Deciphering needs a verified user PIN, as signing does.
        if (!pinManager.CheckUserAuthentication()) {
            ApduResponder.sendStatusWord((short) 0x6982, client);
            return;
        }
        
        // The ciphertext is collected into the RAM buffer first; l is its total length across
        // chained or extended APDUs.
        short l = fileSystem.getTransmitManager().doChainingOrExtAPDU(apdu, client);

        if (TransmitManager.isCommandChainingCLA(apdu)) {
            ApduResponder.sendStatusWord((short) 0x9000, client);
        }
        
        // The upper nibble of the stored reference picks the padding: 0x00 raw RSA, 0x40 PKCS#1
        // v1.5, 0x80 OAEP with SHA-1. For example, 0x42 masks to 0x40.
        byte algorithm = (byte)(keyReference[0] & 0xf0);
        
        Cipher decFuntion = null;
        
        switch (algorithm) {
            case 0x00: /* Raw RSA */
                decFuntion = rsaRawCipher;
                break;
                
            case 0x40: /* PKCS1 */
                decFuntion = rsaPkcs1Cipher;
                break;
                
            // The cast is needed because the int literal 0x80 is outside the signed byte range of
            // the switch value.
            case (byte) 0x80: /* OAEP */
                decFuntion = rsaOaepCipher;
                break;
                
            default:
                ApduResponder.sendStatusWord((short) 0x6a81, client);
        }

        CRTKeyFile selectedKey = (CRTKeyFile) selectedKeys[0];
        PrivateKey key;
        // Same key resolution as for signing: an in-memory pair if present, otherwise an Android
        // Keystore lookup by alias.
        if(selectedKey.GetKey() == null){
            key = getPrivateKey3(selectedKey.getKeyName());
        }
        else{
            KeyPair pair = selectedKey.GetKey();
            key = pair.getPrivate(); 
        }
        decFuntion.init(Cipher.DECRYPT_MODE, key);

        byte[] data = null;
        byte[] ram_buffer = fileSystem.getTransmitManager().GetRamBuffer();
        try{
            // Decrypts the first l buffer bytes and writes the plaintext over the start of the
            // buffer. For example, a 256-byte PKCS#1 block from a 2048-bit key may unpad to a
            // 32-byte secret.
            data = decFuntion.doFinal(ram_buffer, 0, l);
            
            System.arraycopy(data, 0, ram_buffer, 0, data.length);
        
        }
        
        catch(Exception e){
            // Decryption errors such as bad padding are reported as 0x6A80 (incorrect data).
            ApduResponder.sendStatusWord((short) 0x6a80, client);
            
        }

        fileSystem.getTransmitManager().setRamBuffer(ram_buffer);

        // Only the plaintext length is sent, starting at buffer offset 0.
        fileSystem.getTransmitManager().sendDataFromRamBuffer(apdu, 
                                                             (short) 0, 
                                                             (short) data.length, 
                                                             client);
        }
        catch(Exception e){
            
        }
        
        
    }

    /**
     * Serialize Pin Manager
     * 
     * @return A byte array with a serialized object
     */
    private byte[] serializePinManager() {
        
        // Same serialization scheme as serializeFileSystem, applied to the PIN manager; the result
        // is null on an IOException.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        byte[] yourBytes = null;
        try {
            out = new ObjectOutputStream(bos);   
            out.writeObject(this.pinManager);
            out.flush();
            yourBytes = bos.toByteArray();
        } 
        catch (IOException e) {
            e.printStackTrace();
            yourBytes = null;
        } 
        finally {
            try {
                bos.close();
            } 
            catch (IOException ex) {
                // ignore close exception
            }
        }
        
        return yourBytes;
    }
    
    private void clearInactiveCerts () {
        // In Android SharedPreferences, putString with a null value removes the key, so this drops
        // the "inactive_certs" entry; commit writes synchronously.
        SharedPreferences inactiveCertsPrefs = this.context.getSharedPreferences(
            "inactive_certs",
            Context.MODE_PRIVATE
        );

        SharedPreferences.Editor editor = inactiveCertsPrefs.edit();
        editor.putString("inactive_certs", null);
        editor.commit();
    }
    
    private void clearUnnamedPrefs () {
        // Called only from resetApplet, next to clearInactiveCerts, and removes an entry the same
        // way.
        SharedPreferences inactiveCertsPrefs = this.context.getSharedPreferences(
            "",
            Context.MODE_PRIVATE
        );

        SharedPreferences.Editor editor = inactiveCertsPrefs.edit();
        editor.putString("", null);
        editor.commit();
    }
    
    /**
     * Get the current instance of GidsApplet with a client
     * 
     * @param client TCPClient
     * @return Current instance of <code>GidsApplet</code>
     */
    public static GidsApplet getInstanceWithClient(TCPClient client, Context context){
        
        // The client argument is not used. Like getInstance, this reuses the single instance and
        // points it at the newest context.
        if (instance != null) {
            
            instance.setContext(context);
            return instance;
        } 
        else {
            instance = new GidsApplet(context);
        }
        
        return instance;
    }
    
    /**
     * Get the current instance of GidsApplet
     * 
     */
    public static GidsApplet getInstance(Context context) {
        
        // Later calls never rebuild the instance; they only swap its context.
        if (instance != null) {
            
            instance.setContext(context);
            return instance;
        }
        else {
            // The first call builds the instance, and with it restores the persisted PIN manager
            // and file system.
            instance = new GidsApplet(context);
        }
        
        return instance;
    }

    /**
     * Reset applet
     *
     * @param client TCPClient
     */
    private void resetApplet(TCPClient client) {
        // Replaces the PIN manager, transmit manager, key selection, ciphers and file system with
        // fresh objects, then removes two preference entries and replies 0x9000. Persisting
        // happens afterwards in processCommand through saveAllState; an exception here is
        // swallowed and no status is sent.
        try{
        this.pinManager = new GidsPINManager();
        transmitManager = new TransmitManager();
        keyReference = new byte[1];
        selectedKeys = new Object[1];

        /* Init Chipers */
        rsaPkcs1Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        try {
            rsaOaepCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding ");
        } catch (Exception ex) {
            throw ex;
        }
        rsaRawCipher = Cipher.getInstance("RSA");

        // The new empty file system is bound to the new PIN manager and transmit manager built
        // just above.
        fileSystem = new GidsFileSystem(pinManager, transmitManager, (short) 0x3F00, new byte[]{},new byte[]{}, new byte[]{});
        this.clearUnnamedPrefs();
        this.clearInactiveCerts();
            
        ApduResponder.sendStatusWord((short) 0x9000, client);  
    }catch(Exception e){
    }

    }

    /**
     * Import key data carried in a Put Data command
     *
     * @param command An incoming <code>APDU</code> object
     * @param client TCPClient
     */
    private void importKeyData(ApduCommand command, TCPClient client) {

        try {
            
            CRTKeyFile keyFile;
            short l;
            byte keyFileNumber;
            short keyOffset = 0;
            short keyLenght = 0;
            short dataLength = 0;

            short dataOffset = 0;

            // Key import collects the chained data into the flash buffer, not the RAM buffer; l is
            // the total collected length.
            l = fileSystem.getTransmitManager().doChainingOrExtAPDUFlash(command, client);
            byte[] ram_buffer = fileSystem.getTransmitManager().GetFlashBuffer();

            /* Template 0x70 holding the key */
            try {
                // Finds the outer 0x70 template, then moves dataOffset past its tag and length
                // bytes. For example, for 70 20 … with a one-byte length, dataLength becomes 0x20
                // and dataOffset becomes 2.
                dataOffset = FileHeaderParser.findTag(ram_buffer, (short) 0, l, (byte) 0x70);
                short lengthOffset = (short) (dataOffset + 1);

                dataLength = FileHeaderParser.getLength(ram_buffer, lengthOffset);
                dataOffset += FileHeaderParser.getLengthSize(ram_buffer, lengthOffset) + 1;
            } 
            catch(Exception e) {
                ApduResponder.sendStatusWord((short) 0x6a84, client);
            }
            
            /* Key file reference, tag 0x84 */
            try {
                // Tag 0x84 inside the template carries the key file number, and its value must be
                // exactly one byte.
                keyOffset = FileHeaderParser.findTag(ram_buffer, dataOffset, dataLength, (byte) 0x84);

                keyLenght = FileHeaderParser.getLength(ram_buffer, (short) (keyOffset + 1));

                if (keyLenght != 1) {
                    ApduResponder.sendStatusWord((short) 0x6A84, client);
                }

                // The number is the value byte right after the tag and its one-byte length.
                keyFileNumber = ram_buffer[(short) (keyOffset + 2)];

            } catch (Exception ex) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
                keyFileNumber = -1;
            }
            

            /* Key data, tag 0xA5 */
            try {

                // Tag 0xA5 holds the key material. keyOffset points at the tag itself and is
                // passed to importKey together with the length.
                keyOffset = FileHeaderParser.findTag(ram_buffer, 
                                                       dataOffset, dataLength, 
                                                       (byte) 0xa5);
                keyLenght = FileHeaderParser.getLength(ram_buffer, (short) (keyOffset + 1));
            } catch (Exception ex) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }
            
            if (keyFileNumber == -1) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }
            
            try {
                keyFile = fileSystem.findKeyCRT(keyFileNumber);
            } catch (FileNotFoundException ex) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
                keyFile = null;
            }
            
            // Access mode 2 is the value this class passes for key import.
            keyFile.CheckPermission(pinManager, 
                                    (byte) 2, 
                                    client);
            try{
                keyFile.importKey(ram_buffer, keyOffset, keyLenght, client);
            }
            catch (CardDataException ex){
                ApduResponder.sendStatusWord((short) 0x6A84, client);                
            }

            // The flash buffer is cleared after success, and also in the catch before rethrowing,
            // so imported key bytes are not left in it on either path.
            fileSystem.getTransmitManager().ClearFlashBuffer();

            ApduResponder.sendStatusWord((short) 0x9000, client);
        } 
        catch (Exception ex) {
            fileSystem.getTransmitManager().ClearFlashBuffer();
            // The exception is rethrown to processPutDataCommand, which swallows it.
            throw ex;
        }
    }
    
    /**
     * Writes the PIN manager first and then the file system, each into its own preference file.
     */
    private void saveAllState(){
        this.savePinManager();
        this.saveFileSystem();
    }
    /**
     * Process the command <code>Get Data</code>
     * 
     * @param command An incoming <code>APDU</code> object
     * @param client TCPClient 
     */
    private void processGetDataCommand(ApduCommand command, TCPClient client) {
        
        // Every exception in Get Data is swallowed here, so a failed request may end with no
        // response at all.
        try{

        
        short len;
        CRTKeyFile keyFile = null;
        PublicKey key;
        
        byte[] data = command.getData();
        // P1 and P2 are read from the raw APDU at indexes 2 and 3.
        byte p1 = data[2];
        byte p2 = data[3];

        
        if (ByteStr.arrayCompare(command.getData(), 
                0, 
                EMPTY_BYTES, 
                0, 
                9) == 1){
            ApduResponder.sendStatusWord((short) 0x6A88, client);
        }
        else if (p1 == 0x3f && p2 == (byte) 0xff) {
            
            // The Lc value decides which of the 3FFF requests this is.
            len = command.getStatusCode();

            /*
             * Get Data Tag  - p1 = 3f, p2 = ff
             */
            if (len == 0x0a && data[5] == (byte) 0x70) {
                
                byte keyFileNumber = data[9];
                try{
                    keyFile = fileSystem.findKeyCRT(keyFileNumber);
                }
                catch(FileNotFoundException e){
                    ApduResponder.sendStatusWord((short) 0x6A84, client);
                    return;
                }
                
                // Access mode 1 is checked before the public key is exported.
                keyFile.CheckPermission(pinManager, 
                                      (byte) 1, 
                                      client);
                
                
                
                // With no in-memory pair, the public key comes from the certificate stored under
                // the key file's alias.
                if(keyFile.GetKey() == null){
                    key = getPublicKey2(keyFile.getKeyName());
                }
                else{
                    KeyPair pair = keyFile.GetKey();
                    key = pair.getPublic(); 
                }

                
                try {

                    // A CardDataException is ignored; FileFullException is reported as 0x6A84.
                    sendPublicKey(command, key, client);

                } 
                catch (CardDataException ex) {    
                }
                catch (FileFullException ex2){
                    ApduResponder.sendStatusWord((short) 0x6A84, client);
                }

            } else if ((len == 4) && (data[5] == 0x5c) && (data[6] == 0x02)) {
                // Builds the requested tag from two bytes; for example, 5C 02 7F 71 gives 0x7F71.
                // Only 0x7F71, 0x7F72 and 0x7F73 are answered, by returnPINStatus.
                short value = ByteStr.makeShort(data[7], data[8]);

                if (value == 0x7f71 || value == 0x7f72 || value == 0x7f73) {
                    pinManager.returnPINStatus(command, value,client);
                } else {
                    ApduResponder.sendStatusWord((short) 0x6A84, client);
                }
                
            } else {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }
        }else if (p1 == 0x2f && p2 == 0x01) {
            
            len = command.getStatusCode();

            // Lc 2 with an empty tag list 5C 00 is answered with a fixed 22-byte reply. It is
            // written over the command's own array, which getData returns, and sent with
            // sendPrefix.
            if (len == 2 && data[5] == 0x5c && data[6] == 0x00) {

                data[0] = (byte) 0x43;
                data[1] = (byte) 0x01;
                data[2] = (byte) 0xf4;
                data[3] = (byte) 0x47;
                data[4] = (byte) 0x03;
                data[5] = (byte) 0x08;
                data[6] = (byte) 0x01;
                data[7] = (byte) 0x80;
                data[8] = (byte) 0x46;
                data[9] = (byte) 0x0c;
                data[10] = (byte) 0x4d;
                data[11] = (byte) 0x79;
                data[12] = (byte) 0x53;
                data[13] = (byte) 0x6d;
                data[14] = (byte) 0x61;
                data[15] = (byte) 0x72;
                data[16] = (byte) 0x74;
                data[17] = (byte) 0x4c;
                data[18] = (byte) 0x6f;
                data[19] = (byte) 0x67;
                data[20] = (byte) 0x6f;
                data[21] = (byte) 0x6e;
                
                command.zeroShort();
                command.noOp((short) 22);
                command.sendPrefix(data, 
                                    (short) 0, 
                                    (short) 22, 
                                    client);
            
            } else {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }
        }else {
            // Every other P1/P2 pair is handled by the file system.
            fileSystem.processGetData(command, client);
        }
    }catch(Exception e){
        
    }
    }

    /**
     * Process the command <code>Perform Security Operation</code>
     * 
     * @param command An incoming <code>APDU</code> object
     * @param client TCPClient
     */
    private void processPerformSecurityOperation(ApduCommand command, TCPClient client) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        
        byte[] data = command.getData();
        byte p1 = data[2];
        byte p2 = data[3];
        
        // P1P2 9E9A is the ISO 7816-8 compute-digital-signature form, and 8086 is the decipher
        // form; anything else returns 0x6A86 (incorrect P1/P2).
        if ((p1 == (byte) 0x9e) && (p2 == (byte) 0x9a)) {
            
            // The RAM buffer is cleared only before signing; the decipher path overwrites it
            // through chaining.
            fileSystem.getTransmitManager().ClearRamBuffer();
            
            performSignature(command, client);
            
        } else if ((p1 == (byte) 0x80) && (p2 == (byte) 0x86)) {
            performDecipher(command, client);
        } else {
            ApduResponder.sendStatusWord((short) 0x6A86, client);
        }
    }
    
    /**
     * Process the command <code>Put Data</code>
     *
     * @param command An incoming <code>APDU</code> object
     * @param client TCPClient
     */
    private void processPutDataCommand(ApduCommand command, TCPClient client) {
        
        try{

        
        byte[] data = command.getData();
        
        byte p1 = data[2];
        byte p2 = data[3];
        
        
        // Writing to 3FFF (key import) needs external or mutual authentication, and every other
        // target needs the user PIN, so exactly one of these two checks applies to each command.
        if ((p1 == 0x3f && p2 == (byte) 0xff) 
                && !pinManager.CheckExternalOrMutualAuthentication()) {
            ApduResponder.sendStatusWord((short) 0x6982, client);
            return;
        } 
        
        if ((p1 != 0x3f || p2 != (byte) 0xff) 
                && !pinManager.CheckUserAuthentication()) {
            ApduResponder.sendStatusWord((short) 0x6982, client);
            return;
        }
        
        if (p1 == 0x3f && p2 == (byte) 0xff) {
            /*
             * Import of a key
             */
            this.importKeyData(command, client);

        } else {
            // Ordinary data objects go to the file system, which receives the PIN manager for its
            // own access checks.
            fileSystem.processPutData(command, client, pinManager);
        }
    } catch(Exception e){
        
    }
    }
    



    
    /**
     * Send Public Key
     * 
     * @param command An incoming <code>APDU</code> object.
     * @param key A public key
     * @param client TCPClient
     */
    private void sendPublicKey(ApduCommand command,PublicKey key, TCPClient client) {
        // Only RSA keys produce a response; any other key type sends nothing.
        if (key instanceof RSAPublicKey) {
            sendRsaPublicKey(command, (RSAPublicKey) key, client);
        }
    }
    
    /**
     * Process the command <code>Terminate</code>
     * 
     * @param apdu
     *            An incoming <code>APDU</code> object
     * @param client TCPClient
     */
    private void processTerminate(ApduCommand apdu, TCPClient client) {
        
        byte[] command = apdu.getData();
        byte p1 = command[2];
        byte p2 = command[3];
        
        // Only P1 = P2 = 0 is accepted. Access mode 32 is checked before the file-system state
        // value is set to 15.
        if (p1 == 0 && p2 == 0) {

            fileSystem.CheckPermission(pinManager, (byte) 32, client);

            fileSystem.setState((byte) 15);

            ApduResponder.sendStatusWord((short) 0x9000, client);
        } else {
            
            ApduResponder.sendStatusWord((short) 0x6a86, client);
        }
    }
    
    private void loadFileSystem() throws IOException, ClassNotFoundException{

        // The stored hex string is decoded to bytes and deserialized. Every exception propagates
        // to the constructor, which then falls back to an empty file system.
        String GIDS_FILE_SYSTEM = this.fileSystemPrefs.getString("GIDS_FILE_SYSTEM", null);
        byte [] FileSystemByteStr = ByteStr.fromHexString(GIDS_FILE_SYSTEM);
        
        ByteArrayInputStream fsBis = new ByteArrayInputStream(FileSystemByteStr);
        ObjectInput fsIn = new ObjectInputStream(fsBis);
        fileSystem = (GidsFileSystem) fsIn.readObject(); 
    }
    
    private void loadPinManager() throws IOException, ClassNotFoundException{

        // Mirrors loadFileSystem for the "PIN" preference entry.
        String PIN = this.pinPrefs.getString("PIN", null);
        byte [] PinByteStr = ByteStr.fromHexString(PIN);
        
        ByteArrayInputStream pinBis = new ByteArrayInputStream(PinByteStr);
        ObjectInput pinIn = new ObjectInputStream(pinBis);
        pinManager = (GidsPINManager) pinIn.readObject(); 
    }
    
    private void sendRsaPublicKey(ApduCommand command, RSAPublicKey key, TCPClient client) {

        short modLen = 0;
        
        // bitLength gives the key size in bits, for example 2048, which picks the DER length
        // encoding below.
        modLen = (short)key.getModulus().bitLength();
        
        byte[] ram_bufer = fileSystem.getTransmitManager().GetRamBuffer();
        fileSystem.getTransmitManager().ClearRamBuffer();
        
        short key_offset = 0;
        
        // Builds 7F49 { 81 modulus, 82 exponent }. For a 2048-bit key the buffer reads 7F 49 82 01
        // 09 81 82 01 00, then 256 modulus bytes, then 82 03 and the exponent. The outer length is
        // 256 + 9 = 265 (0x0109).
        ram_bufer[key_offset++] = 0x7f;
        ram_bufer[key_offset++] = 0x49;
        
        // Below 2048 bits the one-byte 81 form is used. A 1024-bit key gives 7F 49 81 88, since
        // 128 + 8 = 136; inside it come 81 81 80 and 128 bytes.
        if (modLen < 2048) {
            ram_bufer[key_offset++] = (byte) 0x81;
            ram_bufer[key_offset++] = (byte) ((modLen / 8) + 8);
        } else {
            ram_bufer[key_offset++] = (byte) 0x82;
            ByteStr.setShort(ram_bufer, key_offset, 
                   (short) ((modLen / 8) + 9));
            key_offset += 2;
        }
        
        ram_bufer[key_offset++] = (byte) 0x81;
        
        if (modLen < 2048) {
            ram_bufer[key_offset++] = (byte) 0x81;
            ram_bufer[key_offset++] = (byte) (modLen / 8);
        } 
        else {
            ram_bufer[key_offset++] = (byte) 0x82;
            ByteStr.setShort(ram_bufer, key_offset, 
                           (short) (modLen / 8));
            key_offset += 2;
        }
        
        byte[] modulus = ByteStr.bigIntegerToBytes(key.getModulus());        
        
        System.arraycopy(modulus, 0, ram_bufer, key_offset, modulus.length);
        key_offset +=(short) modulus.length;
        
        // The exponent length is written as exactly 3, which matches an exponent such as 65537 (01
        // 00 01).
        ram_bufer[key_offset++] = (byte) 0x82;
        ram_bufer[key_offset++] = (byte) 0x03;
        
        byte[] publicExp = ByteStr.bigIntegerToBytes(key.getPublicExponent());
        
        System.arraycopy(publicExp, 0, ram_bufer, key_offset, publicExp.length);
        key_offset +=(short) publicExp.length;
        
        new StringBuilder().append("ram_bufer: ").append( ByteStr.toHexString(ram_bufer));
        
        fileSystem.getTransmitManager().setRamBuffer(ram_bufer);
        // key_offset ends at the total length written, so only the template is sent.
        fileSystem.getTransmitManager().sendDataFromRamBuffer(command, 
                                                              (short) 0, 
                                                              (short) key_offset, 
                                                              client);
    }
    
    /**
     * The administrator key file is taken from slot 6 of the file list, as setAdminKey and
     * verifyAdminKey also do.
     */
    public void encryptAdminKeyFile() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        CRTKeyFile crtKey = (CRTKeyFile)fileSystem.getAllFiles()[6];
        crtKey.encryptAdminKey();
    }
    
    /**
     * Stores the symmetric key in the slot-6 key file and persists the file system; the method
     * returns true whenever no exception is thrown.
     */
    public boolean setAdminKey(byte[] adminKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        CRTKeyFile crtKey = (CRTKeyFile)fileSystem.getAllFiles()[6];
        crtKey.setSymetricKey(adminKey);
        this.saveFileSystem();
        return true;
    }
    
    /**
     * The PIN manager is saved whatever result code processChangePin returns.
     */
    public int changePin(byte[] oldPin, byte[] newPin) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        int res = pinManager.processChangePin(oldPin, newPin);
        this.savePinManager();
        return res;    
    }
    
    /**
     * Encryption is done by the PIN manager, and the result is persisted at once.
     */
    public void encryptPin() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        pinManager.encryptPin();
        this.savePinManager();
    }
    
    public File[] getAllFiles(){
        return fileSystem.getAllFiles();
    }
    
    public Record[] getRecords(short recordNumber) throws FileNotFoundException{
        return fileSystem.getRecord(recordNumber);
    }
    
    /**
     * Loads the Android Keystore and scans its aliases for an exact match. It returns the private
     * key only if that entry is a PrivateKeyEntry, and null when there is no match or any
     * exception occurs.
     */
    public PrivateKey getPrivateKey3(String privKey){
        
        try{
            KeyStore.Entry privateKeyPair=null;
            String keyAlias = privKey;
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");

            // The Android Keystore must be loaded with a null parameter before aliases or entries
            // can be read.
            keystore.load(null);

            Enumeration<String> aliases = keystore.aliases();

            while (aliases.hasMoreElements()) {
                String ther = aliases.nextElement();

                if(ther.equals(keyAlias)){


                    privateKeyPair = keystore.getEntry(keyAlias, null);
                    if(privateKeyPair instanceof KeyStore.PrivateKeyEntry){

                            return  ((KeyStore.PrivateKeyEntry) privateKeyPair).getPrivateKey();

                    }
                }

            }  
        }
        catch(Exception e){
        }

        return null;

    }
    
    
    /**
     * Same alias scan as getPrivateKey3, but returns the public key of the entry's certificate. A
     * missing alias, or an entry that is not a PrivateKeyEntry (the failed cast is caught), gives
     * null.
     */
    public PublicKey getPublicKey2(String pubKey){
        
        try{
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            KeyStore.Entry privateKeyPair=null;

            keystore.load(null);

            Enumeration<String> aliases = keystore.aliases();

            while (aliases.hasMoreElements()) {
                String ther = aliases.nextElement();

                if(ther.equals(pubKey)){ 


                    privateKeyPair = keystore.getEntry(pubKey, null);

                        return  ((KeyStore.PrivateKeyEntry) privateKeyPair).getCertificate().getPublicKey();

                }

            }  

        }
        catch(Exception e){
        }

        return null;
    
    }
    
    /**
     * The file system counts as ready when its first slot is filled; any exception, such as an
     * empty list, counts as not ready.
     */
    public boolean isFileSystemReady(){
        try{
            return fileSystem.getAllFiles()[0] != null;
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * Parses a raw Generate Key Pair command and creates an RSA key in the Android Keystore under
     * a new UUID alias, with a one-year certificate validity starting now. It then records the
     * alias in the target key file and returns the pair. Malformed input throws CardDataException.
     */
    public KeyPair generateKeyPair(byte[] data) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, CardDataException, FileNotFoundException{
        
        Locale current_locale=Locale.getDefault();
        Util util= new Util();
        util.setLocale(Locale.ENGLISH, this.context); 
        
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);

        String keyAlias = UUID.randomUUID().toString();

        keystore.size();

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        KeyPair pair;
        keystore.size();
        
        // Offset 2 skips CLA and INS; after P1 and P2, the next byte is Lc.
        short offset = 2;
        
        byte p1 = data[offset++];
        byte p2 = data[offset++];
        
        
        short l = data[offset++];
        
        // Skips the template tag, so the offset now points at the template's length bytes.
        offset++;
        
        short keysLen = FileHeaderParser.getLength(data, offset);
        
        // The template length must equal Lc minus the tag byte and the length bytes. For example,
        // Lc 0x0A with a one-byte length 08 gives 10 − 1 − 1 = 8.
        if(keysLen != (short) (((short)l)-1 -FileHeaderParser.getLengthSize(data, offset))){
            throw CardDataException.create();
        }
        
        offset += FileHeaderParser.getLengthSize(data, offset);
        
        if (!FileHeaderParser.isValidTlv(data, offset, keysLen)) {
            throw CardDataException.create();
        }

        // findTag returns the tag's offset; the first ++os moves to its length byte, and the
        // second moves to the one-byte value.
        short os = FileHeaderParser.findTag(data, offset, keysLen, (byte) 0x83);

        if (FileHeaderParser.getLength(data, ++os) != 0x01) {
            throw CardDataException.create();
        }

        byte keyId = data[++os];

        os = FileHeaderParser.findTag(data, offset, keysLen, (byte) 0x80);

        if (FileHeaderParser.getLength(data, ++os) != 0x01) {
            throw CardDataException.create();
        }

        byte algo = data[++os];
        
        CRTKeyFile keyFile;
        
        keyFile = fileSystem.findKeyCRT(keyId);

        // The algorithm byte sets the RSA size: 6 is 1024, 7 is 2048, 8 is 3072 and 9 is 4096
        // bits.
        switch (algo) {
            case 6:
                generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(1024)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                break;
            case 7:
                generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(2048)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                break;
            case 8:
                generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(3072)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                break;
            case 9:
                generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(4096)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                break;
        }
        
        // The key is created inside the Android Keystore under keyAlias; SaveKey then links that
        // alias to the key file for later lookups.
        pair = generator.generateKeyPair();
        
        keyFile.SaveKey(keyAlias);

        util.setLocale(current_locale,this.context);
        
        return pair;
    }
    
    public void saveFileSystem(){
        
        try{
            // Serialize, hex-encode, then commit; a failure is only printed, so the stored copy
            // keeps its previous value.
            byte[] fileSystemByteStr = this.serializeFileSystem();
            String holder = ByteStr.toHexString(fileSystemByteStr);
            this.fileSystemPrefsEditor.putString("GIDS_FILE_SYSTEM", holder);
            this.fileSystemPrefsEditor.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void savePinManager(){
        try{

            // Same save path as saveFileSystem, under the "PIN" key.
            byte[] fileSystemByteStr = this.serializePinManager();
            String holder = ByteStr.toHexString(fileSystemByteStr);
            this.pinPrefsEditor.putString("PIN", holder);
            this.pinPrefsEditor.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void processCommand(ApduCommand command, TCPClient client) {
        
        try{

        byte ins;
        byte[] data = command.getData();
        // getData holds the raw APDU, so the instruction byte is at index 1.
        ins = data[1];
        
        // CLA bits 0x0C signal secure messaging, which is not handled; any of them set gives
        // 0x6882.
        if ((data[0] & 0x0c) != 0) {
            ApduResponder.sendStatusWord((short) 0x6882, client);
            return;
        }
        
        
        // A SELECT by AID (P1 04, P2 00) clears the RAM buffer before chain processing, so a new
        // selection starts with an empty buffer.
        if ((ins == (byte) 0xa4) && (data[2] == 0x04) && (data[3] == (byte) 0x00)) {

            fileSystem.getTransmitManager().ClearRamBuffer();

        }
        
        // Chain initialization runs for every command, before dispatch.
        fileSystem.getTransmitManager().processChainInitialization(command, client);
        
        // Only the interindustry classes 0x00–0x1F are dispatched; any other CLA gets 0x6E00
        // (class not supported).
        if ((data[0] & 0xe0) == 0) {
                 
            switch (ins) {

                // The PIN manager is saved after each verification attempt, so its updated state
                // survives a restart.
                case 0x20: /* Verify */
                    if(!this.isFileSystemReady()){ApduResponder.sendStatusWord((short)0x6985, client);}
                    pinManager.processVerify(command, client);
                    this.savePinManager();
                    break;

                case 0x24: /* Change Reference Data */
                    pinManager.processChangeReferenceData(command, client);
                    this.savePinManager();
                    break;

                case (byte) 0x87: /* General Authenticate */
                    if(!this.isFileSystemReady()){ApduResponder.sendStatusWord((short)0x6985, client);}
                    pinManager.processGeneralAuthenticate(command, client);
                    break;

                case 0x2c: /* Reset Retry Counter */
                    if(!this.isFileSystemReady()){ApduResponder.sendStatusWord((short)0x6985, client);}
                    pinManager.processResetRetryCounter(command, client);
                    this.savePinManager();
                    break;

                // For a SELECT by AID, the PIN state is reset and the RAM buffer cleared before
                // the file system handles the selection.
                case (byte) 0xa4: /* Select File */
                    if ((data[2] == (byte) 0x04) && (data[3] == (byte) 0x00)) {
                        pinManager.resetPIN();
                        fileSystem.getTransmitManager().ClearRamBuffer();
                        
                        byte[] ddf = command.getData();
                        byte[] pattern = EMPTY_BYTES;
                        
                        if(ByteStr.arrayCompare(ddf, 
                                                5,
                                                pattern,
                                                0,
                                                pattern.length) == 0){
                            ApduResponder.sendStatusWord((short)0x6A82, client);
                            return;
                        }
                        
                    }

                    fileSystem.processSelectFile(command, false, client);
                    break;

                // Runs with the key and algorithm that the last Manage Security Environment chose.
                case 0x2a: /* Perform Security Operation */
                    if(!this.isFileSystemReady()){ApduResponder.sendStatusWord((short)0x6985, client);}
                    processPerformSecurityOperation(command, client);
                    break;
                    
                case 0x22: /* Manage Security Environment */
                    if(!this.isFileSystemReady()){ApduResponder.sendStatusWord((short)0x6985, client);}
                    processManageSecurityEnvironment(command, client);
                    break;

                case 0x47: /* Generate Key Pair */
                    if(!this.isFileSystemReady()){ApduResponder.sendStatusWord((short)0x6985, client);}
                    
                    processGenerateKeyPair(command, client);
                    
                    break;

                // The fresh state from resetApplet is persisted right away, replacing both stored
                // copies.
                case (byte) 0xde: /* Reset */

                    this.resetApplet(client);
                    this.saveAllState();
                    break;

                // Deleting needs a verified user PIN; the file system is persisted after each
                // delete.
                case (byte) 0xe4: /* Delete File */
                    if(!this.isFileSystemReady()){ApduResponder.sendStatusWord((short)0x6985, client);}
                    
                    if (!pinManager.CheckUserAuthentication()) {
                        ApduResponder.sendStatusWord((short) 0x6982, client);
                        return;
                    }

                    fileSystem.processDeleteFile(command, client);
                    this.saveFileSystem();
                    break;

                case (byte) 0xe0: /* Create File */

                    new StringBuilder().append("Create File: ").append( ByteStr.toHexString(command.getData()));
                    fileSystem.processCreateFile(command, client);
                    this.saveFileSystem();
                    break;

                case (byte) 0xcb: /* Get Data */
                    this.processGetDataCommand(command, client);
                    break;

                case 0x44: /* Activate File */
                    fileSystem.processActivateFile(command, client);
                    this.saveFileSystem();
                    break;

                case (byte) 0xe6: /* Terminate */
                    this.processTerminate(command, client);
                    this.saveAllState();
                    break;

                // Both stores are saved, because Put Data may change the file system and the PIN
                // manager may change during its checks.
                case (byte) 0xdb: /* Put Data */

                    this.processPutDataCommand(command, client);

                    this.saveAllState();

                    break;

                // Returns further bytes that the transmit manager still holds from an earlier
                // response.
                case (byte) 0xc0: /* Get Response */
                    fileSystem.getTransmitManager().processGetResponse(command, client);
                    break;

                // Unknown instructions get 0x6D00 (instruction not supported).
                default:
                    ApduResponder.sendStatusWord((short) 0x6d00, client);
                    
            }
        } else {
            
            ApduResponder.sendStatusWord((short) 0x6e00, client);
            
        }
    }
    catch(Exception e){
    }
    }
    
    public void processGenerateKeyPair(ApduCommand command, TCPClient client){
        
        Locale current_locale;
        Util util;
        KeyStore keystore;
        String keyAlias;
        Calendar start;
        Calendar end;
        KeyPairGenerator generator;
        KeyPair pair;
        keystore=null;
        short l;
        short offset;
        byte[] data;
        byte p1;
        byte p2;
        short keysLen;
        byte keyId = 0;
        byte algo;
        CRTKeyFile keyFile;
        short os;
        
        
        
        try{

            
            // Key generation needs a verified user PIN.
            if (!pinManager.CheckUserAuthentication()) {
                ApduResponder.sendStatusWord((short) 0x6982, client);
                return;
            }

            current_locale = Locale.getDefault();
            util = new Util();
            util.setLocale(Locale.ENGLISH, this.context); 

            keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);

            keyAlias = UUID.randomUUID().toString();

            keystore.size();

            start = Calendar.getInstance();
            end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            keystore.size();
            
            offset = 2;
        
            data = command.getData();
            
            p1 = data[offset++];
            p2 = data[offset++];
            
            // P1 and P2 must both be zero; otherwise 0x6A86 is sent.
            if(!(p1 ==0 && p2==0)){
                ApduResponder.sendStatusWord((short) 0x6a86, client);
            }
            
            l = command.getStatusCode();
            
            // The offset now points at index 5, the start of the payload; Lc from getStatusCode
            // bounds the TLV check.
            offset++;
            
            if (!FileHeaderParser.isValidTlv(data, offset, l)) {
                ApduResponder.sendStatusWord((short) 0x6a84, client);
            }
        }
        catch(Exception e){
            return;
        }
        
        try{
            try{

                // Skips the template tag. For example, Lc 0x0A with 08 at index 6 passes the
                // check, since 10 − 1 − 1 = 8.
                offset++;

                keysLen = FileHeaderParser.getLength(data, offset);

                if(keysLen != (short) (((short)l)-1 -FileHeaderParser.getLengthSize(data, offset))){
                    throw CardDataException.create();
                }

                offset += FileHeaderParser.getLengthSize(data, offset);

                if (!FileHeaderParser.isValidTlv(data, offset, keysLen)) {
                    throw CardDataException.create();
                }

                // Tag 0x83 carries the one-byte key id, and tag 0x80 below carries the one-byte
                // algorithm; the ++os steps move from tag to length and then to value.
                os = FileHeaderParser.findTag(data, offset, keysLen, (byte) 0x83);

                if (FileHeaderParser.getLength(data, ++os) != 0x01) {
                    throw CardDataException.create();
                }

                keyId = data[++os];

                os = FileHeaderParser.findTag(data, offset, keysLen, (byte) 0x80);

                if (FileHeaderParser.getLength(data, ++os) != 0x01) {
                    throw CardDataException.create();
                }

                algo = data[++os];
                
            }
            catch(CardDataException e){
                ApduResponder.sendStatusWord((short) 0x6A84, client);
                algo = 0;
            } 
            catch (FileNotFoundException e){
                ApduResponder.sendStatusWord((short) 0x6A84, client);
                algo = 0;
            }

            try{
                keyFile = fileSystem.findKeyCRT(keyId);
            }
            catch(FileNotFoundException e){
                ApduResponder.sendStatusWord((short) 0x6A84, client);
                keyFile = null;
            }

            // Access mode 8 is checked on the target key file before anything is generated.
            keyFile.CheckPermission(pinManager, (byte) 8, client);
        }
        catch(Exception e){
            return;
        }

        /* Any failure while preparing or generating the key is reported once below */
        Exception failure = null;

        // Same size mapping as generateKeyPair: 6, 7, 8 and 9 give 1024, 2048, 3072 and 4096 bits.
        // Any other value sends 0x6A81 (function not supported).
        switch (algo) {
            case 6:
                try{           
                    generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(1024)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                } catch(Exception e) {
                    failure = e;
                }
                break;
            case 7:
                try{           
                    generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(2048)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                } catch(Exception e) {
                    failure = e;
                }
                break;
            case 8:
                try{           
                    generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(3072)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                } catch(Exception e) {
                    failure = e;
                }
                break;
            case 9:
                try{           
                    generator.initialize(
                    new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(keyAlias)
                        .setKeySize(4096)
                        .setSubject(new X500Principal("" + keyAlias ))
                        .setSerialNumber(BigInteger.valueOf(0x539))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                } catch(Exception e) {
                    failure = e;
                }
                break;
            default:
                try{
                    ApduResponder.sendStatusWord((short) 0x6A81, client);
                } catch(Exception e) {
                    failure = e;
                }
            break;
        }

        pair = null;

        // Generation runs only if initialization succeeded; any failure so far is reported once,
        // as 0x6F00.
        if (failure == null) {
            try{
                pair = generator.generateKeyPair();

            }
            catch(Exception e ){
                failure = e;
            }
        }

        if (failure != null) {
            try{
                ApduResponder.sendStatusWord((short) 0x6F00, client);
            }
            catch(Exception e){
                return;
            }
        }

        try{  
            // The alias is recorded in the key file, and the new public key is returned as the
            // 7F49 template built by sendRsaPublicKey.
            keyFile.SaveKey(keyAlias);

            util.setLocale(current_locale,this.context);

            try {

                this.sendPublicKey(command, pair.getPublic(), client);

            } 
            catch (CardDataException ex) {
            } 
            catch (FileFullException ex2){
                ApduResponder.sendStatusWord((short) 0x6a84, client);
            }
        }
        catch(Exception e){
        }
    
    }
    
    /**
     * Variant without an APDU. Any exception becomes the two bytes of 0x6A88 (referenced data not
     * found).
     */
    public byte[] processGetData(byte[] data){
        try{
            return this.fileSystem.processGetData(data);
        }
        catch(Exception e){
            return ByteStr.shortToBytes((short)0x6A88);
        }
    }
    
    public void  processManageSecurityEnvironment(ApduCommand command, TCPClient client){

        byte[] data = command.getData();
        // Algorithm reference 2 stays in effect for the P1 0x81/0xC1 branch, which reads only a
        // key id.
        byte algo = 2;
        byte p1 = data[2];
        byte p2 = data[3];
        // Lc bounds the TLV validation that starts at payload index 5.
        short l = command.getStatusCode();
        short offset = 5;
        short os;
        byte keyId;

        if (!FileHeaderParser.isValidTlv(data, offset, l)) {
            ApduResponder.sendStatusWord((short) 0x6A84, client);
        }

        // For P1 0x81 or 0xC1, only tag 0x83 with a one-byte key id is read. The chosen key file
        // is later handed to the PIN manager as its key reference.
        if ((p1 == (byte) 0x81) || (p1 == (byte) 0xc1)) {


            // Keeps only the low byte of Lc, sign-extended.
            l = (short) (byte) l;

            try {

                os = FileHeaderParser.findTag(data, offset, l, (byte) 0x83);
            } catch (Exception e) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
                os = 0;
            }

            os++;

            // The length byte after the tag must be 1, and the key id is the byte after it.
            if (data[os] != 0x01) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }

            keyId = data[(short) (os + 1)];
        } else if (p1 == 0x41) {

            l = (short) (byte) l;

            try {

                os = FileHeaderParser.findTag(data, offset, l, (byte) 0x80);
            } catch (FileNotFoundException | CardDataException e) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
                os = 0;
            }

            os++;

            if (data[os] != 0x01) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }

            os++;
            algo = data[os];

            try {

                os = FileHeaderParser.findTag(data, offset, l, (byte) 0x84);
            } catch (Exception ex) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }

            os++;

            if (data[os] != 0x01) {
                ApduResponder.sendStatusWord((short) 0x6A84, client);
            }

            keyId = data[(short) (os + 1)];
        } else if (p1 == (byte) 0xf3) {
            algo = 0;
            keyId = -1;
        } else {

            ApduResponder.sendStatusWord((short) 0x6A81, client);
            algo = 0;
            keyId = -1;
        }

        if (keyId == -1) {
            ApduResponder.sendStatusWord((short) 0x6A84, client);
        }

        CRTKeyFile keyFile = null;
        try {

            keyFile = fileSystem.findKeyCRT(keyId);
        } 
        catch (FileNotFoundException ex) {
            ApduResponder.sendStatusWord((short) 0x6A84, client);
        }

        try {
            // CheckUsage checks that the key file allows this P2 and algorithm pair.
            keyFile.CheckUsage(p2, algo);
        } catch (FileNotFoundException ex) {
            ApduResponder.sendStatusWord((short) 0x6A84, client);
        }

        // Access mode 4 is checked before the selection is stored.
        keyFile.CheckPermission(pinManager, (byte) 4, client);

        if ((p1 == (byte) 0xc1) || (p1 == (byte) 0x81)) {
            new StringBuilder().append("").append( ByteStr.toHexString(keyFile.GetSymmectricKey()));
            pinManager.SetKeyReference(keyFile);

        } else {
            pinManager.SetKeyReference(null);
        }

        // These two values are what performSignature and performDecipher read for the next Perform
        // Security Operation.
        this.keyReference[0] = algo;
        this.selectedKeys[0] = keyFile;
        
        ApduResponder.sendStatusWord((short) 0x9000, client);
    }
    
    /**
     * Put Data variant that returns a status instead of sending one. Key import at 3FFF always
     * ends with 0x6986 once authentication passes; every other target needs the user PIN, and the
     * file system is persisted after it.
     */
    public short processPutDataStatus(ApduCommand command){
        
        byte[] data = command.getData();
        byte p1 = data[2];
        byte p2 = data[3];
        
        if ((p1 == (byte) 0x3f) && (p2 == (byte) 0xff) && !pinManager.CheckExternalOrMutualAuthentication()) {
            return ApduResponder.getStatusWord((short) 0x6982);
            
        }
        
        if (((p1 == (byte) 0x3f) && (p2 == (byte) 0xff)) || pinManager.CheckUserAuthentication()) {

            if ((p1 == (byte) 0x3f) && (p2 == (byte) 0xff)) {
                return (short)0x6986; 
            }

            short status = (fileSystem.processPutData(command, pinManager));

            this.saveFileSystem();

            return status;
        }
        else{
            return ApduResponder.getStatusWord((short) 0x6982);
        }
    }

    public void setContext(Context c){
        this.context = c;
    }
    
    /**
     * Compares the slot-6 symmetric key with the given key over key.length bytes; the result is
     * true when arrayCompare returns 1.
     */
    public boolean verifyAdminKey(byte[] key){
        
        CRTKeyFile crtKey = (CRTKeyFile)fileSystem.getAllFiles()[6];     
        return ByteStr.arrayCompare(crtKey.GetSymmectricKey(),0, key,0,key.length)==1;
    }
    
    /**
     * The PIN is replaced and persisted only after the admin key check passes; otherwise nothing
     * changes and false is returned.
     */
    public boolean resetPin(byte[] adminKey, byte[] pin) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
               
        if(this.verifyAdminKey(adminKey)){
                this.pinManager.setPIN(pin);
                this.savePinManager();
                return true;
            }
        
        return false;
    }
    
    public int verifyPin(String pinData){
        // The PIN text is verified as its UTF-8 bytes, so "1234" becomes 31 32 33 34, and the PIN
        // manager is saved after every attempt.
        byte[] pinBytes = pinData.getBytes(StandardCharsets.UTF_8);
        int retorno = this.pinManager.processVerifyPin(pinBytes);
        this.savePinManager();
        return retorno;
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked at run time, so the original checked exception
        // is thrown unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
