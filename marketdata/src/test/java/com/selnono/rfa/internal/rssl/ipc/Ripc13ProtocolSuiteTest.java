package com.selnono.rfa.internal.rssl.ipc;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs Ripc13ProtocolTest, which stands among the main sources, with the tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ Ripc13ProtocolTest.class })
public class Ripc13ProtocolSuiteTest
{
}
