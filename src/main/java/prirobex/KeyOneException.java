package prirobex;

/**
 * A failure of the token held in the phone, as the issue screen declares it.
 */
public class KeyOneException extends Exception {

	/**
	 * Kept fixed because Exception is Serializable; this class adds no fields.
	 */
	private static final long serialVersionUID = 1L;
}
