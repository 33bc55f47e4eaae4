/*
 * Final class implementing Connector, which declares no methods, so none are required here.
 */
package connector;

import app.transport.Connector;

public final class ConnectorImpl implements Connector {
}
