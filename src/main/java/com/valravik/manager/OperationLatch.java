package com.valravik.manager;

import java.util.concurrent.CountDownLatch;

/**
 * A counter that can be told to block until all operations have been completed.
 */
public class OperationLatch extends CountDownLatch {
	/**
	 * Stays LATCH_INITIALIZED until a setter changes it, e.g. when the operation never starts.
	 */
	private OperationStatus status = OperationStatus.LATCH_INITIALIZED;
	private String message;

	/**
	 * Independent of the latch count; it changes only through setFinished.
	 */
	private boolean finished = false;

	private final OperationType operationType;

	/**
	 * Setters return this so status, message and finished can be chained.
	 */
	OperationLatch setMessage(String message) {
		this.message = message;
		return this;
	}

	OperationLatch setStatus(OperationStatus status) {
		this.status = status;
		return this;
	}

	OperationLatch setFinished(boolean finished) {
		this.finished = finished;
		return this;
	}

	/**
	 * count is the CountDownLatch start value; await returns once it reaches zero. A negative
	 * count throws IllegalArgumentException.
	 */
	OperationLatch(int count, OperationType operationType) {
		super(count);
		this.operationType = operationType;
	}

	OperationType getOperationType() {
		return operationType;
	}

	/**
	 * Detailed explanation of the operation's status.
	 *
	 * @return The message, which may not be provided at all times. Can be <b>null</b>.
	 */
	String getMessage() {
		return this.message;
	}

	/**
	 * Details an operation's status.
	 */
	OperationStatus getStatus() {
		return status;
	}

	/**
	 * Whether the operation is finished.
	 */
	boolean isFinished() {
		return finished;
	}

	/**
	 * Classes of GATT operations.
	 */
	public enum OperationType {
		SERVICE_DISCOVERY,
		CHARACTERISTIC_READ,
		CHARACTERISTIC_WRITE,
		DESCRIPTOR_READ,
		DESCRIPTOR_WRITE,
		PAIRING,
		RACP_TRANSFER,
		RACP_DELETE,
		GENERIC
	}

	/**
	 * Represents all possible status values a GATT operation may produce.
	 */
	@SuppressWarnings({"GrazieInspection", "unused"})
	public enum OperationStatus {
		/**
		 * The operation is waiting to be performed. If the operation does not begin, this status may persist.
		 */
		LATCH_INITIALIZED,

		/**
		 * The operation was disturbed in the middle of waiting for its results. The cause may be anything.
		 */
		LATCH_EXTERNALLY_TERMINATED,
		/**
		 * The operation finished and the results are ready.
		 */
		SUCCESS,
		/**
		 * Operation has 'succeeded' but is no longer necessary.
		 */
		DONE,
		/**
		 * Expected to backoff and try the request again.
		 */
		TRY_AGAIN,

		/**
		 * Generic operation failure case.
		 */
		FAILED,

		/**
		 * Pairing failed
		 */
		PAIRING_FAILED,

		/**
		 * The wait timed out.
		 */
		WAIT_TIMEDOUT,

		/**
		 * The sensor needs pairing.
		 */
		SENSOR_NEEDS_PAIRING,

		/**
		 * Generic read operation failure.
		 */
		READ_FAILURE,

		/**
		 * Generic write operation failure.
		 */
		WRITE_FAILURE,

		/**
		 * Generic descriptor read operation failure.
		 */
		READ_DESCRIPTOR_FAILURE,

		/**
		 * Generic descriptor write operation failure.
		 */
		WRITE_DESCRIPTOR_FAILURE,
		SERVICE_DISCOVERY_FAILURE,

		/**
		 * The sensor was disconnected.
		 */
		SENSOR_DISCONNECTED,
		RACP_UNSUPPORTED,

		/**
		 * No measurements available in sensor
		 */
		RACP_EMPTY,

		/**
		 * Command issued to sensor failed.
		 */
		RACP_FAILURE,

		/**
		 * The interface has been shut down.
		 */
		SHUTDOWN,

	}
}
