package net.ixralix.mobkiosk.acceptor.coin;

import java.util.ArrayList;
import java.util.HashMap;

public interface CoinListenerHolder {
    ArrayList<CoinListener> listeners = createListeners();

    static ArrayList<CoinListener> createListeners(){
        new HashMap<>();
        new HashMap<>();
        new HashMap<>();

        ArrayList<CoinListener> listeners = new ArrayList<CoinListener>();

        return listeners;
    }
    void clearListeners();
}
