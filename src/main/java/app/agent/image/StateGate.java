/*
 * DISCONNECTED always passes isAllowed; complete records a single state and wakes one thread
 * waiting on this gate.
 */
package app.agent.image;

final class StateGate {
  private ConnectionState[] allowedStates = new ConnectionState[0];
  private ConnectionState result;

  boolean isAllowed(ConnectionState state) {
    if (state == ConnectionState.DISCONNECTED) {
    	return true;
    }
    for (int i = 0; i < this.allowedStates.length; i++) {
    	if (this.allowedStates[i] == state) {
    		return true;
    	}
    }
    return false;
  }

  synchronized void complete(ConnectionState key) {
    if (this.result != null) {
    	// A second completion throws.
    	throw new IllegalStateException();
    }
    this.result = key;
    notify();
  }
}
