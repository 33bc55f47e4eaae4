package prirobex;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Object identifiers of the subject names and request attributes of the applet's CSRs.
 */
public class CertOids {

	public static final ASN1ObjectIdentifier COUNTRY = BCStyle.C;
	public static final ASN1ObjectIdentifier ORGANIZATION = BCStyle.O;
	public static final ASN1ObjectIdentifier COMMON_NAME = BCStyle.CN;
	public static final ASN1ObjectIdentifier SERIAL_NUMBER = BCStyle.SERIALNUMBER;
	public static final ASN1ObjectIdentifier SURNAME = BCStyle.SURNAME;
	public static final ASN1ObjectIdentifier GIVEN_NAME = BCStyle.GIVENNAME;
	public static final ASN1ObjectIdentifier STATE = BCStyle.ST;
	public static final ASN1ObjectIdentifier LOCALITY = BCStyle.L;
	public static final ASN1ObjectIdentifier EMAIL = BCStyle.EmailAddress;

	/**
	 * The hash of the mobile number goes in the telephone number attribute
	 */
	public static final ASN1ObjectIdentifier MOBILE_HASH = BCStyle.TELEPHONE_NUMBER;

	/**
	 * Windows enrolment attributes: OS version, client information, enrolment CSP
	 */
	public static final ASN1ObjectIdentifier OS_VERSION_ATTR = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.13.2.3");
	public static final ASN1ObjectIdentifier CLIENT_INFO_ATTR = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.21.20");
	public static final ASN1ObjectIdentifier ENROLLMENT_CSP_ATTR = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.13.2.2");
}
