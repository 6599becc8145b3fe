/*
 * Formats trace messages behind a header that names the current thread and connection id. They are
 * logged at FINER, and errors at WARNING, on a java.util.logging Logger named from the given name
 * and id. The constructor sets the logger up once. With fileName "none" it stays null, so every
 * trace method returns early and shouldTrace is false. cleanup closes and detaches the logger's
 * handlers.
 */
package com.selnono.ipc;

import com.selnono.util.HexDump;
import com.selnono.util.StackTrace;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes connection trace output to a java.util.logging Logger, either on the console
 * or into a file.
 */
public class TraceLogger
{
    protected int _id;
    protected Logger _logger;

    public TraceLogger(String name, int id, String fileName)
    {
        _id = id;
        initLogger(name, fileName);
    }

    public void traceFunction(Class cls)
    {
        traceFunction(cls, "");
    }

    /**
     * The caller's class and method come from StackTrace.inferCallerBeforeClass and are written as
     * "class.method". The message is added only when non-empty, and it must be non-null because
     * its length is read.
     */
    public void traceFunction(Class cls, String message)
    {
        if (_logger == null)
        {
            return;
        }

        // The capacity is only an initial estimate, and StringWriter grows as needed.
        StringWriter writer = new StringWriter(message.length() + 100);
        appendTraceHeader(writer);
        String[] callerName = StackTrace.inferCallerBeforeClass(cls.getName());
        writer.write(callerName[0]);
        writer.write('.');
        writer.write(callerName[1]);
        writer.write('\n');
        if (message.length() > 0)
        {
            writer.write(message);
            writer.write('\n');
        }
        String finishedMessage = writer.getBuffer().toString();
        _logger.log(Level.FINER, finishedMessage);
    }

    public void traceError(String error)
    {
        if (_logger == null)
        {
            return;
        }

        _logger.log(Level.WARNING, error);
    }

    public void traceData(String message)
    {
        if (_logger == null)
        {
            return;
        }
        StringWriter writer = new StringWriter(message.length() + 100);
        appendTraceHeader(writer);
        writer.write(message);
        writer.write('\n');
        _logger.log(Level.FINER, writer.getBuffer().toString());
    }

    public void traceData(String message, boolean sending, String data, int length)
    {
        if (_logger == null)
        {
            return;
        }

        // Allows 5 characters per data unit plus 100; for example, length 20 gives an initial
        // capacity of 200.
        StringWriter writer = new StringWriter(100 + length * 5);
        appendTraceHeader(writer);
        writer.write(message);
        if (sending)
        {
            writer.write("\nSEND: ");
        }
        else
        {
            writer.write("\nRECEIVE: ");
        }
        writer.write(Integer.toString(length));
        writer.write('\n');
        writer.write(data);
        _logger.log(Level.FINER, writer.getBuffer().toString());
    }

    public void traceHex(String message, boolean sending, byte[] data, int length)
    {
        if (_logger == null)
        {
            return;
        }

        StringWriter writer = new StringWriter(100 + length * 5);
        appendTraceHeader(writer);
        writer.write(message);
        if (sending)
        {
            writer.write("\nSEND: ");
        }
        else
        {
            writer.write("\nRECEIVE: ");
        }
        writer.write(Integer.toString(length));
        writer.write('\n');
        HexDump.hexDump(data, length, writer);
        _logger.log(Level.FINER, writer.getBuffer().toString());

    }

    public void traceDataSize(String message, boolean sending, int length)
    {
        if (_logger == null)
        {
            return;
        }

        StringWriter writer = new StringWriter(100);
        appendTraceHeader(writer);
        writer.write(message);
        if (sending)
        {
            writer.write("\nSEND: ");
        }
        else
        {
            writer.write("\nRECEIVE: ");
        }
        writer.write(Integer.toString(length));
        writer.write('\n');
        _logger.log(Level.FINER, writer.getBuffer().toString());
    }

    /**
     * "none" is matched case-sensitively and disables logging. Null, "" or "console" in any case
     * choose a ConsoleHandler, and any other value is used as a file name. For example, name "ipc"
     * with id 3 gives logger "ipc.3". Loggers that share a name and id share one Logger and all
     * its handlers.
     */
    private void initLogger(String name, String fileName)
    {
        if (fileName != null && fileName.equals("none"))
        {
            return;
        }

        // Logger name is the given name followed by the connection id
        _logger = Logger.getLogger(name + "." + _id);
        Handler baseHandler = null;
        if (fileName == null ||
            fileName.equals("") ||
            fileName.compareToIgnoreCase("console") == 0)
        {
            baseHandler = new ConsoleHandler();
        }
        else
        {
            try
            {
                baseHandler = new FileHandler(fileName);
            }
            catch (IOException ex)
            {
                System.err.println("Could not create " + _logger.getName() + " handler: " + ex.getMessage());
                // On failure, _logger stays assigned with no handler added here and its level
                // unchanged, so trace calls still reach it.
                return;
            }
        }
        // Make sure nothing is filtered out
        _logger.setLevel(Level.FINEST);
        baseHandler.setLevel(Level.FINEST);
        _logger.addHandler(baseHandler);
    }

    /**
     * Closes and removes every handler on the named Logger, not only the one added here.
     */
    public void cleanup()
    {
        if (_logger == null)
        {
            return;
        }
        Handler[] handlers = _logger.getHandlers();
        for (int i = 0; i < handlers.length; i++)
        {
            handlers[i].close();
            _logger.removeHandler(handlers[i]);
        }
    }

    /**
     * Tests for a bit: traceLevel 0x06 with flag 0x02 gives true, and with flag 0x01 gives false.
     * It is always false when logging is disabled.
     */
    public boolean shouldTrace(int traceLevel, int flag)
    {
        return _logger != null && ((traceLevel & flag) != 0);
    }

    /**
     * True only when both flags are set in traceLevel.
     */
    public boolean shouldTrace(int traceLevel, int flag, int otherFlag)
    {
        return shouldTrace(traceLevel, flag) && shouldTrace(traceLevel, otherFlag);
    }

    private void appendTraceHeader(StringWriter writer)
    {
        writer.write("\nThread: ");
        writer.write(Thread.currentThread().getName());
        writer.write('\n');
        writer.write("Connection ");
        writer.write(Integer.toString(_id));
        writer.write('\n');
    }

    /**
     * A single static handler is shared by all instances, and its setter and getter lock on the
     * class.
     */
    static Handler CustomLogHandler = null;

    public static synchronized void setCustomLogHandler(Handler handler) {
        CustomLogHandler = handler;
    }

    static synchronized Handler getCustomLogHandler() {
        return CustomLogHandler;
    }
}
