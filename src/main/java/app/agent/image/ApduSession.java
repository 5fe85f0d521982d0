/*
 * Runs the agent side of an association. Received MDER bytes enter through process, are decoded
 * into a TagChoice and dispatched by ResponseHandler, and PRST bodies go on to a per-request
 * CallbackHandler; these move the connection between ConnectionState values and hand requests to
 * the AgentImage event sink. Every APDU this code sends goes out through handleError, which
 * encodes it and transmits it on the Channel. Timeout tasks sit in a TreeMap keyed by absolute due
 * time; after each received APDU, TimeoutManager rearms a java.util.Timer whose task calls
 * runExpiredTimeout. process, handleEvent, handleError, reset and runExpiredTimeout synchronize on
 * the session, while the timeout map has its own lock.
 */
package app.agent.image;

import app.asn.BitValue;
import app.asn.ChoiceMessage;
import app.asn.CodecRuntimeException;
import app.asn.DigestWrapper;
import app.asn.DualFieldChoice;
import app.asn.EmptyField;
import app.asn.EncodedPayload;
import app.asn.Enumerated;
import app.asn.EventLog;
import app.asn.ExplicitTag;
import app.asn.ExtendedPair;
import app.asn.IntegerBase;
import app.asn.MarkedBlock;
import app.asn.MetricChoice;
import app.asn.ObservationChoice;
import app.asn.OidValue;
import app.asn.Octets;
import app.asn.Pair;
import app.asn.PairChoice;
import app.asn.PairedChoice;
import app.asn.SequenceList;
import app.asn.SerialAndVersion;
import app.asn.SetValue;
import app.asn.SignedBlock;
import app.asn.StringValue;
import app.asn.Tagged;
import app.asn.TagChoice;
import app.asn.TaggedChoice;
import app.asn.TagValue2;
import app.asn.ChoiceValue;
import app.asn.UtcTimeValue;
import app.asn.VisitablePair;
import app.asn.Wrapper;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.OverflowException;
import d.b.c.a.mder.UnderflowException;
import d.b.c.a.mder.UnknownApduException;
import d.b.c.a.session.Channel;
import d.b.c.a.session.Quality;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Agent-side IEEE 11073-20601 association state machine. It filters incoming
 * APDUs, dispatches outgoing ones and runs the scheduled timeouts.
 */

final class ApduSession implements TimedSink
{
   /**
    * Default abort reason for decoding, codec and protocol failures; handleOversized builds an
    * equal Octets(0) of its own.
    */
   static final Octets ABORT_BY_USER = new Octets(0);
   /**
    * Cause carried by an IllegalStateFault that also names the offending request's tag, as opposed
    * to a plain abort.
    */
   static final Enumerated NO_CAUSE = new Enumerated(1);

   private TimeoutManager timeoutManager = new TimeoutManager();
   /**
    * Maps an absolute due time in epoch milliseconds to the task to run then; schedule keeps keys
    * unique by shifting collisions forward one millisecond.
    */
   private final TreeMap<Long, Runnable> pendingTimeouts = new TreeMap<Long, Runnable>();

   /**
    * Set only by start and read by isReady; nothing else in this class consults it.
    */
   private boolean finished = false;

   private final ResponseHandler responseHandler = new ResponseHandler();

   private File dumpFile = null;
   private ConnectionState state = ConnectionState.DISCONNECTED;
   /**
    * One-shot listeners: setState removes each gate whose isAllowed accepts the new state and then
    * completes it.
    */
   private final List<StateGate> stateListeners = new LinkedList<StateGate>();
   /**
    * The abort timer currently armed during configuration; setState clears it on leaving those
    * states, which is how a stale AbortTimer knows not to fire.
    */
   private AbortTimer abortTimer = null;
   /**
    * Requests buffered while the raw state code is 8, replayed by visitKey once a zero-key result
    * arrives, and discarded when a new AARQ is accepted.
    */
   private final List<ObservationChoice> pendingApdus = new LinkedList<ObservationChoice>();

   /**
    * Request remembered across configuration steps for handleSetResponse and handleActionResponse;
    * handleGetResponse deliberately leaves it set.
    */
   private ObservationChoice pendingRequest = null;
   private VisitablePair pendingResponse = null;

   private final Channel transport;
   private final EventSink fsm;

   /**
    * Stays null until flush is first called.
    */
   private Calendar sessionTime;

   /**
    * Creates a new instance of ApduSession for the given nexus and transport.
    * 
    * @param nexus The nexus the state machine belongs to.
    * @param transport An implementation of a transport.
    */
   ApduSession(Nexus<?> nexus, Channel transport)
   {
      this.transport = transport;
      // The sink must exist before setState runs below, because setState reaches the application
      // through fsm.getObjectTable().
      this.fsm = new AgentImage(nexus, this);

      // UNASSOCIATED is the only state setState accepts while the current state is DISCONNECTED,
      // so this is how a new session leaves its initial state.
      setState(ConnectionState.UNASSOCIATED);
   }

   /**
    * Collapses the association sub-states into CONFIGURING or OPERATING; for
    * any other code the current state is returned.
    */
   private ConnectionState nextState(ConnectionState current)
   {
      // Only the raw codes 3, 4 and 5 fold into CONFIGURING and 8 into OPERATING; for any other
      // code the method returns the session's current state field rather than its argument, so it
      // is exact only when called with that field, as getState does.
      switch (current.code)
      {
      case 3:
      case 4:
      case 5:
         return ConnectionState.CONFIGURING;

      case 8:
         return ConnectionState.OPERATING;

      default:
         return state;
      }
   }

   /**
    * Returns the earliest due time as absolute epoch milliseconds, or -1 when the state code is 0
    * or nothing is pending; callers subtract the current time to get a delay.
    */
   private long nextTimeout()
   {
      if (state.code == 0)
      {
         return -1;
      }
      if (pendingTimeouts.isEmpty())
      {
         return -1;
      }
      else
      {
         return pendingTimeouts.firstKey();
      }
   }

   private void setState(ConnectionState state)
   {
      // Stopping cancels the Timer itself, so the session never rearms its timer again after a
      // disconnect.
      if (state == ConnectionState.DISCONNECTED)
      {
         timeoutManager.stopTimeout();
      }

      // Only the first matching branch of this chain runs, so each transition closes the sink or
      // drops the abort timer, never both.
      if (this.state == ConnectionState.DISCONNECTED && state != ConnectionState.UNASSOCIATED)
      {
         // If disconnected, stay disconnected.
         return;
      }
      else if (getState() == ConnectionState.OPERATING && state != ConnectionState.OPERATING)
      {
         // Leaving OPERATING by any path, including an abort or a disconnect, closes the event
         // sink.
         fsm.close();
      }
      else if (nextState(this.state) == ConnectionState.CONFIGURING
            && nextState(state) != ConnectionState.CONFIGURING)
      {
         // Leaving the configuring sub-states removes the abort timer from the queue and forgets
         // it, so a configuration timeout cannot fire once configuration has ended.
         post(abortTimer);
         abortTimer = null;
      }
      else if (this.state == ConnectionState.DISASSOCIATING)
      {
         post(abortTimer);
         abortTimer = null;
      }

      ConnectionState oldState = this.state;
      this.state = state;

      // The iterator's remove runs before complete, so each gate fires at most once; gates are
      // checked even when the state does not change.
      for (Iterator<StateGate> it = stateListeners.iterator(); it.hasNext();)
      {
         StateGate gate = it.next();
         if (gate.isAllowed(this.state))
         {
            it.remove();
            gate.complete(this.state);
         }
      }

      // The application hears only about real changes; re-entering the same state notifies only
      // the gates above.
      if (oldState == state)
         return;

      // Notify the application.
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Boundary,
            "Entering Application AgentUpdateReceiver.notifyStateChange: " + state);
      fsm.getObjectTable().updateReceiver.visitPair(this, oldState, state);
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Boundary,
            "Returning from Application AgentUpdateReceiver.notifyStateChange.");
   }

   // used by logApduType to append an APDU to the dump file
   private void dumpApdu(byte[] apduData)
   {
      // Dumping is active only when an agent name is set, and the name is also used as the dump
      // directory.
      if (Nexus.getAgentName() == null)
         return;

      // The file is created lazily on the first dump and then reused, so one session appends every
      // APDU to a single timestamped file.
      if (dumpFile == null)
      {
         DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss");

         Date date = new Date();
         dumpFile = new File(Nexus.getAgentName() + File.separator + "APDUDump"
               + dateFormat.format(date) + ".apdu");

         try
         {
            // A false result means the file already existed; the error is logged, but the write
            // below still appends to it.
            if (!dumpFile.createNewFile())
            {
               Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch,
                     "Error creating file " + dumpFile.toString() + " for APDU dumping");
            }
         }
         catch (IOException e)
         {
            Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch,
                  "Exception creating file " + dumpFile.toString()
                        + " for APDU dumping\nException message is " + e.getMessage());
            return;
         }
      }
      try
      {
         // Opened in append mode and closed after every APDU, so the file holds the raw bytes of
         // each APDU back to back without separators.
         FileOutputStream fos = new FileOutputStream(dumpFile, true);
         fos.write(apduData);
         fos.flush();
         fos.close();
      }
      catch (IOException e)
      {
         Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch,
               "Exception writing to file " + dumpFile.toString()
                     + " for APDU dumpingException message is " + e.getMessage());
      }
   }

   private static String toHex(byte[] bytes, int length)
   {
      // Each byte takes six characters, two hex digits plus ", 0x", which sets the initial
      // capacity.
      StringBuilder builder = new StringBuilder(length * 6);
      builder.append("0x");
      for (int i = 0; i < length; ++i)
      {
         // Masking makes the byte unsigned, and single digits get a leading zero; for the bytes
         // 0x0A, 0xFF the loop builds "0x0a, 0xff, 0x" before the tail is trimmed to "0x0a, 0xff".
         int current = 0xff & bytes[i];
         if (current < 16)
            builder.append('0');
         builder.append(Integer.toHexString(current));
         builder.append(", 0x");
      }
      // drop the trailing ", 0x" separator
      builder.delete(builder.length() - 4, builder.length());
      return builder.toString();
   }

   /**
    * Main APDU handler function. This function controls how to respond on any
    * PDU. APDUs received while disconnected are ignored.
    * 
    * @param decoder A decoder over the received (MDER-encoded) APDU.
    */
   private void filterApdu(MderDecoder decoder)
   {
      try
      {
         // State code 0 is the disconnected case, the same code nextTimeout checks, so input
         // arriving after a disconnect is dropped without a reply.
         if (state.code == 0)
         {
            return;
         }
         else
         {
            TagChoice apdu = new TagChoice(decoder);
            // Checks that the decode consumed the whole buffer before any state changes are made
            // for the APDU.
            decoder.checkFullyRead();
            apdu.body.acceptVisitor(responseHandler);
         }
      }
      catch (IllegalStateFault e)
      {
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.Process20601,
               "Illegal FSM state.", e);

         // A fault that surfaces after a disconnect sends nothing. Otherwise the fault's prepared
         // response is transmitted, and only a retryable fault also returns the session to
         // UNASSOCIATED.
         if (state.code != 0)
         {
            handleError(e.getResponse());
            if (e.isRetryable())
            {
               setState(ConnectionState.UNASSOCIATED);
            }
         }
      }
      catch (UnderflowException | OverflowException e)
      {
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.MderCodec,
               "Incorrect MDER encoded APDU: FiniteStateMachine::filterApdu.", e);
         // handleEvent sends an abort only in collapsed state codes 2, 7 and 9; in any other state
         // a malformed APDU is only logged.
         handleEvent(ABORT_BY_USER);
      }
      catch (UnknownApduException e)
      {
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.MderCodec,
               "Unknown APDU: FiniteStateMachine::filterApdu.", e);
         // Unlike the other failures, an unknown APDU gets an ABRT and a return to UNASSOCIATED
         // whatever the current state is.
         handleError(new Tagged(ABORT_BY_USER));
         setState(ConnectionState.UNASSOCIATED);
      }
      catch (PmStoreException e)
      {
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.Process20601,
               "Invalid 20601 behavior in FiniteStateMachine::filterApdu.", e);
         handleEvent(ABORT_BY_USER);
      }
      catch (CodecRuntimeException e)
      {
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.mOxpInternal,
               "Internal error in FiniteStateMachine::filterApdu.", e);
         handleEvent(ABORT_BY_USER);
      }
      catch (Throwable e)
      {
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.mOxpInternal,
               "Unexpected error in FiniteStateMachine::filterApdu.", e);
         handleEvent(ABORT_BY_USER);
      }
   }

   private void logApduType(byte[] data, boolean isReceivedApdu)
   {
      String message;
      MderDecoder decoder = new MderDecoder(data);
      // The first 16 bits select the APDU kind; the cases below only label known values for the
      // log and never change session state.
      int apduType = decoder.readUInt16();
      message = new String();

      if (isReceivedApdu)
         message += "RECEIVED Apdu type is ";
      else
         message += "SENT Apdu type is ";

      switch (apduType)
      {
      case 0xE200:
         message += "AARQ\n";
         break;
      case 0xE300:
         message += "AARE\n";
         break;
      case 0xE400:
         message += "RLRQ\n";
         break;
      case 0xE500:
         message += "RLRE\n";
         break;
      case 0xE600:
         message += "ABRT\n";
         break;
      case 0xE700:
         message += "PRST: ";
         // Skips fixed header bytes to reach the inner operation choice, whose values 0x0100 and
         // 0x0101 are labelled event reports.
         decoder.readBytes(6);

         apduType = decoder.readUInt16();
         switch (apduType)
         {
         case 0x0100:
         case 0x0101:
            // event report: skip ahead to the event type
            decoder.readBytes(8);
            switch (decoder.readUInt16())
            {
            case 0x0D1C:
               message += "Config Report\n";
               break;

            case 0x0D1D:
            case 0x0D1E:
            case 0x0D1F:
            case 0x0D20:
            case 0x0D22:
            case 0x0D23:
            case 0x0D24:
            case 0x0D25:
            case 0x0D26:
            case 0x0D27:
            case 0x0D28:
            case 0x0D29:
            case 0x0D2A:
            case 0x0D2B:
            case 0x0D2C:
            case 0x0D2D:
               message += "Scan Event Report\n";
               break;

            case 0x0D21:
               message += "Segment Data Event\n";
               break;

            default:
               message += "Unknown Event Report type\n";
               break;
            }
            break;

         case 0x0103:
            message += "GET Request\n";
            break;

         case 0x0104:
         case 0x0105:
            message += "SET Request\n";
            break;

         case 0x0106:
         case 0x0107:
            // For action invocations a further fixed offset leads to the action type that names
            // the log line.
            decoder.readBytes(4);
            int action = decoder.readUInt16();
            switch (action)
            {
            case 0x0C0C:
               message += "Clear Segment action\n";
               break;

            case 0x0C0D:
               message += "Get Segment info action\n";
               break;

            case 0x0C17:
               message += "Set time action\n";
               break;

            case 0x0C1C:
               message += "Trig transfer action\n";
               break;

            case 0x0C1D:
               message += "Set Base Offset Time action\n";
               break;

            default:
               message += "Unknown or unsupported action\n";
               break;
            }
            break;

         case 0x0201:
            message += "Rors Event Report\n";
            break;

         case 0x0203:
            message += "Rors GET\n";
            break;

         case 0x0205:
            message += "Rors SET ";
            break;

         case 0x0207:
            message += "Rors Action\n";
            break;

         case 0x0300:
            message += "ROER\n";
            break;

         case 0x0400:
            message += "RORJ\n";
            break;

         default:
            message += "unknown\n";
            break;
         }

         break;
      default:
         // Unrecognised kinds are still logged in hex and dumped, then the method returns early.
         message += "Unknown: Dumping all bytes.\n";
         Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.ApduDispatch, message
               + toHex(data, data.length));
         dumpApdu(data);
         return;
      }
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.ApduDispatch, message
            + toHex(data, data.length));

      dumpApdu(data);
   }

   /*
    * Answers an oversized APDU: a PRST received while associated gets a ROER
    * with error 23 for its invoke id; anything else leads to an abort.
    */
   void handleOversized(MderDecoder decoder)
   {
      Nexus.logger.log(EventLog.LogLevel.Info, EventLog.LogCategory.Transport,
            "Handling an oversized APDU. Either a Roer or Abort is sent");
      // Only an APDU whose leading 16 bits equal the value logApduType labels PRST can receive an
      // error reply.
      if (decoder.readUInt16() == 0xE700)
      {
         ConnectionState current = state;
         // An error reply requires an association in progress; otherwise control falls through to
         // the abort path below.
         if (current != ConnectionState.UNASSOCIATED && current != ConnectionState.DISCONNECTED)
         {
            // Skips 32 bits to reach the 16-bit identifier, which is echoed back in a response of
            // choice 0x0300, labelled ROER in logApduType, carrying error value 23.
            decoder.readUInt32();

            handleError(new MarkedBlock(new ObservationChoice(new IntegerBase(decoder.readUInt16()), 0x0300,
                  new EncodedPayload(new Enumerated(23), new EmptyField()))));
            return;
         }
      }
      // Like ABORT_BY_USER, this aborts only in collapsed state codes 2, 7 and 9 and does nothing
      // in any other state.
      handleEvent(new Octets(0));
   }

   /**
    * Runs at most one due task per call, under the session lock, and returns the next absolute due
    * time or -1. When the map is empty, firstKey throws NoSuchElementException, which is caught
    * below.
    */
   public synchronized long runExpiredTimeout()
   {
      Runnable timeoutTask = null;
      try
      {
         synchronized (pendingTimeouts)
         {
            Long firstKey = pendingTimeouts.firstKey();
            // A task is taken only once its due time has passed; otherwise the method returns
            // without running anything.
            if (firstKey != null && System.currentTimeMillis() >= firstKey)
               timeoutTask = pendingTimeouts.remove(firstKey);
            else
               return nextTimeout();
         }

         try
         {
            Nexus.logger.log(EventLog.LogLevel.Warn, EventLog.LogCategory.Timeout,
                  "An operation timed out.");
            // The task runs outside the map lock, so it can schedule or post other tasks itself;
            // only CodecRuntimeException from it is caught.
            timeoutTask.run();
         }
         catch (CodecRuntimeException e)
         {
            Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.Timeout,
                  "Error running timeout task.", e);
         }
      }
      catch (NoSuchElementException e)
      {
         Nexus.logger.log(EventLog.LogLevel.Info, EventLog.LogCategory.Timeout,
               "The timeout tasks are empty.");
      }

      return nextTimeout();
   }

   /**
    * Schedule this task to run after the specified amount of time.
    * 
    * @param timeout The task to execute.
    * @param delay Time from now to delay in milliseconds.
    */
   @Override
   public void schedule(Runnable timeout, long delay)
   {
      // The delay is turned into an absolute deadline before the lock is taken. For example, a
      // 10000 ms delay at epoch time T is stored under the key T+10000.
      long time = System.currentTimeMillis() + delay;
      if (timeout == null)
         throw new IllegalArgumentException();

      long next;
      synchronized (pendingTimeouts)
      {
         while (true)
         {
            next = time + 1;
            // a task already scheduled at this time is displaced to the next millisecond
            timeout = pendingTimeouts.put(time, timeout);
            if (timeout == null)
               break;
            time = next;
         }
      }

      // The logged total is one past the last key written, not the deadline of the new task.
      Nexus.logger
            .log(EventLog.LogLevel.Debug, EventLog.LogCategory.Timeout, "Scheduled a timeout of "
                  + delay + " milliseconds: Total = " + next);
   }

   @Override
   public void post(Runnable timeout)
   {
      synchronized (pendingTimeouts)
      {
         // Removing through the values view deletes the first mapping whose task equals the
         // argument, wherever it sits in time order. A null or unknown task changes nothing.
         Collection<Runnable> timeouts = pendingTimeouts.values();
         timeouts.remove(timeout);
      }
   }

   /**
    * Disconnects: the timeout timer is stopped and the state changes to
    * DISCONNECTED.
    */
   @Override
   public synchronized void reset()
   {
      try
      {
         // Reaching DISCONNECTED stops the timer for good, and afterwards every state change
         // except one to UNASSOCIATED is refused.
         setState(ConnectionState.DISCONNECTED);
         Nexus.logger.log(EventLog.LogLevel.Info, EventLog.LogCategory.Transport,
               "Disconnecting ApduSink.");
      }
      catch (CodecRuntimeException exception)
      {
         Nexus.logger
               .logThrowable(
                     EventLog.LogLevel.Error,
                     EventLog.LogCategory.Transport,
                     "Attempted to disconnect when already disconnected.",
                     exception);
      }
   }

   @Override
   public void flush()
   {
      Nexus.logger.log(EventLog.LogLevel.Info, EventLog.LogCategory.Application,
            "AHD's time set at time of GET request");
      // Captures the moment of the call; getSessionTime returns this value until the next flush.
      sessionTime = Calendar.getInstance();
   }

   /**
    * Aborts the association if one is in progress: an ABRT APDU is sent to the
    * manager and the state changes to UNASSOCIATED.
    * 
    * @param reason The abort reason.
    */
   @Override
   public synchronized void handleEvent(Octets reason)
   {
      // Uses the collapsed state code, so only codes 2, 7 and 9 send an ABRT with the given reason
      // and return to UNASSOCIATED; every other state ignores the request.
      switch (getState().code)
      {
      case 2:
      case 7:
      case 9:
         handleError(new Tagged(reason));
         setState(ConnectionState.UNASSOCIATED);
         break;

      default:
         break;
      }
   }

   /**
    * Process a received APDU.
    * 
    * @param data The MDER-encoded APDU
    * @param quality The quality of the channel the APDU arrived on
    * @return The time until the next timeout, in milliseconds
    */
   @SuppressWarnings("synthetic-access")
   @Override
   public synchronized long process(byte[] data, Quality quality)
   {
      try
      {
         Nexus.logger.log(EventLog.LogLevel.Info, EventLog.LogCategory.Transport,
               "Filtering new APDU of size " + data.length);
         Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.ApduDispatch,
               "Received APDU: " + toHex(data, data.length));

         if (Nexus.getAgentName() != null)
            logApduType(data, true);

         // Any APDU longer than 0xfc00 (64512) bytes is not decoded; handleOversized replies from
         // its first few fields.
         if (data.length > 0xfc00)
         {
            handleOversized(new MderDecoder(data));
         }
         else
            filterApdu(new MderDecoder(data));

      }
      catch (CodecRuntimeException e)
      {
         // Strange error occurred; this connection is suspect.
         transport.connect();
         reset();
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.Transport,
               "Error processing APDU", e);
      }

      // Converts the absolute deadline into a delay. A deadline 2500 ms ahead returns 2500, while
      // -1 for no deadline yields a negative value that restartTimeout does not schedule.
      long timeout = nextTimeout() - System.currentTimeMillis();
      timeoutManager.restartTimeout(timeout);
      return timeout;
   }

   /**
    * Encodes the given APDU body and sends it to the manager.
    * 
    * @param error The APDU body to send.
    */
   @Override
   public synchronized void handleError(TagChoice.TagBody error)
   {
      MderEncoder encoder = new MderEncoder();
      // The body is wrapped in a TagChoice for encoding; each toByteArray call below re-reads the
      // same encoded bytes.
      new TagChoice(error).encode(encoder);

      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.ApduDispatch,
            "Sending APDU: " + toHex(encoder.toByteArray(), encoder.toByteArray().length));

      try
      {
         Nexus.logger.log(EventLog.LogLevel.Info, EventLog.LogCategory.ApduDispatch,
               "Dispatching APDU to device.");

         if (Nexus.getAgentName() != null)
            logApduType(encoder.toByteArray(), false);
         // The transport receives the absolute next deadline in epoch milliseconds, or -1, not a
         // relative delay.
         transport.transmit(encoder.toByteArray(), Quality.MEDIUM_BEST, nextTimeout());
      }
      catch (IOException e)
      {
         Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.ApduDispatch,
               "Failed to dispatch APDU to remote device.", e);
         // A send failure reconnects the channel, stops the timer and then raises PmStoreException
         // to the caller.
         transport.connect();
         timeoutManager.stopTimeout();
         throw new PmStoreException("Failed to send an APDU: " + e);
      }
   }

   @Override
   public Channel getChannel()
   {
      return transport;
   }

   @Override
   public boolean isReady()
   {
      return finished;
   }

   @Override
   public void start()
   {
      finished = true;
   }

   @Override
   public synchronized String toString()
   {
      return state.toString();
   }

   /**
    * Handles one PRST body: the constructor captures the request, and the visit methods either
    * queue it on the event sink, buffer it, drive configuration state changes or raise
    * IllegalStateFault.
    */
   private final class CallbackHandler implements ObservationChoice.ChoiceVisitor<Void>,
         TaggedChoice.PayloadVisitor<Void>
   {
      private final ObservationChoice request;

      CallbackHandler(ObservationChoice request)
      {
         this.request = request;
      }

      private IllegalStateFault stateFault()
      {
         // In collapsed state code 2 the fault names the request's tag with NO_CAUSE; in any other
         // state it carries only ABORT_BY_USER.
         return getState().code == 2 ? new IllegalStateFault(request.tag,
               NO_CAUSE) : new IllegalStateFault(ABORT_BY_USER);
      }

      private void handleSetResponse()
      {
         try
         {
            // A buildReply result of 0 moves to OPERATING and results 1 and 2 to WAITING_BOTH; any
            // other value leaves the state as it is. Either way the finally block clears both
            // pending fields.
            switch (fsm.buildReply(pendingResponse, pendingRequest).value)
            {
            case 0:
               setState(ConnectionState.OPERATING);
               break;

            case 1:
            case 2:
               setState(ConnectionState.WAITING_BOTH);
               break;

            default:
               return;
            }
         }
         finally
         {
            pendingResponse = null;
            pendingRequest = null;
         }
      }

      private void handleGetResponse()
      {
         try
         {
            // Results map as in handleSetResponse, but to WAITING_MDS and WAITING_CONFIG, and only
            // the pending response is cleared, so pendingRequest stays available for a later step.
            switch (fsm.processRequest(pendingRequest).value)
            {
            case 0:
               setState(ConnectionState.WAITING_MDS);
               break;

            case 1:
            case 2:
               setState(ConnectionState.WAITING_CONFIG);
               break;

            default:
               return;
            }
         }
         finally
         {
            pendingResponse = null;
         }
      }

      private void handleActionResponse()
      {
         try
         {
            // Reads the payload of the stored request as a DualFieldChoice, or passes null when no
            // request is pending.
            DualFieldChoice response = pendingRequest != null ? ((DualFieldChoice) ((TaggedChoice) pendingRequest.value).payload)
                  : null;
            // When checkAccess accepts, the session waits for a set-time answer; otherwise it goes
            // straight to OPERATING.
            if (fsm.checkAccess(pendingResponse, response))
            {
               setState(ConnectionState.WAITING_SET_TIME);
            }
            else
            {
               setState(ConnectionState.OPERATING);
            }
         }
         catch (PmStoreException e)
         {
            Nexus.logger.logThrowable(EventLog.LogLevel.Error, EventLog.LogCategory.Process20601,
                  "Error processing GET response.", e);
            // A processing failure here is turned into an abort rather than passed on, and the
            // pending fields are still cleared.
            handleEvent(ABORT_BY_USER);
         }
         finally
         {
            pendingResponse = null;
            pendingRequest = null;
         }
      }

      private Void handleRequestDone()
      {
         // Uses the collapsed state code, so only codes 2 and 7 hand the request to the event
         // sink; any other state aborts.
         switch (getState().code)
         {
         case 2:
         case 7:
            fsm.queueRequest(request);
            break;

         default:
            throw new IllegalStateFault(ABORT_BY_USER);
         }
         return null;
      }

      private Void queueOrAbort(ObservationChoice.ChoiceHolder choice)
      {
         // Uses the raw state code: 7 hands the request to the sink, 8 buffers it in pendingApdus
         // for later replay, and any other code raises the fault from stateFault.
         switch (state.code)
         {
         case 7:
            fsm.queueRequest(request);
            break;

         case 8:
            pendingApdus.add(request);
            break;

         default:
            throw stateFault();
         }
         return null;
      }

      @Override
      public Void visitMap(ChoiceMessage dimObs)
      {
         // The answer to the Set-Time action ends WAITING_SET_TIME; in any other state
         // queueOrAbort decides on the state the response arrived in.
         if (state == ConnectionState.WAITING_SET_TIME)
            setState(ConnectionState.OPERATING);
         return queueOrAbort(dimObs);
      }

      @Override
      public Void visitDualField(DualFieldChoice configReport)
      {
         // Raw code 3 resets the sink and waits with the request remembered, while code 4 finishes
         // configuration at once, picking the set or get path by whether the sink reports itself
         // active.
         switch (state.code)
         {
         case 3:
            fsm.reset();
            pendingRequest = request;
            setState(ConnectionState.WAITING_MDS);
            return null;

         case 4:
            pendingRequest = request;
            if (!fsm.isActive())
            {
               handleSetResponse();
            }
            else
            {
               handleGetResponse();
            }
            return null;

         default:
            throw new IllegalStateFault(ABORT_BY_USER);
         }
      }

      @Override
      public Void visitDate(EncodedPayload getResult)
      {
         return handleRequestDone();
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public Void visitSet(TaggedChoice extendedAction)
      {
         // Re-dispatches the inner payload to this same handler, so the payload's type decides the
         // outcome.
         return extendedAction.payload.accept(this);
      }

      @Override
      public Void visitFlag(SignedBlock dur)
      {
         // Receiving this payload is always treated as a protocol violation that aborts.
         throw new IllegalStateFault(ABORT_BY_USER);
      }

      @Override
      public Void visitBitstring(PairChoice actionResult)
      {
         throw new IllegalStateFault(ABORT_BY_USER);
      }

      @Override
      public Void visitKey(VisitablePair setResult)
      {
         switch (state.code)
         {
         case 3:
         case 5:
            // Only a zero key is accepted while configuring; a nonzero key raises a fault naming
            // the request's tag.
            if (setResult.key.value != 0)
               throw new IllegalStateFault(request.tag, NO_CAUSE);
            pendingResponse = setResult;

            fsm.queueRequest(request);
            // In raw code 5 the stored response completes configuration now, while in code 3 the
            // session only moves on to WAITING_CONFIG.
            if (state.code == 5)
            {
               if (!fsm.isActive())
               {
                  handleSetResponse();
               }
               else
               {
                  handleActionResponse();
               }
            }
            else
               setState(ConnectionState.WAITING_CONFIG);
            return null;

         case 7:
            fsm.queueRequest(request);
            return null;

         case 8:
            // In raw code 8 a nonzero key defers the request like any other buffered APDU; a zero
            // key releases the session into OPERATING.
            if (setResult.key.value != 0)
               pendingApdus.add(request);
            else
            {
               try
               {
                  fsm.queueRequest(request);
                  setState(ConnectionState.OPERATING);
                  // Buffered requests are handed on in arrival order after the current one, and
                  // the finally block empties the buffer even if a hand-off throws.
                  for (ObservationChoice req : pendingApdus)
                  {
                     fsm.queueRequest(req);
                  }
               }
               finally
               {
                  pendingApdus.clear();
               }
            }
            return null;

         default:
            throw stateFault();
         }
      }

      @Override
      public Void visitBlob(MetricChoice get)
      {
         return handleRequestDone();
      }

      @Override
      public Void visitSequence(SequenceList confirmedAction)
      {
         return queueOrAbort(request.value);
      }

      @Override
      public Void visitString(StringValue configResponse)
      {
         return queueOrAbort(request.value);
      }

      @Override
      public Void visitOid(OidValue action)
      {
         return queueOrAbort(request.value);
      }

      @Override
      public Void visitSet(SetValue set)
      {
         return queueOrAbort(request.value);
      }

      @Override
      public Void visitUtcTime(UtcTimeValue getResponse)
      {
         return queueOrAbort(request.value);
      }

      @Override
      public Void visitBit(BitValue eventReport)
      {
         return queueOrAbort(request.value);
      }

      @Override
      public Void visitExplicitTag(ExplicitTag roiv)
      {
         return queueOrAbort(request.value);
      }

      @Override
      public Void visitSigned(ExtendedPair confirmedEventReport)
      {
         throw new IllegalStateFault(ABORT_BY_USER);
      }

      @Override
      public Void visitPaired(PairedChoice roer)
      {
         return queueOrAbort(roer);
      }

      @Override
      public Void visitList(ChoiceValue rors)
      {
         throw new IllegalStateFault(ABORT_BY_USER);
      }
   }

   /**
    * Dispatches each top-level APDU kind; an exception thrown from any visit method lands in the
    * catch blocks of filterApdu.
    */
   private final class ResponseHandler implements TagChoice.TagVisitor<Void>
   {
      @Override
      public Void visitEnum(Pair aare)
      {
         Nexus.logger.log(EventLog.LogLevel.Error, EventLog.LogCategory.Process20601,
               "Received an AARE.");
         // Receiving an AARE is always treated as a protocol violation that aborts.
         throw new IllegalStateFault(ABORT_BY_USER);
      }

      @Override
      public Void visitSimple(SerialAndVersion aarq)
      {
         Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
               "Received an AARQ.");

         // An AARQ is accepted only in raw state code 1; in any other state it is refused with a
         // fault.
         if (state.code != 1)
            throw new IllegalStateFault(ABORT_BY_USER);

         IntegerBase result = fsm.createResponse(aarq);
         Nexus.logger.log(
               EventLog.LogLevel.Debug,
               EventLog.LogCategory.Process20601,
               "Selected Protocol Version 0x" + Integer.toHexString(fsm.getStatus()));

         switch (result.value)
         {
         case 0:
            // dispose pending APDUs
            pendingApdus.clear();
            // On result 0 any buffered APDUs from an earlier association are discarded before the
            // new state is entered.
            setState(fsm.isActive() ? ConnectionState.WAITING_MDS : ConnectionState.OPERATING_PEND);
            break;

         case 3:
            setState(fsm.isActive() ? ConnectionState.WAITING_CONFIG : ConnectionState.WAITING_BOTH);
            // Result 3 arms an abort with reason 3 that fires after 10000 ms unless setState drops
            // it when configuration ends.
            abortTimer = new AbortTimer(3);
            schedule(abortTimer, 10000);
            break;

         default:
            // Any other result leaves the state and the timers unchanged.
            return null;
         }

         return null;
      }

      @Override
      public Void visitRecord(Tagged abrt)
      {
         Nexus.logger.log(EventLog.LogLevel.Warn, EventLog.LogCategory.Process20601,
               "Received an ABRT.");

         // An incoming ABRT is never answered; it ends the association unless the state code is
         // already 1.
         if (getState().code != 1)
         {
            setState(ConnectionState.UNASSOCIATED);
         }
         return null;
      }

      @Override
      public Void visitProcedure(MarkedBlock prst)
      {
         Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
               "Received a PRST.");
         // A fresh handler is created for each PRST so that the visit methods can refer back to
         // this request.
         CallbackHandler handler = new CallbackHandler(prst.body);
         prst.body.value.accept(handler);

         return null;
      }

      @Override
      public Void visitCompound(Wrapper rlre)
      {
         Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
               "Received an RLRE.");

         // An RLRE is valid only while DISASSOCIATING; anywhere else it raises a fault.
         if (state != ConnectionState.DISASSOCIATING)
         {
            throw new IllegalStateFault(ABORT_BY_USER);
         }

         setState(ConnectionState.UNASSOCIATED);
         return null;
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public Void visitExtended(DigestWrapper rlrq)
      {
         Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
               "Received an RLRQ.");

         switch (getState().code)
         {
         case 9:
            // In collapsed state code 9 the release is answered but the state stays unchanged.
            handleError(new Wrapper(new TagValue2(0)));
            return null;

         case 2:
         case 5:
         case 6:
         case 7:
            break;

         default:
            // In any unlisted state the RLRQ is answered with an ABRT, and the state is left
            // unchanged.
            handleError(new Tagged(ABORT_BY_USER));
            return null;
         }

         // In codes 2, 5, 6 and 7 the release is answered and the association ends.
         handleError(new Wrapper(new TagValue2(0)));

         setState(ConnectionState.UNASSOCIATED);
         return null;
      }
   }

   private final class AbortTimer implements Runnable
   {
      final int reason;

      AbortTimer(int reason)
      {
         this.reason = reason;
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public void run()
      {
         // Locks the session so the check and the abort cannot interleave with APDU processing.
         synchronized (ApduSession.this)
         {
            // Fires only while it is still the armed timer; once setState has cleared or replaced
            // abortTimer, a late run does nothing.
            if (this == abortTimer)
            {
               handleEvent(new Octets(reason));
            }
         }
      }
   }

   /**
    * Owns the single Timer that drives runExpiredTimeout; process rearms it after every received
    * APDU, and a disconnect stops it.
    */
   public final class TimeoutManager
   {
      private Timer timer = new Timer();
      @SuppressWarnings("synthetic-access")
      private TimeoutManager.TimeoutTask task = new TimeoutTask();

      public void restartTimeout(long timeout)
      {
         // cancel previous timeout:
         if (task.cancel())
            Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
                  "---> Timeout thread has been canceled");
         else
            Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
                  "---> Timeout thread has already been canceled or was never started");
         // schedule new timeout if a timeout happens:
         if (timer != null && timeout > 0)
         {
            if (!getState().equals(ConnectionState.UNASSOCIATED)
                  && !getState().equals(ConnectionState.DISCONNECTED))
            {
               task = new TimeoutTask(); // task of timer is "fresh" again
               // another timeout has been set again now:
               timer.schedule(task, timeout);
               Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
                     "---> Timeout thread has been started with timeout " + timeout);
            }
         }
      }

      public void stopTimeout()
      {
         if (timer != null)
         {
            // Cancelling the Timer ends its thread for good; nulling the field turns every later
            // restartTimeout into a no-op.
            timer.cancel();
            timer = null;
         }
      }

      public class TimeoutTask extends TimerTask
      {
         @SuppressWarnings("synthetic-access")
         @Override
         public void run()
         {
            Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601,
                  "---> Timeout has been triggered.");
            // Runs on the Timer's thread and takes the session lock inside runExpiredTimeout. The
            // returned next deadline is ignored, so the timer is only rearmed by the next received
            // APDU.
            runExpiredTimeout();
         }
      }
   }

   /**
    * Returns the current state with the association sub-states collapsed.
    */
   public synchronized ConnectionState getState()
   {
      // Raw codes 3, 4 and 5 are reported as CONFIGURING and 8 as OPERATING; callers that need the
      // exact sub-state read the state field directly.
      return nextState(state);
   }

   public Calendar getSessionTime()
   {
      return sessionTime;
   }

   public EventSink getFsm()
   {
      return fsm;
   }
}
