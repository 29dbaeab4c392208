/*
 * Gives every implementing coin acceptor one shared static list of CoinListener objects, plus
 * clearListeners.
 */
package net.ixralix.mobkiosk.acceptor.coin;

import java.util.ArrayList;

public interface CoinListenerHolder {
    ArrayList<CoinListener> listeners = createListeners();

    static ArrayList<CoinListener> createListeners(){
        return new ArrayList<CoinListener>();
    }
    void clearListeners();
}
