package prirobex;

/**
 * A file, record or tag that was looked for is not there.
 */
public class FileNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, unlike FileFullException, so every lookup caller must handle a miss.
	 */
	public static FileNotFoundException create() {
		return new FileNotFoundException();
	}
}
