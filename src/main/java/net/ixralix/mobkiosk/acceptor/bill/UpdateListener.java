package net.ixralix.mobkiosk.acceptor.bill;

/**
 * Receives the events of a bill validator's polls, one call per event.
 */
public interface UpdateListener {
	/**
	 * Tells of one event of a poll
	 *
	 * @param accepted     True for a credited note
	 * @param text         The event as text
	 * @param eventCounter Number of events told since the last reset
	 * @param code         The event code
	 * @param channel      The note's channel, or 0 for an event without one
	 */
	void notifyProgress(Boolean accepted, String text, int eventCounter, int code, int channel);
}
