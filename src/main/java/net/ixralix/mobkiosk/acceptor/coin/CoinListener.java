/*
 * Receives one callback for each coin event that an acceptor reports.
 */
package net.ixralix.mobkiosk.acceptor.coin;

public interface CoinListener {
    public void onCoinEvent(final Boolean credit, final String text, final int counter, final int channel);
}
