package com.selnono.sass3j.jni.adapter;

/**
 * Receives the messages that the native Sass3J adapter pushes, one call per message.
 * 
 */
public interface JSass3PushAdapterClient
{
    /**
     * Processes one message.
     * 
     * @param msg
     *          The deserializer positioned at the start of the message; the call reads the
     *          whole message, so the next call starts at the message after it.
     */
    public void processMessage(ByteArrayDeserializer msg);
}
