/*
 * Keeps a process-wide registry of open WebSocket connections and the shared Crypto object that
 * new connections start with. addConnection gives each socket the next integer id from an atomic
 * counter and records it in two tables: an id-to-socket SparseArray and a socket-to-ConnectionData
 * HashMap. Activities later resolve a connection id to its socket and then to its ConnectionData.
 * removeConnection deletes both entries and closes the socket. Every method that touches the
 * tables is static synchronized, so they all share the class lock.
 */
package ir.co.quaberex.dastinemodule;

import startup.AppInitializer;

import android.content.Context;
import android.util.SparseArray;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.DastineApplication;
import ir.co.quaberex.dastinemodule.model.ConnectionData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.resources.StringIds;

import app.ui.ResultCallback;

import org.java_websocket.WebSocket;

public class App extends DastineApplication {
    public static App instance;
    public static Crypto crypto;


    private final static AtomicInteger connectionIdCounter = new AtomicInteger(0);
    private final static SparseArray connectionsById = new SparseArray();
    private final static HashMap connectionDataBySocket = new HashMap();

    /**
     * Returns the id the next added connection will receive, not the last one handed out; after
     * ids 0 and 1 are assigned this returns 2.
     */
    public static int currentConnectionId() {
        return connectionIdCounter.get();
    }

    /**
     * Each entry passed to the callback has the socket as key and its ConnectionData as value; the
     * callback runs while the class lock is held, so add and remove calls from other threads wait
     * until the loop ends.
     */
    public static synchronized void forEachConnection(ResultCallback callback) {
        Set<java.util.Map.Entry> entries= (Set<Map.Entry>) connectionDataBySocket.entrySet();
        for(java.util.Map.Entry entry : entries) {
            callback.onResult(entry);
        }
    }

    public static synchronized WebSocket findSocketById(int connectionId) {
        return (WebSocket)connectionsById.get(connectionId);
    }

    public static synchronized ConnectionData getConnectionData(WebSocket connection) {
        return (ConnectionData)connectionDataBySocket.get(connection);
    }

    public static synchronized void removeConnection(WebSocket connection) {
        ConnectionData connectionData = (ConnectionData)connectionDataBySocket.remove(connection);

        // Releases the per-connection crypto before the socket is dropped; a missing entry or null
        // crypto skips this step.
        if (connectionData != null && connectionData.crypto != null) {
            connectionData.crypto.release();
        }

        try {
            connectionsById.removeAt(connectionsById.indexOfValue(connection));
            //  Close WebSocket to Force Close Connection WebSocket!
            connection.close();
            // close() can leave the socket in a closing state; closeConnection with 1006, the
            // WebSocket abnormal-closure code, ends it at once.
            if (!connection.isClosed()) {
                connection.closeConnection(1006, "force close websocket");
            }

            new StringBuilder().append("close in removeConnection: ").append(connection.isClosed());
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    public static synchronized void addConnection(WebSocket connection) {
        try {
            // getAndIncrement hands out 0 to the first connection, 1 to the second, and so on, and
            // is never reset.
            int connectionId = connectionIdCounter.getAndIncrement();
            connectionsById.put(connectionId, connection);
            connectionDataBySocket.put(connection, new ConnectionData(connectionId, crypto));
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so AppInitializer sees the app before the Crypto below exists.
        AppInitializer.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            Context appContext = getApplicationContext();
            // The key version resource must parse as an int; if construction fails, the exception
            // is printed and crypto stays null, and addConnection then passes null into each new
            // ConnectionData.
            crypto = new Crypto(appContext, getString(StringIds.sm_seed), Integer.valueOf(getString(StringIds.sm_keyVersion)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
