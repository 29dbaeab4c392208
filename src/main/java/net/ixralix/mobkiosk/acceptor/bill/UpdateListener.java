package net.ixralix.mobkiosk.acceptor.bill;

/**
 * Receives update progress. Only result and stage are described as required; the other values are
 * optional per stage.
 */
public interface UpdateListener {
	/**
	 * Function updates current state of update actions
	 *
	 * @param result Success or error
	 * @param stage  Current processing stage
	 * @param millis Optional parameter indicates time until stage completion
	 * @param o      Optional parameters
	 * @param error  Optional parameter contains error code
	 */
	void notifyProgress(Boolean result, String stage, int millis, int o, int error);
}
