/*
 * Handles an engine command that ran too long. When run, it removes every queued command monitor
 * from the given handler and empties the engine's shared monitor table, which Engine also prunes
 * as commands complete. It then reports the engine as locked, naming the timed-out command, and
 * ignores any failure of that report.
 */
package it.rentaria.mtalk.iptelephony;

import android.os.Handler;

import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.protocol.MtalkService;

/**
 * Engine command execution timeout: clears all command monitors and notifies the engine as locked.
 */
class CommandMonitorTimeout implements Runnable
{

    final Engine engine;
    final MessageId messageId;
    final Handler mainThreadHandler;

    CommandMonitorTimeout( Engine engine, MessageId messageId, Handler mainThreadHandler )
    {
        this.engine = engine;
        this.messageId = messageId;
        this.mainThreadHandler = mainThreadHandler;
    }

    @Override
    public void run()
    {
        Logger.loge( this, "engine_command_monitor_timeout(%s)", messageId );
        // Callbacks are removed before the table is cleared; once cleared, the other pending
        // monitors could no longer be found and would still fire.
        for (Runnable runnable : engine.mEngineCommandMonitors.values())
            mainThreadHandler.removeCallbacks( runnable );
        engine.mEngineCommandMonitors.clear();
        try
        {
            MtalkService.getInstance().onEngineLocked( String.format( "command %s timeout", messageId ) );
        }
        catch (Throwable e)
        {}
    }

}
