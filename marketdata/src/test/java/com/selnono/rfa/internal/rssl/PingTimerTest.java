package com.selnono.rfa.internal.rssl;

import com.selnono.ipc.TraceLogger;
import com.selnono.mainloop.MainLoop;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class PingTimerTest
{
	/**
	 * With a 1 second interval: a ping goes out after an idle second, none after a second in
	 * which a message was sent, and none once disconnected.
	 */
	@Test
	public void pingsOnlyAfterAnIdleInterval() throws Exception
	{
		MainLoop mainLoop = MainLoop.create("Channel");
		Thread loop = new Thread(mainLoop);
		loop.setDaemon(true);
		loop.start();
		AtomicInteger pings = new AtomicInteger();
		Pinger pinger = new Pinger()
		{
			public void sendPing() { pings.incrementAndGet(); }
			public boolean tracePing() { return true; }
			public TraceLogger getLogger() { return new TraceLogger("com.selnono.test", 0, "none"); }
			public int getPingInterval() { return 1; }
		};
		PingTimer timer = new PingTimer(pinger, mainLoop);
		try
		{
			timer.setConnected();
			timer.setSentMessage();
			Thread.sleep(1400);
			Assert.assertEquals(0, pings.get());
			Thread.sleep(1000);
			Assert.assertEquals(1, pings.get());
			timer.setDisconnected();
			Thread.sleep(1200);
			Assert.assertEquals(1, pings.get());
		}
		finally
		{
			timer.cleanup();
			mainLoop.stop();
		}
	}
}
