package com.velvino.jasiohost;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ASIO driver wrapper (no ASIO driver or sound card on these machines): one
 * driver, "ASIO4ALL v2", with two outputs, 512-frame buffers at 44100 Hz. Once started, a thread
 * asks each listener for a buffer once per buffer period; the channels write them to files (see
 * AsioChannel).
 */
public class AsioDriver {

	private static final String NAME = "ASIO4ALL v2";

	private final AsioChannel[] outputs = { new AsioChannel(0), new AsioChannel(1) };
	private final List<AsioDriverListener> listeners = new CopyOnWriteArrayList<AsioDriverListener>();
	private volatile AsioDriverState state = AsioDriverState.INITIALIZED;
	private Set<AsioChannel> buffers = Collections.emptySet();
	private Thread thread;

	public static List<String> getDriverNames() {
		return Collections.singletonList(NAME);
	}

	public static AsioDriver getDriver(String name) {
		return new AsioDriver();
	}

	public void addAsioDriverListener(AsioDriverListener listener) {
		listeners.add(listener);
	}

	public AsioChannel getChannelOutput(int index) {
		return outputs[index];
	}

	public int getBufferPreferredSize() {
		return 512;
	}

	public double getSampleRate() {
		return 44100;
	}

	public AsioDriverState getCurrentState() {
		return state;
	}

	public synchronized void createBuffers(Set<AsioChannel> channels) {
		buffers = Collections.unmodifiableSet(channels);
		for (AsioChannel channel : channels) {
			channel.clear();
		}
		state = AsioDriverState.PREPARED;
	}

	public synchronized void start() {
		state = AsioDriverState.RUNNING;
		thread = new Thread("asio driver") {
			@Override
			public void run() {
				long period = (long) (getBufferPreferredSize() * 1e9 / getSampleRate());
				long next = System.nanoTime();
				for (long position = 0; state == AsioDriverState.RUNNING; position += getBufferPreferredSize()) {
					for (AsioDriverListener listener : listeners) {
						listener.bufferSwitch(System.nanoTime(), position, buffers);
					}
					next += period;
					long wait = next - System.nanoTime();
					if (wait > 0) {
						try {
							Thread.sleep(wait / 1000000, (int) (wait % 1000000));
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Goes back down to the given state: below RUNNING stops the buffers, below PREPARED drops them. */
	public synchronized void returnToState(AsioDriverState target) {
		if (target.ordinal() < state.ordinal()) {
			state = target;
		}
		if (thread != null && target.ordinal() < AsioDriverState.RUNNING.ordinal()) {
			if (thread != Thread.currentThread()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			thread = null;
		}
		if (target.ordinal() < AsioDriverState.PREPARED.ordinal()) {
			buffers = Collections.emptySet();
		}
	}

	public void shutdownAndUnloadDriver() {
		returnToState(AsioDriverState.UNLOADED);
	}

	public void openControlPanel() {
		System.out.println(NAME + ": the driver's control panel opens.");
	}
}
