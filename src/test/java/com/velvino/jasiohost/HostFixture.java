package com.velvino.jasiohost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts hosts as the page does, on short samples whose values name their note: the attack of
 * note i holds i*100 and its loop -i*100, so a buffer tells which note sounded and at what volume.
 */
abstract class HostFixture {

	static final int ATTACK = 256;
	static final int LOOP = 1024;

	private final PrintStream console = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	ExampleHost host;
	MyReceiver receiver;

	@BeforeAll
	static void writeSamples() throws Exception {
		new File("C:/samples.example").mkdirs();
		for (int i = 29; i <= 97; i++) {
			writeWav(new File("C:/samples.example/" + i + "a.wav"), ATTACK, (short) (i * 100));
			writeWav(new File("C:/samples.example/" + i + "l.wav"), LOOP, (short) (-i * 100));
		}
	}

	private static void writeWav(File file, int frames, short value) throws Exception {
		ByteBuffer data = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		while (data.hasRemaining()) {
			data.putShort(value);
		}
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data.array()), format, frames),
				AudioFileFormat.Type.WAVE, file);
	}

	@BeforeEach
	void startHost() throws Exception {
		System.setOut(new PrintStream(printed, true));
		host = new ExampleHost();
		host.init();
		receiver = joinedReceiver();
	}

	@AfterEach
	void stopHost() {
		host.stopAsioDriver();
		System.setOut(console);
	}

	String printed() {
		return printed.toString();
	}

	/** What the attack (or, negated, the loop) of note i gives at the given volume. */
	static float sample(int note, float volume) {
		return note * 100 / 32768.0f * volume;
	}

	/** The receiver that init joined to the accordion's transmitter. */
	private static MyReceiver joinedReceiver() throws Exception {
		MidiDevice.Info accordion = null;
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			if (info.getName().equals("FR-18 diatonic")) {
				accordion = info;
			}
		}
		List<Transmitter> transmitters = MidiSystem.getMidiDevice(accordion).getTransmitters();
		return (MyReceiver) transmitters.get(transmitters.size() - 1).getReceiver();
	}

	/** Sends one message from the accordion. */
	void key(int command, int channel, int key) throws Exception {
		receiver.send(new ShortMessage(command, channel, key, 100), -1);
	}

	/** Starts the sound, then stops the driver, so that the test itself asks for each buffer. */
	void startSoundByHand() {
		host.buttonStart.doClick();
		host.stopAsioDriver();
	}

	/** One buffer, as the driver asks for it. */
	float[] buffer() {
		float[][] out = new float[1][];
		host.bufferSwitch(0, 0, Collections.singleton(new AsioChannel(9) {
			@Override
			public void write(float[] output) {
				out[0] = output.clone();
			}
		}));
		return out[0];
	}

	/** The NOTE_ON (144) and NOTE_OFF (128) events of a saved track, as "command key @tick". */
	static String events(File file, int track) throws Exception {
		Track t = MidiSystem.getSequence(file).getTracks()[track];
		StringBuilder events = new StringBuilder();
		for (int i = 0; i < t.size(); i++) {
			MidiEvent event = t.get(i);
			if (event.getMessage() instanceof ShortMessage) {
				ShortMessage message = (ShortMessage) event.getMessage();
				if (message.getCommand() == 144 || message.getCommand() == 128) {
					events.append(message.getCommand() + " " + message.getData1() + " @" + event.getTick() + ";");
				}
			}
		}
		return events.toString();
	}

	/** The tick of the first event that starts with the given command and key. */
	static long tick(String events, String event) {
		Matcher tick = Pattern.compile("(?:^|;)" + event + " @(\\d+);").matcher(events);
		assertTrue(tick.find(), event + " in " + events);
		return Long.parseLong(tick.group(1));
	}
}
