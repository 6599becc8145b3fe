package com.selnono.mainloop.channel;

import com.selnono.mainloop.Dispatcher;
import com.selnono.mainloop.NotificationPipe;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;

public class ChannelNotificationPipe implements NotificationPipe, ChannelReadSelectedClient, TimerClient {

	/**
	 * A pipe is used to wake up the mainloop so that the dispatcher is
	 * called from the mainloop thread. A single wakeup byte is written
	 * into the pipe; when the mainloop finds the pipe readable it reads
	 * the byte and runs the dispatcher.
	 */
	ChannelMainLoop _mainloop;
	Pipe _pipe;
	
	ByteBuffer _writeByte;
	ByteBuffer _readByte;
	
	Dispatcher _dispatcher;
	
	boolean _piped; // if true then a wakeup byte is in the pipe
	TimerCmd _timer;
	volatile boolean _active; // if true then this layer should process the pipe
	String _layer;
	
	ChannelNotificationPipe(ChannelMainLoop mainloop, Dispatcher dispatcher) {
	
		_layer = dispatcher.name();
		_active = true;
		_mainloop = mainloop;
		
		// A single zero byte, flipped ready to write. After each write it is flipped back to
		// position 0, limit 1.
		_writeByte = ByteBuffer.allocate (1);
		_writeByte.put ((byte) 0);
		_writeByte.flip();
		
		_readByte = ByteBuffer.allocate (1);

		_dispatcher = dispatcher;
		
		// The pipe is not opened here. timerDispatch() opens it, and write() returns early while
		// _pipe is null.
		TimerCmd cmd = _mainloop.createTimerCmd(this);
		cmd.setOffset(0L);
		cmd.activate();
	}
	
	/**
	 * Mark this pipe as blown away and all future reads from the pipe that
	 * wakes up the mainloop's select will not dispatch.
	 */
	public void cleanup() {
		
		_active = false;
		// With _active false, scheduleRestart() and timerDispatch() do nothing, so a pending
		// restart cannot reopen the pipe.
		_timer = null;
		cleanupInt();
	}
	
	private void cleanupInt() {
		
		try {
			if (_timer != null && _timer.isActive()) {
				_timer.cancel();
			}
			if (_pipe == null) {
				return;
			}
			_mainloop.removeOption(this, _pipe.source(), SelectionKey.OP_READ);
			if (_pipe.sink().isOpen()) {
				_pipe.sink().close();
			}
			if (_pipe.source().isOpen()) {
				_pipe.source().close();
			}
		} catch (IOException ignore) {}
		
	}

	/**
	 * A mainloop has made this layers pipe readable.
	 * Consume the wakeup byte and dispatch.
	 */
	public void readSelected() {
		
		synchronized (this) {
			try {
				int ct = _pipe.source().read(_readByte);
				if (ct > 0) {
					_readByte.flip();
					// The wakeup byte has been consumed, so write() may send the next one.
					_piped = false;
				} else {
					_readByte.clear();
				}
				// If the sink closed then restart the pipe.
				if (!_pipe.sink().isOpen()) {
					scheduleRestart();
				}
			} catch (IOException ignore) {
				scheduleRestart();
			}	
		}
		// Runs outside the lock so that write() from other threads is not blocked during dispatch.
		dispatchAll();
		
	}

	/**
	 * Write a wakeup byte into the pipe. This will wake up the mainloop's
	 * select so that the dispatcher gets called.
	 */
	public synchronized void write() {

		try {
			// At most one byte is outstanding; writes before the mainloop reads it add nothing.
			if (_piped) {
				return;
			}
			if (_pipe == null) {
				return;
			}
			if (!_pipe.sink().isOpen()) {
				// Try to indicate this on the next write if it got
				// healthy.
				_piped = true;
				return;
			}
			if (_pipe.sink().write(_writeByte) > 0) {
				_writeByte.flip();
				_piped = true;
			} else {
				_writeByte.clear();
			}
		} catch (IOException ignore) {
			
			// Marking the pipe as piped stops further write attempts until openPipe() resets the
			// flag.
			_piped = true;
		}
	}
	
	private void scheduleRestart() {
		if (!_active) {
			return;
		}
		// A restart is already pending.
		if (_timer != null && _timer.isActive()) {
			return;
		}

		try {        	        

			// Deregistered so that a broken pipe is not selected again before the restart timer
			// reopens it.
			_mainloop.removeOption(this, _pipe.source(), SelectionKey.OP_READ);	  
		} catch (IOException ignore) {}

		_timer = _mainloop.createTimerCmd(this);
		_timer.setOffset(0L);

		_mainloop.schedule(_timer);


		_timer.activate();

	}

	/**
	 * Create the pipe, replacing any existing one, and register its
	 * source for reading with the mainloop.
	 * 
	 * @throws IOException 
	 */
	private synchronized void openPipe() throws IOException {
		
		if (_pipe != null) {
			cleanupInt();
		}
		_pipe = Pipe.open();

		// Both ends are non-blocking: the source must be in order to register with the selector,
		// and writes from other threads never block.
		_pipe.sink().configureBlocking(false);
		_pipe.source().configureBlocking(false);

		// A new pipe holds no wakeup byte.
		_piped = false;

		_mainloop.addOption(this, _pipe.source(),
			SelectionKey.OP_READ);
		
		
	}

	private void dispatchAll() {
		
		try {
			// Keep dispatching as long as the dispatcher reports work done
			while (_dispatcher.dispatch(0L)) {
			}
		} catch (Exception e) {
			// Exceptions are logged through the mainloop rather than escaping into its loop.
			_mainloop.processException(e);
		}
	}
	
	public void timerDispatch(TimerCmd timerCmd) {
		if (!_active) {
			return;
		}
		try {
			openPipe();
		} catch (IOException e) {
			_mainloop.processException(e);
			cleanupInt();
			// Retried a second later; a null timer would fire again in this same pass.
			_timer = _mainloop.createTimerCmd(this);
			_timer.setOffset(1000L);
			_timer.activate();
		}
		dispatchAll();

	}	

}
