/*
 * Name, type and value strings of one variable, filled by Gson from JSON.
 */
package prirobex;

public class FutureVariable {

	String name;
	String type;
	String value;
}
