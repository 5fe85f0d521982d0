/*
 * Callbacks to transform an observation message, finish a request and abort.
 */
package app.agent.image;

import app.asn.ObservationChoice;

interface RequestListener {
  ObservationChoice transform(ObservationChoice message);
  void finishRequest(AsyncRequest request);
  void abort();
}
