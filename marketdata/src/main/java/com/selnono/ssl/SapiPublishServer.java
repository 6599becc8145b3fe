package com.selnono.ssl;

import java.util.List;

/**
 * Listens for sink mounts and creates a SapiPublisher per session.
 */
public interface SapiPublishServer
{
	public void initialize(SapiPublishServerClient client) throws SapiException;

	public SourceMountOptions getSourceMountOptions();

	public void sourceMount(SourceMountOptions options) throws SapiException;

	public boolean isListening();

	public List<? extends SapiPublisher> getSapiPublishers();

	public void cleanup();
}
