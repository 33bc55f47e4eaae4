package prirobex;

/**
 * How the token screen reaches the PC.
 */
public enum ConnectionType {
	NETWORK
}
