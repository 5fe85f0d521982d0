package com.valravik.manager;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;

import java.util.List;

/**
 * A way to hook your processing onto the events of a client with the data for that client
 */
public interface MdsEventListener {

  /** Event signaled when a manager association is established. */
  void onAssociated(MdsIntermediary mds) throws InterruptedException;

  /** Data has been received from a client. */
  void onDataReceived(List<MetricIntermediary> metrics, MdsIntermediary mds) throws InterruptedException;

  /** Event signaled when the association is released. */
  void onReleased(MdsIntermediary mds) throws InterruptedException;
}
