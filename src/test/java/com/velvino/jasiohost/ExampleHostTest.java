/*
 * Drives a fresh host from HostFixture through its buttons, the receiver that init joins, and the
 * driver callbacks. Sound is checked either through the raw files the running driver appends to,
 * or, after startSoundByHand, by calling buffer() directly so each buffer is exact. Takes are read
 * back from ../N.mid, where treble key k appears as k - 24, and page calls through the captured
 * console.
 */
package com.velvino.jasiohost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** What the applet does, through its buttons, its receiver and its driver. */
class ExampleHostTest extends HostFixture {

	/**
	 * Output channels 0 and 1 append each 512-frame buffer here as 16-bit samples, 1024 bytes a
	 * buffer; running() watches the left file grow.
	 */
	private static final Path LEFT = Paths.get("asio-out-0.raw");
	private static final Path RIGHT = Paths.get("asio-out-1.raw");

	@Test
	void initShowsDriversAndButtonsFillsConvertJoinsTheAccordionAndActivatesThePage() throws Exception {
		assertEquals("ASIO4ALL v2", ((JComboBox<?>) host.getComponent(0)).getItemAt(0));
		List<String> buttons = new ArrayList<String>();
		for (Component button : ((JPanel) host.getComponent(1)).getComponents()) {
			buttons.add(((JButton) button).getText());
		}
		assertEquals(Arrays.asList("Start", "undo last recording", "Start Recording", "Pause Recording"), buttons);
		// Row 145 holds three notes padded with zeros; the chord test sounds exactly this row.
		assertArrayEquals(new int[] { 50, 55, 59, 0, 0, 0 }, host.convert[145]);
		assertSame(host, receiver.host);
		assertTrue(printed().contains("page: activate()"));
	}

	@Test
	void startWritesEachMixedBufferToBothOutputsAndThenDiscardsTheRecording() throws Exception {
		host.buttonStart.doClick();
		assertEquals("undo Recording", host.buttonStart.getText());
		key(144, 0, 60);
		// At 512 frames and 44100 Hz a buffer lasts about 11.6 ms, so 300 ms gives roughly 25
		// buffers, well above the five asserted.
		Thread.sleep(300);
		byte[] left = Files.readAllBytes(LEFT);
		byte[] right = Files.readAllBytes(RIGHT);
		// A file may be read mid-append, so only whole 1024-byte buffers present in both files are
		// compared.
		int whole = Math.min(left.length, right.length) / 1024 * 1024;
		assertTrue(whole >= 5 * 1024, "buffers written: " + whole / 1024);
		assertArrayEquals(Arrays.copyOf(left, whole), Arrays.copyOf(right, whole));
		// For note 84 at volume 2, 8400 / 32768 * 2 ≈ 0.5127, which the channel writes as 16799;
		// one such sample anywhere shows the attack reached the output.
		short attack = (short) Math.round(sample(84, 2f) * 32767);
		ByteBuffer pcm = ByteBuffer.wrap(left, 0, whole).order(ByteOrder.LITTLE_ENDIAN);
		boolean heard = false;
		while (pcm.hasRemaining()) {
			heard |= pcm.getShort() == attack;
		}
		assertTrue(heard);

		// Pressing Start again while recording puts the recording button back to Start Recording.
		host.recording.doClick();
		host.buttonStart.doClick();
		assertEquals("Start Recording", host.recording.getText());
	}

	@Test
	void trebleKeySoundsItsSampleWhileHeldThenDecaysToAFreeVoice() throws Exception {
		startSoundByHand();
		key(144, 0, 60);
		assertTrue(printed().contains("page: noteOnT(36)"));
		// 60 arrives as 36 and sounds acorSol[12] + 24 + pitch = 84: attack, then loop.
		float[] first = buffer();
		// Frames 0 to ATTACK - 1 come from the attack, which is positive; frame ATTACK is the
		// first of the loop, which is negated.
		assertEquals(sample(84, 2f), first[0], 1e-6);
		assertEquals(sample(84, 2f), first[ATTACK - 1], 1e-6);
		assertEquals(-sample(84, 2f), first[ATTACK], 1e-6);
		assertEquals(-sample(84, 2f), buffer()[511], 1e-6);
		key(128, 0, 60);
		assertTrue(printed().contains("page: noteOffT(36)"));
		int buffers = 1;
		// Counts buffers until the last frame is zero, capped at 1000 so a voice that never frees
		// cannot hang the test; 135 buffers are about 1.57 s.
		while (buffer()[511] != 0 && buffers < 1000) {
			buffers++;
		}
		assertEquals(135, buffers);
	}

	@Test
	void bassKeySoundsItsSampleAtBassVolume() throws Exception {
		startSoundByHand();
		key(144, 1, 48);
		assertTrue(printed().contains("page: noteOnB(2)"));
		// acorSolBajos[0] + pitch = 58, at BASS_VOL.
		assertEquals(sample(58, 0.6f), buffer()[0], 1e-6);
		key(128, 1, 48);
		assertTrue(printed().contains("page: noteOffB(2)"));
	}

	@Test
	void threeChordKeysSoundTheirRowOfConvertUntilOneIsReleased() throws Exception {
		startSoundByHand();
		key(144, 2, 48);
		key(144, 2, 52);
		assertEquals(0, buffer()[0]);
		key(144, 2, 55);
		// Keys 48, 52 and 55 make mask 145, whose row is 50, 55 and 59, each raised by pitch.
		float held = -(sample(53, 0.6f) + sample(58, 0.6f) + sample(62, 0.6f));
		assertEquals(-held, buffer()[0], 1e-5);
		assertEquals(held, buffer()[511], 1e-5);
		// Releasing one of the three keys fades the chord below 5 percent within one buffer.
		key(128, 2, 52);
		assertTrue(Math.abs(buffer()[511]) < Math.abs(held) * 0.05);

		// Four keys, then the first of them released: the three still held sound their row.
		key(128, 2, 48);
		key(128, 2, 55);
		// Runs buffers until silent, so the next part starts from free voices.
		for (int buffers = 0; buffers < 1000 && buffer()[511] != 0; buffers++) {
		}
		key(144, 2, 49);
		key(144, 2, 48);
		key(144, 2, 52);
		key(144, 2, 55);
		// Releasing 49 leaves 48, 52 and 55, so the chord restarts at the attack of row 145.
		key(128, 2, 49);
		assertEquals(-held, buffer()[0], 1e-5);
	}

	@Test
	void stopRecordingSavesTheTakeUploadsItAndStartsANewSequence(@TempDir Path uploads) throws Exception {
		// Saves each POST to the upload page as the next numbered file; stopped in finally so port
		// 8080 is free for later tests.
		HttpServer server = UploadServer.start(uploads);
		try {
			host.recording.doClick();
			key(144, 0, 62);
			// Stopping with 62 still held writes its note-off, as the pattern after the note-on
			// requires.
			host.recording.doClick();
			File take = new File("../0.mid");
			assertTrue(events(take, 2).matches("144 38 @\\d+;128 38 @\\d+;.*"), events(take, 2));
			assertArrayEquals(Files.readAllBytes(take.toPath()), Files.readAllBytes(uploads.resolve("0.mid")));

			key(128, 0, 62);
			host.recording.doClick();
			host.recording.doClick();
			// 62 is released between takes, so the new sequence holds neither its note-on nor its
			// note-off.
			assertFalse(events(new File("../1.mid"), 2).contains(" 38 @"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void pauseClosesSoundingNotesRecordsNothingAndResumeGoesOnFromThere() throws Exception {
		host.recording.doClick();
		key(144, 0, 62);
		key(144, 0, 60);
		host.pauseRecording.doClick();
		assertEquals("Resume Recording", host.pauseRecording.getText());
		// Keys played while paused are not recorded: 64 (40 on the track) must not appear.
		key(128, 0, 62);
		key(144, 0, 64);
		key(128, 0, 64);
		Thread.sleep(500);
		host.pauseRecording.doClick();
		key(144, 0, 65);
		host.recording.doClick();
		String events = events(new File("../0.mid"), 2);
		assertFalse(events.contains(" 40 @"), events);
		// The note-off of 62 lands at the pause tick and the resumed 65 within 10 ticks of it, so
		// the 500 ms pause adds no time.
		long paused = tick(events, "128 38");
		assertEquals(paused, tick(events, "144 38"), 40);
		assertEquals(paused, tick(events, "144 41"), 10);
		// 60 (36 on the track) is held through the pause, so it starts again at resume.
		assertEquals(2, events.split("144 36 @").length - 1, events);
	}

	@Test
	void undoLastRecordingGoesBackToTheLastSnapshotAndLeavesRecordingPaused() throws Exception {
		JButton undo = (JButton) ((JPanel) host.getComponent(1)).getComponent(1);
		// Before any recording there is nothing to undo.
		undo.doClick();
		assertEquals("Pause Recording", host.pauseRecording.getText());
		host.recording.doClick();
		key(144, 0, 62);
		key(128, 0, 62);
		// Undo drops the recorded 62 and pauses, as the button text shows.
		undo.doClick();
		assertEquals("Resume Recording", host.pauseRecording.getText());
		host.pauseRecording.doClick();
		key(144, 0, 65);
		key(128, 0, 65);
		// Pausing after 65 keeps it: the later undo drops 67 but not 65, and leaves recording
		// paused so 69 is lost too.
		host.pauseRecording.doClick();
		host.pauseRecording.doClick();
		key(144, 0, 67);
		key(128, 0, 67);
		undo.doClick();
		key(144, 0, 69);
		key(128, 0, 69);
		host.recording.doClick();
		String events = events(new File("../0.mid"), 2);
		assertFalse(events.contains(" 38 @"), events);
		assertTrue(events.contains("144 41 @"), events);
		assertFalse(events.contains(" 43 @"), events);
		assertFalse(events.contains(" 45 @"), events);
	}

	@Test
	void stopAsioDriverShutsTheDriverDownAndStartStartsItAgain() throws Exception {
		host.buttonStart.doClick();
		assertTrue(running());
		host.stopAsioDriver();
		assertFalse(running());
		host.buttonStart.doClick();
		assertTrue(running());
	}

	@Test
	void controlPanelOpensOnlyWithALoadedDriver() {
		// Before Start no driver is loaded, so no panel opens.
		host.openControlPanel();
		assertFalse(printed().contains("control panel"));
		host.buttonStart.doClick();
		host.openControlPanel();
		assertTrue(printed().contains("control panel opens"));
	}

	@Test
	void resetRequestReturnsTheDriverToInitializedAndTheOtherCallbacksPrint() throws Exception {
		host.buttonStart.doClick();
		host.resetRequest();
		// After 200 ms the driver writes no more buffers yet stays loaded, since its panel still
		// opens.
		Thread.sleep(200);
		assertTrue(printed().contains("resetRequest() callback received."));
		assertFalse(running());
		host.openControlPanel();
		assertTrue(printed().contains("control panel opens"));
		host.bufferSizeChanged(256);
		host.latenciesChanged(10, 20);
		host.resyncRequest();
		host.sampleRateDidChange(48000);
		for (String callback : new String[] { "bufferSizeChanged", "latenciesChanged", "resyncRequest", "sampleRateDidChange" }) {
			assertTrue(printed().contains(callback + "() callback received."), callback);
		}
	}

	/** Whether the driver is still writing buffers. */
	private static boolean running() throws Exception {
		// Waits 50 ms for a pending write, then reports whether the left file grew in the next 100
		// ms, about eight buffers.
		Thread.sleep(50);
		long before = Files.size(LEFT);
		Thread.sleep(100);
		return Files.size(LEFT) > before;
	}
}
