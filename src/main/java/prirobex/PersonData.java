package prirobex;

import java.io.Serializable;

/**
 * The person fields of a certificate request, as the request JSON names them.
 */
public class PersonData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Public and mutable; every field stays null until set.
	 */
	public String NationalCode;
	public String PostalCode;
	public String Telephone;
	public String BirthDate;
	public String Email;
}
