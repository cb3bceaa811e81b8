package com.velvino.jasiohost;

import java.util.Set;

/**
 * Stand-in for the ASIO driver wrapper (no ASIO driver or sound card on these machines): what a
 * driver calls on its host.
 */
public interface AsioDriverListener {

	/** Asks for the next buffer of each channel, once per buffer period while running. */
	void bufferSwitch(long systemTime, long samplePosition, Set<AsioChannel> channels);

	void bufferSizeChanged(int bufferSize);

	void latenciesChanged(int inputLatency, int outputLatency);

	void resetRequest();

	void resyncRequest();

	void sampleRateDidChange(double sampleRate);
}
