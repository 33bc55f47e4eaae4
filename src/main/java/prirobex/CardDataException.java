package prirobex;

/**
 * Malformed data in a command or in a file header (unchecked, like an ISO 6A80).
 */
public class CardDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static CardDataException create() {
		return new CardDataException();
	}
}
