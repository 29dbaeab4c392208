/*
 * Common base for coin acceptors. Subclasses supply coin values, listener registration, status
 * handling, enabling and polling. They are Observable and Runnable, so a polling loop can run on
 * its own thread. The static create() picks an implementation from a protocol name.
 */
package net.ixralix.mobkiosk.acceptor.coin;

import android.content.Context;
import android.util.Log;

import java.util.Observable;

import net.ixralix.mobkiosk.usb.SspUsbConnection;

public abstract class AbstractCoinAcceptor extends Observable implements CoinListenerHolder, Runnable {

    /**
     * Matches only the exact names "cctalk" and "dg600f". Any other name returns null, and a null
     * protocol throws NullPointerException because equals is called on it.
     */
    public static AbstractCoinAcceptor create(final String protocol, final Context context, final SspUsbConnection connection){
        if (protocol.equals("cctalk")){
            Log.d("usb", "cctalk:" );
            return new CcTalkCoinAcceptor(context, connection);
        }

        else if (protocol.equals("dg600f")){
            return new Dg600Acceptor(context, connection);
        }

        else{
            return null;
        }
    }

    /**
     * Get the coin value based on the coin type ID
     * @param id Coin type
     * @return Value of the coin
     */
    public abstract Double getCoinValue(final int id);

    public abstract void addListener(final CoinListener listener);

    public abstract void handleStatus(final byte[] response);

    public abstract boolean enable(final boolean enable);

    public abstract boolean setAccepting(final boolean accept);

    public abstract byte[] readCoinData();

    public abstract void pause();
}
