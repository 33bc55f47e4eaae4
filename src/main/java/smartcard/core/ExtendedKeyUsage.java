package smartcard.core;

/**
 * Each entry pairs a display name with its dotted OID; only the OID is exposed, so name is never
 * read outside the constructor.
 */
public enum ExtendedKeyUsage {
    Client_Authentication("Client_Authentication", "1.3.6.1.5.5.7.3.2"),
    Email_Protection("Email_Protection", "1.3.6.1.5.5.7.3.4"),
    /**
     * SSH_Client carries the id-kp-secureShellClient OID, distinct from Email_Protection, so
     * looking an entry up by OID can tell these two apart.
     */
    SSH_Client("SSH_Client", "1.3.6.1.5.5.7.3.21"),
    MS_SmartCard_Logon("MS_SmartCard_Logon", "1.3.6.1.4.1.311.20.2.2"),
    MS_Document_Signing("MS_Document_Signing", "1.3.6.1.4.1.311.10.3.12"),
    PDF_Signing("PDF_Signing", "1.2.840.113583.1.1.5");

    private final String name;
    private final String oid;

    ExtendedKeyUsage(String name, String oid) {
        this.name = name;
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
