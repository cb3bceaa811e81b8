package com.velvino.jasiohost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for the "FR-18 diatonic" MIDI accordion (no such device on these machines), offered to
 * MidiSystem through META-INF/services. Once its transmitter is given a receiver, it plays the
 * standard MIDI file named by the system property fr18.keys into it in real time, through the
 * JDK's sequencer; without the property it sends nothing. The file's channels are the
 * accordion's: 0 treble, 1 bass, 2 chord keys.
 */
public class Fr18Accordion extends MidiDeviceProvider {

	private static final MidiDevice.Info INFO = new MidiDevice.Info("FR-18 diatonic", "stand-in",
			"MIDI accordion stand-in playing the file in fr18.keys", "1.0") {
	};
	private static final Device DEVICE = new Device();

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		return DEVICE;
	}

	private static class Device implements MidiDevice {

		private final List<Transmitter> transmitters = new ArrayList<Transmitter>();
		private boolean open;

		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public void open() {
			open = true;
		}

		public synchronized void close() {
			for (Transmitter transmitter : transmitters) {
				transmitter.close();
			}
			transmitters.clear();
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return 0;
		}

		public int getMaxTransmitters() {
			return -1;
		}

		public Receiver getReceiver() throws MidiUnavailableException {
			throw new MidiUnavailableException("the accordion takes no input");
		}

		public List<Receiver> getReceivers() {
			return Collections.emptyList();
		}

		public synchronized Transmitter getTransmitter() {
			Transmitter transmitter = new Keys();
			transmitters.add(transmitter);
			return transmitter;
		}

		public synchronized List<Transmitter> getTransmitters() {
			return new ArrayList<Transmitter>(transmitters);
		}
	}

	/** The accordion's keys: the file in fr18.keys, played into the receiver. */
	private static class Keys implements Transmitter {

		private Receiver receiver;
		private Sequencer sequencer;

		public synchronized void setReceiver(Receiver receiver) {
			close();
			this.receiver = receiver;
			String keys = System.getProperty("fr18.keys");
			if (receiver == null || keys == null) {
				return;
			}
			try {
				sequencer = MidiSystem.getSequencer(false);
				sequencer.open();
				sequencer.setSequence(MidiSystem.getSequence(new File(keys)));
				sequencer.getTransmitter().setReceiver(receiver);
				sequencer.start();
			} catch (MidiUnavailableException | InvalidMidiDataException | IOException e) {
				throw new IllegalStateException("cannot play the keys in " + keys, e);
			}
		}

		public Receiver getReceiver() {
			return receiver;
		}

		public synchronized void close() {
			if (sequencer != null) {
				sequencer.close();
				sequencer = null;
			}
		}
	}
}
