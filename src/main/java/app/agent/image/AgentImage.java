/*
 * Keeps the manager's view of one agent's MDS object and drives the exchange with it.
 * createResponse answers an association request: it checks capabilities, asks the application to
 * authorize the system, looks up a stored configuration and sends the reply through
 * transport.handleError, which every outgoing message here uses. Configuration reports
 * (processRequest, buildReply) and MDS replies (checkAccess, scheduleTimeCheck) then set the
 * current configuration in policies, commit it to pendingPolicies and queue follow-up actions.
 * Those actions wait in a first-in first-out queue and run one at a time; handleAction, called
 * when one ends, starts the next.
 */
package app.agent.image;

import app.asn.ChoiceValue;
import app.asn.ChoiceIdentifier;
import app.asn.Checksum;
import app.asn.ComponentSet;
import app.asn.CountField;
import app.asn.DeviceCodeTable;
import app.asn.DualFieldChoice;
import app.asn.EightFieldGroup;
import app.asn.ItemArray;
import app.asn.EmptyField;
import app.asn.EncodedPayload;
import app.asn.Envelope;
import app.asn.EntryIterable;
import app.asn.EventLog;
import app.asn.ExtendedRecord;
import app.asn.FieldPair;
import app.asn.Int32;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.DeviceCode;
import app.asn.LongValue;
import app.asn.MarkedBlock;
import app.asn.ObservationChoice;
import app.asn.OctetString;
import app.asn.Pair;
import app.asn.PairEntry;
import app.asn.TaggedChoice;
import app.asn.RecordBlock;
import app.asn.RecordList;
import app.asn.SchemaProvider;
import app.asn.SerialAndVersion;
import app.asn.SignedBlock;
import app.asn.SmallInteger;
import app.asn.SmallValue;
import app.asn.Tag;
import app.asn.TimeValue;
import app.asn.TwoPartField;
import app.asn.Uint8Value;
import app.asn.ValueArray;
import app.asn.VisitablePair;
import app.asn.AttributeWrapper;
import app.attribute.AttributeFactories;
import app.attribute.AttributeMap;
import app.attribute.MiscAttributes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * A representation of the state of an MDS object as maintained by the agent, and
 * the operations to modify it.
 */
class AgentImage implements EventSink {
	
	/**
	 * Holds a fixed expiry date; once isLicenseValid turns false, createResponse refuses every
	 * association with result 7.
	 */
	private static class LicenseDate{
		static int expiryYear = 3013;
		static int expiryMonth = 8;
		static int expiryDay = 22;
		
		static boolean isLicenseValid()
		{
			Calendar expiryDate = Calendar.getInstance();
			// Calendar months are zero-based, hence the minus one; hour, minute and second keep
			// the values of the moment the instance was made.
			expiryDate.set(expiryYear, expiryMonth - 1, expiryDay);
			Calendar currentDate = Calendar.getInstance();
			return (!currentDate.after(expiryDate));
		}
	}

	/**
	 * Empty reply body sent with each refusal in createResponse, built once and shared.
	 */
	private static final ChoiceIdentifier emptyPayload = new ChoiceIdentifier(new EmptyField());
	/**
	 * Shared map returned by getRootSet and hasMore when no usable configuration is held, so those
	 * callers get a map rather than null.
	 */
	private static	final AttributeMap<Profile> noPolicies = new AttributeMap<Profile>(null);
	/**
	 * Current configuration set; written by the authorization paths, setCurrentSet and
	 * notifyObjects, and set to null when a configuration report is refused.
	 */
	private	AttributeMap<? extends Profile> policies;
	/**
	 * Set committed after an MDS transaction or in checkAccess; getRootSet returns it and
	 * findDuplicateHandles scans it.
	 */
	private AttributeMap<? extends Profile> pendingPolicies;
	/**
	 * Lowest header bit shared with the agent, chosen by buildCapabilityResponse; zero until then,
	 * and read by isActive and getStatus.
	 */
	private int selectedFlags = 0;
	//TODO currently only builds map for scanners 
	private TreeMap<IntegerValue2, ArrayList<IntegerValue2>> duplicateHandles = new TreeMap<IntegerValue2, ArrayList<IntegerValue2>>();
	/**
	 * System id from the last accepted association request; configurations are stored and built
	 * under it together with the config id.
	 */
	private OctetString systemId = null;

	/**
	 * Action whose request is outstanding; null when the queue is idle, which is what lets
	 * addAction start work at once.
	 */
	private TransferHandler currentAction = null;

	/**
	 * Actions waiting to start, in first-in first-out order.
	 */
	private final LinkedList<TransferHandler> actionQueue = new LinkedList<TransferHandler>();
	protected final Nexus<?> application;
	private final TimedSink transport;
	private final RequestListener actionRunner;

	AgentImage(Nexus<?> application, TimedSink transport, RequestListener requestRunner) {
		this.application = application;
		this.transport = transport;
		// With no runner given, an EventReportHandler bound to this image handles the requests.
		this.actionRunner = requestRunner == null ? new EventReportHandler(this) : requestRunner;
	}

	AgentImage(Nexus<?> application, ApduSession asyncLink) {
		// The session serves as the timed sink, and the default runner is used.
		this(application, asyncLink, null);
	}

	/**
	 * Ask the application to authorize the received configuration.
	 */

	private int authorizeDevice(SmallValue configId,
			ConfigView messageBody) {
		int initialResult;
		
		try {
			AttributeMap<? extends Profile> configs = messageBody.getObjects();
			Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Config,"Entering Application AgentAuthorizer.authorize.");
			// Result 0 from the application accepts the configuration and makes it current; 2 maps
			// to -1, which buildReply answers with no reply at all; any other value, or a runtime
			// exception, maps to 1.
			initialResult = application.handler.decodeList(transport, configs);
			Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Config,"Returning from Application AgentAuthorizer.authorize with value: "
					+ initialResult);
			switch (initialResult) {
			case 0:
				policies = configs;
				return 0;
			case 2:
				return -1;
			default:
				return 1;
			}
		} catch (RuntimeException e) {
			Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Config,"Error authorizing device.",e);
		}

		return 1;
	}

	/**
	 * Ask the application to authorize the system and look up its stored configuration.
	 */
	private int checkConfigAuthorization(OctetString systemId,
			SmallValue configId) {
		int initialResult;
		Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Entering Application AgentAuthorizer.authorize");
		// The system id is split into its OUI and the remaining bytes as a long before the
		// application sees it.
		initialResult = application.handler.decodeValue(transport,
				AttributeFactories.ouiFromBytes(systemId),
				AttributeFactories.bytesAfterOuiToLong(systemId));
		

		Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Returning from Application AgentAuthorizer.authorize with value: "
				+ initialResult);
		switch (initialResult) {
		case 0:
			try {
				byte[] configBytes;
				Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Entering Application ConfigurationStore.retrieve. Checking for sys-id and config-id match.");
				// First look for a configuration stored under this exact system id and config id.
				configBytes = application.configStore.transform(
						systemId.bytes, configId.value);
				Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Returning from Application ConfigurationStore.retrieve with byte[]: "
						+configBytes);

				if (configBytes == null) {
					Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Entering Application ConfigurationStore.retrieve. Checking for standard config-id match.");
					// Failing that, retry the same config id with an empty byte array in place of
					// the system id.
					configBytes = application.configStore.transform(
							new byte[]{}, configId.value);
					Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Returning from Application ConfigurationStore.retrieve.");

				}
				
				if (configBytes == null){
					return 3;
				}
				
				ConfigReport configs = null;
				// The stored bytes are checked against the system id and config id; a null result
				// is answered with 3, like a missing configuration.
				RecordList unwrappedConfig = Checksum.unwrap(systemId, configId, configBytes);

				if (unwrappedConfig != null) {
					configs = application.newConfigReport(systemId, configId, unwrappedConfig);
					policies = configs;
					return 0;
				} else {
					return 3;

				}
			} catch (RuntimeException e) {
				Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Association,"Error getting config information.",e);
			}
			return 3;

		default:
			// Authorization refused: application result 1 maps to 7, 2 maps to -1 (createResponse
			// then sends nothing), anything else maps to 6.
			switch (initialResult) {
			case 1:
				return 7;
			case 2:
				return -1;
			default:
				return 6;
			}
		}

	}
	
	/**
	 * Only entries whose getLength equals CODE_18 are scanned. Example: scanner A maps handles 5
	 * and 6; scanner B maps 6 and lists 6 and 7. B's mapped 6 was seen in A, so it is a duplicate;
	 * its listed 6 is skipped as already seen in B, and 7 is new, giving {B: [6]}.
	 */
	private void findDuplicateHandles() {
		duplicateHandles.clear();
		ArrayList<IntegerValue2> objectHandles = new ArrayList<IntegerValue2>();
		ArrayList<IntegerValue2> duplicateHandlesInScanner;
		String tracerDuplicateHandlesMessage;
		// objectHandles spans all scanners, so a shared handle is counted as a duplicate only in
		// the scanner met later in iteration order.
		for (ItemProvider info : pendingPolicies) {
			if (info.getLength() == DeviceCodeTable.CODE_18) {
				duplicateHandlesInScanner = new ArrayList<IntegerValue2>();
				ArrayList<IntegerValue2> handelsInCurrentScanner = new ArrayList<IntegerValue2>();
				//look through the scanner's handle entries
				ValueArray intihandles = (ValueArray) info
						.findPart(MiscAttributes.handleMapAttribute);
				if (intihandles != null) {
					for (PairEntry vmoinfo : intihandles) {
						if (objectHandles.contains(vmoinfo.identifier))
							duplicateHandlesInScanner
									.add(vmoinfo.identifier);
						else
							objectHandles.add(vmoinfo.identifier);
						handelsInCurrentScanner.add(vmoinfo.identifier);
					}
				}
				//then its handle list, skipping handles already seen in this scanner
				ItemArray moclass = (ItemArray) info
						.findPart(MiscAttributes.scanHandleListAttribute);
				if (moclass != null) {
					for (IntegerValue2 tempHandle : moclass) {
						if (handelsInCurrentScanner.contains(tempHandle))
							continue;
						if (objectHandles.contains(tempHandle))
							duplicateHandlesInScanner.add(tempHandle);
						else
							objectHandles.add(tempHandle);
					}
				}
				if (duplicateHandlesInScanner.size() > 0) {
					duplicateHandles.put(info.getIdentifier(),
							duplicateHandlesInScanner);
					tracerDuplicateHandlesMessage = "Scanner with handle "
							+ info.getIdentifier()
							+ " has duplicate objects with handles";

					for (IntegerValue2 handle : duplicateHandlesInScanner) {
						tracerDuplicateHandlesMessage = tracerDuplicateHandlesMessage
								.concat(" " + handle + ",");
					}
					Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Process20601,tracerDuplicateHandlesMessage);

				}
			}
		}
	}

	/**
	 * Sends a request for the MDS and waits for the reply; the timeout is 3000 when checkSetTime
	 * is true and 3000 times Nexus.defaultVersion otherwise. With checkSetTime the reply runs a
	 * full MDS transaction against the current set, which may queue the set-time, transfer and
	 * session actions.
	 */
	private void scheduleTimeCheck(final IntegerValue2 mdsHandle,
			final boolean checkSetTime) {
		AsyncRequest startAction = new AsyncRequest(this, mdsHandle,
				3000 * (checkSetTime ? 1 : Nexus.defaultVersion)) {
			@Override
			public AsyncRequest visitKey(
					VisitablePair data) {
				// A reply for another handle is rejected by throwing InvalidResponseException
				// carrying that reply.
				if (data.key.value != mdsHandle.value) {
					throw new InvalidResponseException(data);
				}

				if (checkSetTime) {
					SingleObjectIterable updateData = new SingleObjectIterable(
							AgentImage.this.application, AgentImage.this.policies, data);
					AgentImage.this.runMdsTransaction(updateData, true);
				}
				return null;

			}
		};
		// Pending output is flushed before the request is handed to the runner.
		transport.flush();
		actionRunner.finishRequest(startAction);
	}
	
	/**
	 * Returns the agent's capability bits when a set-time is wanted, else 0. Example: bits 0x4010
	 * are returned whatever the clock offset; 0x4000 alone is returned only if the agent's clock
	 * is more than 10000 ms off; 0x0010 alone gives 0.
	 */
	private static int checkSetTimeCapability(EventSink image, EightFieldGroup requestHeader, TimeValue timeValue)
	{
		int setTimeCapability = 0;
		// When Nexus is not enabled, no set-time is ever attempted.
		if (!Nexus.isEnabled())
			return setTimeCapability;
		
		// The capability bits come from the record block of the MDS entry in the current set; a
		// missing block counts as no bits.
		RecordBlock capability = image.hasMore().get(ComponentSet.MDS_HANDLE)
				.findPart(AttributeFactories.recordBlockFactory);
		if (capability == null)
			setTimeCapability = 0;
		else
			setTimeCapability = capability.intPart.value;
		Nexus.logger.log(EventLog.LogLevel.Info,EventLog.LogCategory.Process20601, "Checking to see if the Agent has requested to set its time. Capabilities bits are: "
				+ setTimeCapability);

		/*
		 * The time needs setting if the agent supports it and its clock is
		 * more than 10 seconds away from the manager's clock.
		 */
		boolean requiresSetTime = false;
		if (((setTimeCapability & 0x4000) == 0x4000)
				&& requestHeader != null) {
			Calendar agentTime = AttributeFactories
					.toCalendar(requestHeader);
			long diff = Math.abs(agentTime.getTimeInMillis()
					- Calendar.getInstance().getTimeInMillis());
			if (diff > 10000) {
				Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Process20601,"Agent supports set time and its time is off by more than 10 seconds. Setting the time.");
				requiresSetTime = true;
			}
		}
		/*
		 * Nothing to do unless the capability bits ask for it or the
		 * agent's time needs setting.
		 */
		if (!((setTimeCapability & 0x4010) == 0x4010)
				&& !requiresSetTime) {
			return 0;
		}
		
		return setTimeCapability;
	}
	

	/**
	 * Get the result code of the capability exchange.
	 */
	private int checkCapabilities(ExtendedRecord record) {

		// Returns 5 when the two sides share no header bit or no trailer bit, 1 when the agent's
		// status field is not 0x800000, 5 when they share no body bit, else 0. Example: agent
		// header 0x3 and local 0x2 share 0x2, so the check moves on.
		ExtendedRecord localCapability = (ExtendedRecord) application
				.getCodec().choice;
		if (((record.headerField.value & localCapability.headerField.value) == 0)
				|| ((record.trailerField.value & localCapability.trailerField.value) == 0)) {
			return 5;
		}

		if (record.statusField.value != 0x800000)
			return 1;
		else if ((record.bodyField.value & localCapability.bodyField.value) == 0) {
			return 5;
		} else {
			return 0;
		}
	}

	/**
	 * Generate the capabilities for this assoction.
	 */
	private ChoiceIdentifier buildCapabilityResponse( ExtendedRecord record) {
		// Also records the chosen header bit in selectedFlags, which createResponse reads through
		// isActive right after sending this reply. Example: agent 0x6 and local 0x4 share 0x4, so
		// selectedFlags becomes 4; with no shared bit selectedFlags keeps its old value.
		ExtendedRecord localCapability = (ExtendedRecord) application
				.getCodec().choice;

		/*
		 * Pick the lowest transport bit that both parties support.
		 */
		long transports = ((long) record.headerField.value)
				& localCapability.headerField.value;
		long selectedTransport = 1;
		for (int i = 0; i < 32; ++i) {
			if ((transports & selectedTransport) != 0) {
				selectedFlags = (int)selectedTransport;
				break;
			}
			selectedTransport <<= 1;
		}
		/*
		 * Now pick the lowest transfer capability bit that both parties
		 * support.
		 */
		long similarities = localCapability.trailerField.value;
		// If no trailer bit is shared, transports stays 0 and the reply offers 0.
		transports = similarities & record.trailerField.value;
		long transfer = 1;
		for (int i = 0; i < 32; ++i) {
			if ((transports & transfer) != 0) {
				transports = transfer;
				break;
			}
			transfer <<= 1;
		}

		// The reply repeats the local record except for the two chosen bits.
		return new ChoiceIdentifier(new ExtendedRecord(new CountField(
				selectedFlags), localCapability.bodyField, new Int32(
				(int)transports), localCapability.flagField,
				localCapability.statusField, localCapability.extraField,
				localCapability.timingField, localCapability.infoField,
				localCapability.dataField));
	}

	/**
	 * Queue an action, starting it right away if no action is running.
	 */

	public void addAction(TransferHandler action) {

		actionQueue.add(action);
		if (currentAction != null) {
			// most of the times, we will add entries to the queue
			// at the same time when
			// there is a current running action
			// if we try to run handleAction(currentAction,null) then the code
			// will run as if the last
			// action has completed. Hence we will run the handler only
			// if currentAction is null. In other words, we will not run the
			// handler if the current
			// action has not grabbed the connection
			return;
		}
		// Nothing is running, so handleAction starts the queued action now, just as if a previous
		// one had finished.
		handleAction(null);

		return;
	}
	
	@Override
	public void schedule(Runnable runnable, long delay) {
		// Timers run on the transport.
		transport.schedule(runnable, delay);
	}
	
	@Override
	public void post(Runnable runnable) {
		transport.post(runnable);
		Nexus.logger.log(EventLog.LogLevel.Info,EventLog.LogCategory.Timeout,"Cancelled timeout task: "+runnable.toString());
	}

	/**
	 * Hand the observations to the application's update receiver and return
	 * its result code, or 3 if the application threw.
	 */

	@Override
	public int dispatchTransaction(EntryIterable readings) {
		int result;
		try {

			Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Entering Application AgentUpdateReceiver.receiveObservation");
			// Any exception, checked or not, becomes result 3, so a failing application still
			// yields a code.
			result = application.updateReceiver.visitMetric(
					transport, readings);
		} catch (Exception e) {
			Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Boundary,"Application threw an error.",e);
			result = 3;
		}
		Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Returning from Application AgentUpdateReceiver.receiveObservation with value: "
				+ result);
		return result;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Images are never cloned; clone always throws.
		throw new CloneNotSupportedException();
	}

	/**
	 * Replace the profile for the given handle with one filtered by the
	 * given entries.
	 */
	@Override
	public void notifyObjects(IntegerValue2 barehandle,
			Iterable<Envelope> policies) {
		AttributeMap<? extends Profile> currentPolicies = this.policies;
		// The handle's profile is replaced by the result of filtered, placed in a new map built
		// from the current one, and the field then points at that new map.
		Profile collection = currentPolicies.get(barehandle);
		collection = collection.filtered(policies);
		this.policies = new AttributeMap<Profile>(currentPolicies,
				collection);
	}

	/**
	 * We've just received an association request. Send the matching response
	 * and return its result code.
	 */

	@Override
	public Uint8Value createResponse(SerialAndVersion requests) {
		// Starts at 8 for an unmatched version and becomes 4 once the version matches; each
		// ExtendedRecord entry is then tried in order. A failed capability check stops the loop,
		// while authorization result 6 or 7 moves on to the next entry, so the last such code is
		// what gets sent with the empty payload.
		int result = 8;
		if (requests.version.value == 0x80000000) {
			result = 4;
			for (ChoiceIdentifier id : requests.serial) {
				ChoiceIdentifier.IdentifierChoice item = id.choice;
				if (!(item  instanceof ExtendedRecord)) {
					continue;
				}
				ExtendedRecord req = (ExtendedRecord) item ;
				
				// After the expiry date every association is refused with 7 and an empty payload.
				if(!LicenseDate.isLicenseValid())
				{
					Nexus.logger.log(EventLog.LogLevel.Error,EventLog.LogCategory.Config,"Runtime license has expired.");
					transport.handleError(new Pair(new Uint8Value(7),
							emptyPayload));
					return new Uint8Value(7);
				}
				result = checkCapabilities( req);
				if (result != 0)
					break;
				result = checkConfigAuthorization(req.extraField,
						req.timingField);
				// -1 ends the exchange without sending any response.
				if (result == -1)
					return new Uint8Value(-1);

				if (result == 0 || result == 3) {
					boolean needsTimeCheck = true;
					systemId = req.extraField;
					Uint8Value status = new Uint8Value(result);
					// Results 0 and 3 both send the capability reply; building it sets
					// selectedFlags before isActive is read below.
					transport.handleError(new Pair(status,
							buildCapabilityResponse(req)));

					// For result 3 nothing more is scheduled when verbose or active; otherwise the
					// MDS is still requested, but without the set-time check.
					if (result != 0) {
						if (Nexus.verbose || isActive())
							return status;
						needsTimeCheck = false;
					}


					scheduleTimeCheck(ComponentSet.MDS_HANDLE, needsTimeCheck);
					return status;
				}
			}
		}

		Uint8Value status = new Uint8Value(result);
		transport.handleError(new Pair(status,
				emptyPayload));
		return status;
	}

	@Override
	public Nexus<?> getObjectTable() {
		return application;
	}

	@Override
	public TreeMap<IntegerValue2, ArrayList<IntegerValue2>> getHandleMap() {
		return duplicateHandles;
	}

	/**
	 * Returns the transport that carries the outgoing messages.
	 */
	@Override
	public TimedSink getSubscriptionHandler() {
		return transport;
	}

	/**
	 * Returns the committed configuration set, or an empty one if none has
	 * been committed yet.
	 */
	@Override
	public AttributeMap<? extends Profile> getRootSet() {
		AttributeMap<? extends Profile> result = pendingPolicies;
		if (result == null)
			result = noPolicies;
		return result;
	}

	/**
	 * Send the APDUs to the device system, called by actions.
	 */

	@Override
	public void sendResponse( MarkedBlock bytes) {
		transport.handleError(bytes);
	}

	/**
	 * Return the collection of configurations currently present on this image.
	 */
	@Override
	public AttributeMap<? extends Profile> hasMore() {
		AttributeMap<? extends Profile> current = policies;
		// A set lacking the MDS entry is treated the same as no set at all.
		if(current == null||current.get(ComponentSet.MDS_HANDLE) == null)
			return noPolicies;
		return policies;
	}

	/**
	 * Set the collection of configurations reporting in by this image.
	 */
	@Override
	public void setCurrentSet(
			AttributeMap<? extends Profile> configs) {
		policies = configs;
	}

	/* Called when an action is done to get the next action from the queue */
	@Override
	public void handleAction(TransferHandler action) {

		Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Process20601,"Image::actionCompleted() Entry");
		// When a CODE_3095 action finishes, the transport is flushed.
		if (action != null
				&& action.currentOperation().value == DeviceCodeTable.CODE_3095.value) {
			Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Process20601,"SetTime action completed successfully.");
			getSubscriptionHandler().flush();
		}

		// Queued actions start in order; one whose start returns null is dropped at once and the
		// next is tried. The first to return a request becomes currentAction and its request goes
		// to the runner; an emptied queue leaves currentAction null.
		for (Iterator<TransferHandler> it = actionQueue.iterator(); it
				.hasNext();) {
			currentAction = it.next();
			it.remove();
			AsyncRequest nextOperation = currentAction.start(this);
			if (nextOperation != null) {
				actionRunner.finishRequest(nextOperation);
				return;
			}
		}
		currentAction = null;
		return;
	}

	@Override
	public void reset() {
		// A reset requests the MDS again without the set-time check.
		this.scheduleTimeCheck(ComponentSet.MDS_HANDLE, false);
	}

	/**
	 * Ask the application to connect the data flow.
	 */
	@Override
	public int getResultCode(SchemaProvider codec) {
		int initialResult;
		Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Entering Application AgentUpdateReceiver.connectDataFlow");
		initialResult = application.updateReceiver.visitRequest(
				transport, codec);
		Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Returning from Application AgentUpdateReceiver.connectDataFlow with value: "
				+ initialResult);
		return initialResult;
	}
	
	@Override
	public SmallInteger processRequest(
			ObservationChoice setConfig) {
		// The reply code begins as 2 when the config id is at most 16383 and no body came, else 1,
		// and becomes 0 only if building the report does not throw. Example: id 100 with an empty
		// body whose report throws gives 2.
		DualFieldChoice configInfo = ((DualFieldChoice) ((TaggedChoice) setConfig.value).payload);
		SmallInteger returnCode = new SmallInteger(
				configInfo.primary.value <= 16383
						&& configInfo.secondary.length() == 0 ? 2 : 1);
		
		SmallValue configId = configInfo.primary;
		try {

			application.newConfigReport(systemId,
					configId, configInfo.secondary);
			returnCode = new SmallInteger(0);
		} catch (RuntimeException e) {
			Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Config,"Runtime exception responding to a config.",e);
		}
		// The code is always 0, 1 or 2, so every path sends the result.
		switch (returnCode.value) {
		case 0:
			try {
				Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Entering Application ConfigurationStore.store.");
				// The accepted configuration is wrapped with its checksum and stored under system
				// id and config id; a store failure is logged but the reply stays 0.
				application.configStore.encryptInPlace(systemId.bytes,configId.value,Checksum.wrap(systemId, configId, configInfo.secondary));
			} catch (RuntimeException e) {
				Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Config,"Runtime exception storing config.",e);
			}
			Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Returning from Application ConfigurationStore.store.");
			// fall through: every handled result is answered
		case 1:
		case 2:
			ObservationChoice setConfigResult = new ObservationChoice(
					setConfig.tag,513, new SignedBlock(
							ComponentSet.MDS_HANDLE, new LongValue(
									0xffffffffL), DeviceCodeTable.CODE_3356,
							new FieldPair(
									configId, returnCode)));
			transport.handleError(new MarkedBlock(setConfigResult));
			if (returnCode.value != 0x0) {
				// A refused configuration drops the current set.
				policies = null;
			}
			break;
		}
		if(returnCode.value == 0x0){
			// After acceptance the MDS is requested again, without the set-time check.
			this.scheduleTimeCheck(ComponentSet.MDS_HANDLE, false);
		}
		
		return returnCode;
	}
	
	@Override
	public void queueRequest(  ObservationChoice value) {
		// The runner may produce a response to the incoming value; it is sent first, then the
		// current action is asked for its next operation.
		ObservationChoice responseChoice = actionRunner
				.transform( value);
		if (responseChoice != null)
			transport.handleError(new MarkedBlock(responseChoice));

		AsyncRequest op = (currentAction == null ? null : currentAction
				.popNext2());

		/* start the next operation of the current action */
		if (op != null) {
			Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.ApduDispatch,"Starting the next action");
			actionRunner.finishRequest(op);
		}
	}
	@Override
	public boolean checkAccess(VisitablePair data,
			DualFieldChoice configInfo) {
		try {
			SingleObjectIterable updateData;
			// With no configuration info the committed set is used; otherwise a report is built
			// from the info and the previous current set is committed before being replaced.
			if (configInfo == null)
				updateData = new SingleObjectIterable(
						application, getRootSet(), data);
			else {
				ConfigReport configs = application.newConfigReport(
						systemId, configInfo.primary,
						configInfo.secondary);
				updateData = new SingleObjectIterable(
						application, configs, data);
				pendingPolicies = policies;
			}
			setCurrentSet(updateData.getHandler().getObjects());
			
			// Runtime exceptions from either branch are logged and turned into a PmStoreException.
			return runMdsTransactionWithResult(updateData);
		} catch (RuntimeException e) {
			Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Config,"Runtime exception responding to mds.",e);
		}
		
		throw new PmStoreException(
		"Runtime exception responding to mds");

	}
	
	@Override
	public boolean isActive() {
		// Active when any of the low 30 bits of the negotiated flags is set; for example flags 4
		// are active, 0 are not.
		return (selectedFlags & 0x3fffffff) != 0;
	}
	
	/**
	 * Queued action that sets the agent's clock when its capability bits ask for it; resultCode
	 * records the chosen operation and stays null when start skips the action.
	 */
	private static class SetTimeAction implements TransferHandler {

		private TimeValue request;
		private EightFieldGroup requestHeader;
		private DeviceCode resultCode = null;

		public SetTimeAction(EightFieldGroup theRequestHeader,
				TimeValue theRequest) {
			request = theRequest;
			requestHeader = theRequestHeader;
		}

		@Override
		public AsyncRequest start(EventSink image) {
			int setTimeCapability = checkSetTimeCapability(image, requestHeader, request);
			if(setTimeCapability > 0){
				Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Process20601,"Agent has requested to set its time");
				
			}else{
				return null;
			}
			
			ChoiceValue.ChoiceBody request;
			Calendar currentTime = Calendar.getInstance();
			// Bit 0x8000 is checked first, so an agent with both bits gets the date-time form
			// (CODE_3095); bit 0x100 alone gives the relative-time form (CODE_3101).
			if ((setTimeCapability & 0x8000) != 0 ) {
				resultCode = DeviceCodeTable.CODE_3095;
				request = new TwoPartField(
						AttributeFactories.toDateTime(currentTime),
						new Tag(0));
			} else if ((setTimeCapability & 0x100) != 0 ) {
				resultCode = DeviceCodeTable.CODE_3101;
				request = new AttributeWrapper(
						AttributeFactories.toRelativeTime(currentTime));
				
			} else {
				return null;
			}
			
			// Timeout 3000; when the request ends, release advances the image's action queue.
			return new AsyncRequest(image,ComponentSet.MDS_HANDLE,resultCode,request,3000){
				@Override
				public AsyncRequest visitNull(EmptyField result) {
					return null;
				}
				/**
				 * We may be waiting on multiple confirms at this point.
				 */
				@Override
				public AsyncRequest visitDate(
						 EncodedPayload content) {
					// A confirm whose content value is 9 ends the wait; any other goes to the
					// default handling.
					return content.content.value == 9 ? null : super.visitDate(content);
				}
				@Override
				protected void release() {
					getOwner().handleAction(SetTimeAction.this);					
				}};
		}

		@Override
		public AsyncRequest popNext2() {
			// A single-request action: nothing follows, so queueRequest starts no further
			// operation.
			return null;
		}

		@Override
		public DeviceCode currentOperation() {
			return resultCode;
		}
		
	};
	
	private boolean runMdsTransactionWithResult(
			SingleObjectIterable readings) {
		// Any nonzero application result aborts with PmStoreException before any state changes.
		if (dispatchTransaction(readings) != 0) {
			throw new PmStoreException(
					"application rejected MDS transaction");
		}
		
		setCurrentSet(readings.getHandler().getObjects());
		pendingPolicies = policies;
		findDuplicateHandles();
		
		ComponentSet mds = readings.getHandler().asIterable();
		// The MDS entry's type and time attributes seed the set-time action.
		EightFieldGroup requestHeader = (EightFieldGroup)mds.get(ComponentSet.MDS_HANDLE).findPart(AttributeFactories.typeFactory);
		TimeValue requestTime = readings.getHandler().asIterable().get(ComponentSet.MDS_HANDLE)
				.findPart(AttributeFactories.timeFactory);
		SetTimeAction setTime = new SetTimeAction(requestHeader, requestTime);
		//the result tells whether the set-time action chose an operation
		addAction(setTime);
		addAction(new PmStoreObject.TransferAction(null, null));
		addAction(ScanStateFactory.sessionFactory);
		// True only if the queue was idle, since addAction then runs start at once and start chose
		// an operation; when an action is already running, setTime is only queued and this returns
		// false.
		if(setTime.currentOperation()!=null)
			return true;
		return false;
	}

	private void runMdsTransaction(SingleObjectIterable readings,
			boolean checkSetTime) {
		if (dispatchTransaction(readings) != 0) {
			throw new PmStoreException(
					"application rejected MDS transaction");
		}
		// Only with checkSetTime is the current set replaced; on the buildReply path
		// authorizeDevice has already made the report current.
		if (checkSetTime) {
			setCurrentSet(readings.getHandler().getObjects());
		}
		pendingPolicies = policies;
		findDuplicateHandles();

		/* queue the set-time, transfer and session actions */
		if (!isActive()) {
			// An active association queues none of the follow-up actions.
			ComponentSet mds = readings.getHandler().asIterable();
			EightFieldGroup requestHeader = (EightFieldGroup)mds.get(ComponentSet.MDS_HANDLE).findPart(AttributeFactories.typeFactory);
			TimeValue requestTime = readings.getHandler().asIterable().get(ComponentSet.MDS_HANDLE)
					.findPart(AttributeFactories.timeFactory);
			
			addAction(new SetTimeAction(requestHeader, requestTime));
			addAction( new PmStoreObject.TransferAction(null,null));
			addAction(ScanStateFactory.sessionFactory);
		}
	}

	@Override
	public SmallInteger buildReply(VisitablePair data,
			ObservationChoice setConfig) {
		// Like processRequest, but the code comes from authorizeDevice: 0 accepts, 1 refuses, and
		// -1 falls outside the switch, so nothing is sent or scheduled and -1 is returned.
		DualFieldChoice configInfo = ((DualFieldChoice) ((TaggedChoice) setConfig.value).payload);
		SmallInteger returnCode = new SmallInteger(
				configInfo.primary.value <= 16383
						&& configInfo.secondary.length() == 0 ? 2 : 1);
		SmallValue configId = configInfo.primary;
		SingleObjectIterable readings = null;
		try {
			ConfigReport configs = application.newConfigReport(systemId,
					configId, configInfo.secondary);
			readings = new SingleObjectIterable(application,
					configs, data);
			/*
			 * call this after updateData has been initialized, as updateData is
			 * in the Mds handler
			 */
			returnCode = new SmallInteger(authorizeDevice(configId,
					readings.getHandler()));
		} catch (RuntimeException e) {
			Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Config,"Runtime exception responding to a config.",e);
		}
		switch (returnCode.value) {
		case 0:
			try {
				Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Entering Application ConfigurationStore.store.");
				application.configStore.encryptInPlace(systemId.bytes,configId.value,Checksum.wrap(systemId, configId, configInfo.secondary));
			} catch (RuntimeException e) {
				Nexus.logger.logThrowable(EventLog.LogLevel.Error,EventLog.LogCategory.Config,"Runtime exception storing config.",e);
			}
			Nexus.logger.log(EventLog.LogLevel.Debug,EventLog.LogCategory.Boundary,"Returning from Application ConfigurationStore.store.");
			// fall through: every handled result is answered
		case 1:
		case 2:
			ObservationChoice setConfigResult  = new ObservationChoice(
					setConfig.tag,513, new SignedBlock(
							ComponentSet.MDS_HANDLE, new LongValue(
									0xffffffffL), DeviceCodeTable.CODE_3356,
							new FieldPair(
									configId, returnCode)));
			transport.handleError(new MarkedBlock(setConfigResult));
			if (returnCode.value != 0x0) {
				policies = null;
				// A refusal drops the current set and requests the MDS again without set-time.
				this.scheduleTimeCheck(ComponentSet.MDS_HANDLE, false);
			}
			break;
		}
		if(returnCode.value == 0x0){
			// Acceptance runs the MDS transaction on the new report; readings is set here, because
			// a 0 code needs the try block to finish.
			runMdsTransaction(readings, false);
		}
		
		return returnCode;
	}

	@Override
	public int getStatus() {
		return selectedFlags;
	}
	

	@Override
	public void close() {
		// Queued actions are dropped and the runner aborted; currentAction is left as it is.
		this.actionQueue.clear();
		this.actionRunner.abort();
	}
	
}
