package prirobex;

/**
 * No room left for another file, record or key id (unchecked).
 */
public class FileFullException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers that add files need not declare it but may catch it to answer.
	 */
	public static FileFullException create() {
		return new FileFullException();
	}
}
