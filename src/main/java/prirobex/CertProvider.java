package prirobex;

/**
 * Where a certificate's key is held: the applet in the phone, or the national ID card.
 */
public enum CertProvider {
	MKEYONE,
	IDIN
}
