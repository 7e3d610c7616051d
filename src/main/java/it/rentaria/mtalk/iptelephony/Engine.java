package it.rentaria.mtalk.iptelephony;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.MtalkService;
import it.rentaria.mtalk.protocol.PowerHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The <b>Native Engine Handler</b> class.
 * <p>
 * Manages the just one <i>native engine</i> working thread: the <i>native engine</i> lifecycle is bounded to this class
 * lifecycle.
 * <p>
 * All native engine commands are executed into the working thread.
 *
 * This class also implements one-shot timers for the native engine on the working thread message queue.
 *
 * Life cycle:
 * 
 * <pre>
 * It starts when new Engine() is instantiated.
 * It stops when deInit() is invoked: working thread loop is stopped, then native engine is destroyed.
 * </pre>
 *
 * deInit() can only be invoked by the main thread.
 *
 */
public class Engine extends Thread
{
    /*
     * Private constants.
     */
    /**
     * Monitor to command execution relied to main thread handler (currently not in use)
     */
    private static final boolean USE_COMMAND_MONITOR = false;
    /**
     * Time to wait for the working thread to terminate after a de-init, before notifying a shutdown timeout.
     */
    private static final int DE_INIT_TIMEOUT_MS = 2000;
    /*
     * Private members.
     */
    /**
     * Internal access to flag running state.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean( false );
    /**
     * Engine initialization and call start parameters.
     */
    private EngineCallParamsBase mParams;
    /**
     * Handler reserved to CALLBACK(s) executions.
     */
    private final Handler mCallbackHandler;
    /**
     * Direct buffer to be passed to the engine for returning current call quality information
     */
    private ByteBuffer mCallQualityInfoDirectBuffer;
    /**
     * Handler reserved to COMMAND(s) executions.
     */
    private Handler mControlHandler;
    /**
     * Table of pending engine commands identified by their hashcode, to cancel main looper callbacks upon execution.
     */
    final ConcurrentHashMap<Integer, Runnable> mEngineCommandMonitors = new ConcurrentHashMap<>();
    /**
     * Table of pending timers. Identifiers are the native timer identifiers and the values are the related message "what".
     * Handler execution is commanded by engine itself.
     */
    private final ConcurrentHashMap<Long, Integer> mPendingTimers = new ConcurrentHashMap<>();
    /**
     * Notify to MtalkService that the engine successfully concluded the working thread
     */
    private final Runnable mEngineShudownNormalNotifier = () -> {
        try
        {
            // Posted to the main thread by run() as its last step, however the working thread
            // ended; deInit() removes a queued copy only while the working thread is still alive,
            // so a shutdown that already happened is still reported.
            MtalkService.getInstance().onEngineShutdown( hashCode(), "normal" );
        }
        catch (Throwable e)
        {
            Logger.loge( Engine.this, "mEngineShudownNormalNotifier:%s", StackTraceUtil.printStackTrace( e ) );
        }
    };
    /**
     * Notify to MtalkService that the engine did not complete the working thread
     */
    private final Runnable mEngineShudownTimeoutNotifier = () -> {
        // Watchdog posted by deInit() DE_INIT_TIMEOUT_MS after quitting the looper. run() removes
        // it on exit, so it executes only when the working thread has not finished in time. It
        // then forces the stopped state from the main thread: tones off, in-call mode off, running
        // flag cleared so no new commands, callbacks or timers are accepted, timers cancelled and
        // the thread interrupted.
        try
        {
            MtalkService.getInstance().onEngineShutdown( hashCode(), "timeout" );
            TonePlayer.getInstance().stop();
            InCallHandler.getInstance().setInCallMode( false );
            mIsRunning.set( false );
            cancelPendingTimers();
            interrupt();
        }
        catch (Throwable e)
        {
            Logger.loge( Engine.this, "mEngineShudownTimeoutNotifier:%s", StackTraceUtil.printStackTrace( e ) );
        }
    };

    /**
     * Allocates direct buffer, creates handler and finally starts the working thread.
     * 
     * @param params the parameters to initialize <b>native engine</b>
     */
    Engine( EngineCallParamsBase params )
    {
        super();
        mParams = params;
        // Sized by the native engine; the buffer is little-endian, and every reader of it must
        // keep that byte order.
        mCallQualityInfoDirectBuffer = ByteBuffer.allocateDirect( engineGetCallQualityInfoSize() ).order( ByteOrder.LITTLE_ENDIAN );
        // Bound to the main looper, so every callback message is handled on the main thread, never
        // on the working thread.
        mCallbackHandler = new Handler( Looper.getMainLooper() )
        {
            @Override
            public void handleMessage( Message msg )
            {
                super.handleMessage( msg );
                handleCallbackMessage( msg );
            };
        };
        // Must precede start(), since setDaemon() on a started thread throws
        // IllegalThreadStateException.
        setDaemon( false );
        // Started last so every field set above is visible to run(). mControlHandler is created
        // only inside run(), so until then executeCommand() and scheduleTimer() refuse work.
        start();
    }

    public Context getContext()
    {
        return Application.getInstance().getApplicationContext();
    }

    /**
     * De-initializes the service, i.e. stops working thread and resets in-call mode
     */
    void deInit() throws Throwable
    {
        // Rejects any caller off the main thread before any handler is touched or the watchdog is
        // posted.
        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException( "Unable to invoke deInit out of main thread!" );
        Handler mainThreadHandler = Application.getInstance().getMainThreadHandler();
        try
        {
            // Drops notifiers still queued from an earlier deInit() so a second call does not
            // stack a second watchdog or notice.
            if (this.isAlive())
                mainThreadHandler.removeCallbacks( mEngineShudownNormalNotifier );
            mainThreadHandler.removeCallbacks( mEngineShudownTimeoutNotifier );
            // While the call end tone is playing, tone and in-call mode are left as they are so
            // the tone is not cut off.
            final boolean whenTerminateResetInCallMode = !TonePlayer.getInstance().isPlayingCallEndTone();
            Logger.logd( this, "deInit():resetInCallMode(%b)", whenTerminateResetInCallMode );
            mEngineCommandMonitors.clear();
            if (whenTerminateResetInCallMode)
            {
                TonePlayer.getInstance().stop();
                InCallHandler.getInstance().setInCallMode( false );
            }
            // Removing any pending message callback from control and callback handler
            mControlHandler.removeCallbacksAndMessages( null );
            // Queued timer messages are dropped here too, but their mPendingTimers entries and
            // wake status stay until cancelPendingTimers() at the end of run().
            mCallbackHandler.removeCallbacksAndMessages( null );
            // Stopping service thread
            if (this.isAlive())
            {
                // quit() is asynchronous: Looper.loop() in run() returns after the message in
                // progress, and engineDestroy() then runs on the working thread. The watchdog is
                // armed before quitting so a loop that never returns is still reported after
                // DE_INIT_TIMEOUT_MS.
                Looper looper = mControlHandler.getLooper();
                if (looper != null)
                {
                    // Schedulo il notifier di stop con watchdog timer.
                    mainThreadHandler.postDelayed( mEngineShudownTimeoutNotifier, DE_INIT_TIMEOUT_MS );
                    // Ed eseguo la quit asincrona.
                    looper.quit();
                }
            }
            Logger.logd( this, "deInit():OK" );
        }
        catch (Throwable e)
        {
            Logger.loge( this, "deInit():%s", StackTraceUtil.printStackTrace( e ) );
        }
    }

    /**
     * Working thread body. Order matters: the running flag is raised first, the control handler is
     * bound to this thread's looper before any native call so timers requested from engineInit()
     * onward find a handler, and engineDestroy() runs on this same thread only after the loop has
     * ended.
     */
    @Override
    public void run()
    {
        // Flag running state
        mIsRunning.set( true );
        try
        {
            Logger.logd( this, "run():runs on thread id %d", android.os.Process.myTid() );
            // Must precede the Handler below, which binds to Looper.myLooper().
            Looper.prepare();
            // Binding message Handlers to current working thread Looper
            mControlHandler = new Handler( Looper.myLooper() )
            {
                @Override
                public void handleMessage( Message msg )
                {
                    super.handleMessage( msg );
                    handleControlMessage( msg );
                };
            };
            // Zero means success, here as well as for dial and retrieve below.
            int engineInit = engineInit( mParams.getEngineInitParams() );
            if (engineInit == 0)
            {
                Logger.logd( this, "run():engineInit OK" );
                String functionSignature;
                int engineCommand;
                // Any other params subclass is treated as incoming; a type that is neither fails
                // the cast and ends in the catch below.
                if (mParams instanceof EngineOutgoingCallParams)
                {
                    functionSignature = "engineDial()";
                    engineCommand = engineDial( (EngineOutgoingCallParams) mParams );
                }
                else
                {
                    functionSignature = "engineRetrieveIncomingCall()";
                    engineCommand = engineRetrieveIncomingCall( (EngineIncomingCallParams) mParams );
                }
                if (engineCommand == 0)
                {
                    Logger.logd( this, "%s:OK => entering in run loop", functionSignature );
                    // Blocks until deInit() quits this looper; all commands and timers execute
                    // inside this loop.
                    Looper.loop();
                    // Cleared before destroying, so commands, callbacks and timers arriving during
                    // engineDestroy() are refused.
                    mIsRunning.set( false );
                    {
                        Logger.logd( this, "run():exiting by run loop => calling engineDestroy()" );
                        engineDestroy();
                        Logger.logd( this, "run():engineDestroy() complete" );
                    }
                }
                else
                {
                    Logger.loge( this, "%s:error(%d)", functionSignature, engineCommand );
                    mIsRunning.set( false );
                    engineDestroy();
                }
            }
            else
            {
                Logger.loge( this, "run():engineInit error(%d)", engineInit );
                // Reports the init failure as a disconnection; the running flag is still set here,
                // so executeCallback() accepts it.
                executeCallback( MessageId.HANDLER_NOTIFY_CALL_STATUS,
                                 new CallStatusClbkData( CallStatus.kStatusDisconnected,
                                                         false,
                                                         CallEndReason.kUnableToInitEngine ) );
            }
        }
        catch (Throwable e)
        {
            Logger.loge( this, "run():gotExceptionWhileRunning:%s", StackTraceUtil.printStackTrace( e ) );
        }
        // Reached on every exit path, including after an exception. Timers are dropped, then the
        // watchdog is withdrawn before the normal notice is posted, so the main thread does not
        // also report a timeout.
        cancelPendingTimers();
        Logger.logd( this, "run():exiting" );
        Handler mainThreadHandler = Application.getInstance().getMainThreadHandler();
        mainThreadHandler.removeCallbacks( mEngineShudownTimeoutNotifier );
        mainThreadHandler.post( mEngineShudownNormalNotifier );
    }

    /**
     * Maps the engine's message WHAT to a {@link MessageId}, taking into account that some timer schedules may use ID in the
     * formula {@code ID_MAX + x}, in order to allow JNI call scheduling while keeping static the constant enum mapping to
     * message.what
     * 
     * @param message the message to be inspected to get ID
     * @return the message ID
     */
    private MessageId msgIdByMessage( Message message )
    {
        // Commands and callbacks use the enum ordinal as what, within [0, ID_MAX]. Timer messages
        // use a what picked by getNewTimerMessageWhat() and carry their real id,
        // ENGINE_COMMAND_FIRE_TIMER, in arg1.
        if ((message.what >= 0) && (message.what <= MessageId.ID_MAX.ordinal()))
            return MessageId.values()[message.what];
        else
            return MessageId.values()[message.arg1];
    }

    /**
     * Hook to monitor execution of an engine command (monitoring currently not in use)
     * 
     * @param message the message command that is starting execution
     */
    private void startEngineCommandTaskMonitor( Message message )
    {
    }

    /**
     * Stops timer when engine command execution is completed
     * 
     * @param message the completed message command
     */
    private void stopEngineCommandTaskMonitor( Message message )
    {
        // Keyed by the Message hash code. Called on every branch of handleControlMessage(), so a
        // finished or skipped command leaves no timeout callback armed.
        Runnable monitor = mEngineCommandMonitors.remove( Integer.valueOf( message.hashCode() ) );
        if (monitor != null)
        {
            Application.getInstance().getMainThreadHandler().removeCallbacks( monitor );
            Logger.logd( this, "engine_command_monitor_stop(%s)", msgIdByMessage( message ) );
        }
    }

    /**
     * Adds a command to the message queue
     * 
     * @param id the command id
     * @param object the command data reference
     * @return {@code true} in case the command can be added to queue
     */
    boolean executeCommand( MessageId id, Object object )
    {
        // Refused before run() has created the control handler and after the running flag is
        // cleared; a false return means the command was not queued.
        if (mIsRunning.get() && (mControlHandler != null))
        {
            Message msg = Message.obtain();
            msg.what = id.ordinal();
            msg.obj = object;
            // arg1 matters only for timer messages; UNDEFINED marks this as a plain command.
            msg.arg1 = MessageId.UNDEFINED.ordinal();
            // Start engine command monitoring timer
            startEngineCommandTaskMonitor( msg );
            // Send the message to engine
            mControlHandler.sendMessage( msg );
            return true;
        }
        return false;

    }

    /**
     * Allocates a {@link Message} for the callback Handler, enqueues it and returns immediately; the Handler on the main
     * thread will execute the callback.
     *
     * @return {@code true} in case the callback can be added to queue
     */
    boolean executeCallback( MessageId id, Object object )
    {
        // mCallbackHandler is final and set in the constructor, so only the running flag gates
        // this; once run() clears it, callbacks are dropped with a false return.
        if (mIsRunning.get() && (mCallbackHandler != null))
        {
            Message msg = Message.obtain();
            msg.what = id.ordinal();
            msg.obj = object;
            msg.arg1 = MessageId.UNDEFINED.ordinal();
            mCallbackHandler.sendMessage( msg );
            return true;
        }
        return false;
    }

    /*
     * Callback entry points and wrappers.
     */
    /**
     * Execute POD-returning callbacks with no additional parameters.
     *
     * @param messageWhat takes in input the {@link MessageId} ordinal
     * @return final executed callback return value
     */
    private int callback( int messageWhat )
    {
        // messageWhat is a MessageId ordinal; one outside the enum throws here, before the try
        // block.
        MessageId id = MessageId.values()[messageWhat];
        if (!isAlive())
        {
            Logger.loge( this, "callback():unexpected engine not alive" );
            return -1;
        }
        else
        {
            try
            {
                switch (id)
                {
                case HANDLER_NOTIFY_CALL_QUALITY_UPDATE : {
                    // Forwarded to MtalkService with no payload.
                    MtalkService.getInstance().postCallback( id, null );
                    return -1;
                }
                // Getter cases return the value itself, not the 0 or -1 status used by the other
                // cases.
                case HANDLER_GET_MIC_SOURCE : {
                    return DeviceAdaptation.getMicSource();
                }
                case HANDLER_GET_CALL_SAMPLE_RATE : {
                    return CallManager.getInstance().getCallSampleRate();
                }
                case ENGINE_COMMAND_SET_IN_CALL_MODE_ON : {
                    InCallHandler.getInstance().setInCallMode( true );
                    break;
                }
                case HANDLER_STOP_TONES : {
                    TonePlayer.getInstance().stop();
                    break;
                }
                default : {
                    Logger.loge( this, ".callback():unhandled %s", id );
                    return -1;
                }
                }
                // Reached only by cases that break: 0 means the action was performed.
                return 0;
            }
            catch (Throwable e)
            {
                Logger.loge( this, ".callback():%s", e.getMessage() );
                return -1;
            }
        }
    }

    /**
     * Execute POD-returning callbacks with single integer additional parameter.
     *
     * @param messageWhat takes in input the {@link MessageId} ordinal
     * @param arg the integer argument
     * @return final executed callback return value
     */
    private int callbackInt( int messageWhat, int arg )
    {
        MessageId id = MessageId.values()[messageWhat];
        if (!isAlive())
        {
            Logger.loge( this, "callbackInt():unexpected engine not alive" );
            return -1;
        }
        else
        {
            try
            {
                switch (id)
                {
                case HANDLER_GET_DEVICE_SAMPLE_RATE : {
                    return DeviceAdaptation.getDeviceSampleRate( arg );
                }
                case HANDLER_PLAY_TONE : {
                    // arg is a ToneId ordinal; an out-of-range value throws and the catch turns it
                    // into -1.
                    ToneId toneId = ToneId.values()[arg];
                    TonePlayer.getInstance().playTone( toneId );
                    break;
                }
                case HANDLER_NOTIFY_REGISTERED : {
                    // Relayed to the main thread through the callback handler; arg is not passed
                    // on.
                    executeCallback( id, null );
                    break;
                }
                default : {
                    Logger.loge( this, ".callbackInt():unhandled %s", id );
                    return -1;
                }
                }
                return 0;
            }
            catch (Throwable e)
            {
                Logger.loge( this, ".callbackInt():%s", e.getMessage() );
                return -1;
            }
        }
    }

    /**
     * Execute POD-returning callbacks with single long additional parameter.
     *
     * @param messageWhat takes in input the {@link MessageId} ordinal
     * @param timerIdentifier the native timer identifier
     * @return final executed callback return value
     */
    private int callbackLong( int messageWhat, long timerIdentifier )
    {
        MessageId id = MessageId.values()[messageWhat];
        if (!isAlive())
        {
            Logger.loge( this, "callbackLong():unexpected engine not alive" );
            return -1;
        }
        else
        {
            try
            {
                // Timer cancellation is the only id handled with a long argument.
                if (id == MessageId.HANDLER_CANCEL_TIMER)
                    cancelTimer( timerIdentifier );
                else
                {
                    Logger.loge( this, ".callbackLong():unhandled %s", messageWhat );
                    return -1;
                }
            }
            catch (Throwable e)
            {
                Logger.loge( this, ".callbackLong():%s", e.getMessage() );
            }
            return -1;
        }
    }

    /**
     * Execute POD-returning callbacks with a long and an integer additional parameter.
     *
     * @param messageWhat takes in input the {@link MessageId} ordinal
     * @param timerIdentifier the native timer identifier
     * @param delayMillis the timer delay in milliseconds
     * @return final executed callback return value
     */
    private int callbackLongInt( int messageWhat, long timerIdentifier, int delayMillis )
    {
        MessageId id = MessageId.values()[messageWhat];
        if (!isAlive())
        {
            Logger.loge( this, "callbackLongInt():unexpected engine not alive" );
            return -1;
        }
        else
        {
            try
            {
                // Timer scheduling is the only id handled here; delayMillis goes straight to
                // sendMessageDelayed().
                if (id == MessageId.HANDLER_SCHEDULE_TIMER)
                    scheduleTimer( timerIdentifier, delayMillis );
                else
                {
                    Logger.loge( this, ".callbackLongInt():unhandled %s", id );
                    return -1;
                }
                return 0;
            }
            catch (Throwable e)
            {
                Logger.loge( this, ".callbackLongInt():%s", e.getMessage() );
                return -1;
            }
        }
    }

    /**
     * Execute POD-returning callbacks with two string additional parameters.
     *
     * @param messageWhat takes in input the {@link MessageId} ordinal
     * @param from the first string argument
     * @param to the second string argument
     * @return final executed callback return value
     */
    private int callbackStringString( int messageWhat, String from, String to )
    {
        MessageId id = MessageId.values()[messageWhat];
        if (!isAlive())
        {
            Logger.loge( this, "callbackStringString():unexpected engine not alive" );
            return -1;
        }
        else
        {
            try
            {
                // from and to are wrapped unchanged into IncomingCallClbkData and handled on the
                // main thread.
                if (id == MessageId.HANDLER_NOTIFY_INCOMING_CALL)
                    executeCallback( id, new IncomingCallClbkData( from, to ) );
                else
                    Logger.loge( this, ".callbackStringString():unhandled %s", id );
            }
            catch (Throwable e)
            {
                Logger.loge( this, ".callbackStringString():%s", e.getMessage() );
            }
            return -1;
        }
    }

    /**
     * Execute POD-returning callbacks with three integer additional parameters.
     *
     * @param messageWhat takes in input the {@link MessageId} ordinal
     * @param arg0 the first integer argument
     * @param arg1 the second integer argument
     * @param arg2 the third integer argument
     * @return final executed callback return value
     */
    private int callbackIntIntInt( int messageWhat, int arg0, int arg1, int arg2 )
    {
        MessageId id = MessageId.values()[messageWhat];
        if (!isAlive())
        {
            Logger.loge( this, "callbackIntIntInt():unexpected engine not alive" );
            return -1;
        }
        else
        {
            try
            {
                // The three ints go unchanged into CallStatusClbkData and are posted through
                // MtalkService rather than the callback handler.
                if (id == MessageId.HANDLER_NOTIFY_CALL_STATUS)
                    MtalkService.getInstance().postCallback( id, new CallStatusClbkData( arg0, arg1, arg2 ) );
                else
                    Logger.loge( this, ".callbackIntIntInt():unhandled %s", id );
            }
            catch (Throwable e)
            {
                Logger.loge( this, ".callbackIntIntInt():%s", e.getMessage() );
            }
            return -1;
        }
    }

    /**
     * Handle command messages dispatched in the engine working thread
     * 
     * @param message the command message
     */
    private void handleControlMessage( Message message )
    {
        // Runs on the working thread. The id is resolved first so the skip branches can log it.
        MessageId id = msgIdByMessage( message );
        if (mIsRunning.get())
        {
            Logger.logd( this, "handleControlMessage(%s)", id );
            if (isAlive())
            {
                // Each obj cast below must match what the caller passed to executeCommand() for
                // that id: Boolean for hold and mute, Integer for the incoming call ack, Character
                // for DTMF, AudioRoutingStatus for routing.
                switch (id)
                {
                case ENGINE_COMMAND_HANGUP : {
                    Logger.logd( this, "engineHangup(%d)", engineHangup() );
                    break;
                }
                case ENGINE_COMMAND_ANSWER : {
                    Logger.logd( this, "engineAnswer(%d)", engineAnswer() );
                    break;
                }
                case ENGINE_COMMAND_UNREGISTER : {
                    Logger.logd( this, "engineUnregister(%d)", engineUnregister() );
                    break;
                }
                case ENGINE_COMMAND_FIRE_TIMER : {
                    long timerIdentifier = ((Long) message.obj).longValue();
                    // Removal decides whether to fire: a timer cancelled or cleared after its
                    // message was queued has no entry and is skipped rather than fired.
                    Integer messageWhat = mPendingTimers.remove( Long.valueOf( timerIdentifier ) );
                    if (messageWhat != null)
                    {
                        Logger.logd( this, "handleControlMessage():engineFireTimer(0x%x)=>OK", timerIdentifier );
                        engineFireTimer( timerIdentifier );
                        // Balances the ACQUIRE made in scheduleTimer(); the skip branch releases
                        // nothing, as cancelTimer() or cancelPendingTimers() already did.
                        PowerHandler.setDeviceAwakeStatus( PowerHandler.AwakeStatus.RELEASE );
                    }
                    else
                        Logger.logw( this, "handleControlMessage():engineFireTimer(0x%x)=>SKIP", timerIdentifier );
                    break;
                }
                case ENGINE_COMMAND_SET_HOLD : {
                    Logger.logd( this, "engineSetOnHold(%d)", engineSetOnHold( ((Boolean) message.obj).booleanValue() ) );
                    break;
                }
                case ENGINE_COMMAND_ACK_INCOMING_CALL : {
                    Logger.logd( this, "engineAckIncomingCall(%d)", engineAckIncomingCall( ((Integer) message.obj).intValue() ) );
                    break;
                }
                case ENGINE_COMMAND_SET_MUTE : {
                    Logger.logd( this, "engineSetMute(%d)", engineSetMute( ((Boolean) message.obj).booleanValue() ) );
                    break;
                }
                case ENGINE_COMMAND_SEND_DTMF : {
                    Logger.logd( this, "engineSendDtmf(%d)", engineSendDtmf( ((Character) message.obj).charValue() ) );
                    break;
                }
                case ENGINE_NOTIFY_CALL_AUDIO_ROUTING_CHANGED : {
                    AudioRoutingStatus status = (AudioRoutingStatus) message.obj;
                    Logger.logd( this, "new audio routing => %s", status );
                    // Only LOUDSPEAKER turns the speakerphone on; any other routing status turns
                    // it off.
                    engineSetSpeakerphoneOn( status == AudioRoutingStatus.LOUDSPEAKER );
                    break;
                }
                default : {
                    Logger.loge( this, "handleControlMessage():unexpexted %s!", id );
                }
                }
                stopEngineCommandTaskMonitor( message );
            }
            else
            {
                stopEngineCommandTaskMonitor( message );
                Logger.loge( this, "handleControlMessage():unexpexted condition:engine is not alive!" );
            }
        }
        else
        {
            // Commands still queued after the running flag was cleared end up here.
            Logger.logw( this, "handleControlMessage(%s):skip as no longer running", id );
            stopEngineCommandTaskMonitor( message );
        }
    }

    /**
     * Runs on the main thread through mCallbackHandler; exceptions from CallManager are logged and
     * do not reach the looper.
     */
    private void handleCallbackMessage( Message message )
    {
        MessageId id = msgIdByMessage( message );
        try
        {
            // Dispatching by MessageId ordinal
            switch (id.ordinal())
            {
            // The case labels are raw MessageId ordinals, so reordering or inserting enum
            // constants changes which handler runs.
            case 11 : {
                // Reads the shared direct buffer, not message.obj.
                CallManager.getInstance().onCallQualityUpdated( mCallQualityInfoDirectBuffer );
                break;
            }
            case 21 : {
                CallManager.getInstance().onCallStatusChanged( (CallStatusClbkData) message.obj );
                break;
            }
            case 19 : {
                CallManager.getInstance().onIncomingCall( (IncomingCallClbkData) message.obj );
                break;
            }
            case 20 : {
                CallManager.getInstance().onRegistered();
                break;
            }
            case 22 : {
                CallManager.getInstance().onAudioRoutingChanged();
                break;
            }
            case 23 : {
                CallManager.getInstance().setVirtualProximitySensorEnabled( (Boolean) message.obj );
                break;
            }
            default : {
                Logger.loge( this, "handleCallbackMessage():unhandled %s", id );
            }
            }
        }
        catch (Throwable e)
        {
            Logger.loge( this, "handleCallbackMessage():%s", StackTraceUtil.printStackTrace( e ) );
        }
    }

    /**
     * Picks a what at or above ID_MAX.ordinal(), retrying until no pending timer uses it, so
     * removeMessages(what) targets a single timer. The bound keeps the sum within int range: if
     * ID_MAX.ordinal() were 30, the random part stays below 2147483617 and the largest sum is
     * 2147483646.
     */
    private int getNewTimerMessageWhat()
    {
        int what;
        do
            what = MessageId.ID_MAX.ordinal() + Math.abs( CommonUtils.getRandomInt( Integer.MAX_VALUE - MessageId.ID_MAX.ordinal() ) );
        while (mPendingTimers.containsValue( what ));
        return what;
    }

    /**
     * Schedule a timer.
     * 
     * @param timerIdentifier timer identifier
     * @param millis timeout duration
     */
    private void scheduleTimer( long timerIdentifier, int millis )
    {
        // Skipped before the control handler exists or once running stops; the native side gets no
        // notice of the skip.
        if (mIsRunning.get() && (mControlHandler != null))
        {
            Message message = Message.obtain();
            // what identifies the queued message for removal, arg1 tells msgIdByMessage() it is a
            // fire-timer command, and obj carries the native identifier back to
            // handleControlMessage().
            message.what = getNewTimerMessageWhat();
            message.arg1 = MessageId.ENGINE_COMMAND_FIRE_TIMER.ordinal();
            message.obj = Long.valueOf( timerIdentifier );
            // The map entry marks the timer as live: it is removed on fire, cancel or shutdown,
            // and a second schedule with the same identifier replaces the stored what.
            mPendingTimers.put( Long.valueOf( timerIdentifier ), Integer.valueOf( message.what ) );
            Logger.logd( this, "scheduleTimer():entry(0x%x),delayMs(%d)=>OK", timerIdentifier, millis );
            // Each schedule acquires; a fire or cancel releases once, and cancelPendingTimers()
            // resets whatever is left.
            PowerHandler.setDeviceAwakeStatus( PowerHandler.AwakeStatus.ACQUIRE );
            mControlHandler.sendMessageDelayed( message, millis );
        }
        else
            Logger.logw( this, "scheduleTimer():entry(0x%x),delayMs(%d)=>SKIP", timerIdentifier, millis );
    }

    /**
     * Cancel timer timer execution if it is pending.
     * 
     * @param timerIdentifier the timer to be canceled
     */
    private void cancelTimer( long timerIdentifier )
    {
        Integer what = mPendingTimers.remove( timerIdentifier );
        // An identifier that is no longer pending, because it has already fired or been cancelled,
        // is only logged and releases nothing.
        if ((what != null) && (mControlHandler != null))
        {
            mControlHandler.removeMessages( what.intValue() );
            PowerHandler.setDeviceAwakeStatus( PowerHandler.AwakeStatus.RELEASE );
            Logger.logd( this, "cancelTimer():entry(0x%x=>OK", timerIdentifier );
        }
        else
            Logger.logw( this, "cancelTimer():entry(0x%x=>SKIP", timerIdentifier );
    }

    /**
     * Stops all pending timers if any, at engine de-init
     */
    private void cancelPendingTimers()
    {
        try
        {
            // Called at the end of run() and from the timeout watchdog. The map is cleared after
            // the messages are removed, so a fire message already being handled finds no entry and
            // is skipped.
            for (Integer what : mPendingTimers.values())
                mControlHandler.removeMessages( what.intValue() );
            mPendingTimers.clear();
            // A single RESET stands in for the per-timer RELEASE calls.
            PowerHandler.setDeviceAwakeStatus( PowerHandler.AwakeStatus.RESET );
        }
        catch (Throwable e)
        {
            Logger.loge( this, "cancelPendingTimers():%s", StackTraceUtil.printStackTrace( e ) );
        }
    }

    /*
     * Package and private methods JNI access.
     */
    /**
     * Initializes the native engine.
     * 
     * @param params the engine initialization parameters
     * @return 0 on success
     */
    private native int engineInit( EngineInitParams params );

    /**
     * Destroys the native engine instance.
     */
    private native void engineDestroy();

    /**
     * Starts the outgoing call.
     * 
     * @param params the outgoing call parameters
     * @return 0 on success
     */
    private native int engineDial( EngineOutgoingCallParams params );

    /**
     * Retrieves the incoming call.
     *
     * @param params the incoming call parameters
     * @return 0 on success
     */
    private native int engineRetrieveIncomingCall( EngineIncomingCallParams params );

    /**
     * Commands the engine to hang up the current call.
     * 
     * @return the engine result code
     */
    private native int engineHangup();

    /**
     * Commands the engine to answer the incoming call.
     * 
     * @return the engine result code
     */
    private native int engineAnswer();

    /**
     * Acknowledges the incoming call.
     * 
     * @param flag the acknowledge value
     * @return the engine result code
     */
    private native int engineAckIncomingCall( int flag );

    /**
     * Notifies the engine whether the loudspeaker is in use.
     * 
     * @param useLoudSpeaker {@code true} when audio is routed to the loudspeaker
     */
    private native void engineSetSpeakerphoneOn( boolean useLoudSpeaker );

    /**
     * Sets or unsets the HOLD state of the current call.
     * 
     * @param status as the HOLD state to be set
     * @return the engine result code
     */
    private native int engineSetOnHold( boolean status );

    /**
     * Mutes or unmutes the microphone for the current call.
     * 
     * @param isMuted as the MUTE flag for current call
     * @return the engine result code
     */
    private native int engineSetMute( boolean isMuted );

    /**
     * Sends a DTMF tone during the current call.
     *
     * @param tone as the DTMF tone to be sent to the remote party
     * @return the engine result code
     */
    private native int engineSendDtmf( char tone );

    /**
     * Gets the call quality information buffer size
     * 
     * @return the size of the required direct buffer
     */
    private static native int engineGetCallQualityInfoSize();

    /**
     * Fires the native timer with the given identifier.
     * 
     * @param timerIdentifier the native timer identifier
     */
    private native void engineFireTimer( long timerIdentifier );

    /**
     * Private and called only from handleControlMessage(), so it runs on the working thread; its
     * result is only logged.
     */
    private native int engineUnregister();
}
