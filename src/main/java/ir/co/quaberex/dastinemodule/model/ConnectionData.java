/*
 * Holds the state of one connection: its id, its Crypto object, a default DastineConfig, and a
 * volatile PIN that starts empty, so writes from other threads are visible.
 */
package ir.co.quaberex.dastinemodule.model;

import ir.co.quaberex.dastinelib.Crypto;

public class ConnectionData {
    public volatile String pin;
    public int connectionId;
    public Crypto crypto;
    public DastineConfig config;

    public ConnectionData(int connectionId, Crypto crypto) {
        this.pin = "";
        this.connectionId = connectionId;
        this.crypto = crypto;
        this.config = new DastineConfig();
    }
}
