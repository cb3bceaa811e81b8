/*
 * Checks chord rows, tick timing and a failed upload on a fresh host per test, reading takes back
 * from track 2 of ../0.mid and from the captured console.
 */
package com.velvino.jasiohost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The rules the applet rests on: chord rows, ticks, and what a failed upload keeps. */
class RulesTest extends HostFixture {

	@Test
	void chordKeysWithNoRowInConvertSoundNothing() throws Exception {
		startSoundByHand();
		// 48, 49 and 50 have no row in convert, so all 512 frames stay zero.
		key(144, 2, 48);
		key(144, 2, 49);
		key(144, 2, 50);
		assertArrayEquals(new float[512], buffer());
	}

	@Test
	void ticksCountRecordedMillisecondsAt130BpmAndLeaveOutThePause() throws Exception {
		host.startRecording();
		// Back-dating the start by 1200 ms puts 62 at 1200 * 130 / 600 = 260; after resume,
		// back-dating by 600 ms adds 130, so 65 lands at 390 and the 300 ms pause counts for
		// nothing.
		host.setStartTime(System.currentTimeMillis() - 1200);
		key(144, 0, 62);
		host.pauseRecording();
		Thread.sleep(300);
		host.pauseRecording();
		host.setStartTime(System.currentTimeMillis() - 600);
		key(144, 0, 65);
		host.stopRecording();
		String events = events(new File("../0.mid"), 2);
		// 100 ticks a quarter note at 130 BPM: ms * 130 / 600.
		assertEquals(260, tick(events, "144 38"), 4);
		assertEquals(260, tick(events, "128 38"), 4);
		assertEquals(390, tick(events, "144 41"), 4);
	}

	@Test
	void aFailedUploadKeepsTheTakeForTheNextStop(@TempDir Path uploads) throws Exception {
		host.recording.doClick();
		key(144, 0, 62);
		host.recording.doClick();
		// With no server listening the upload fails, yet the take is still written to disk.
		assertTrue(printed().contains("fallo colo en midi write"));
		assertTrue(new File("../0.mid").exists());

		HttpServer server = UploadServer.start(uploads);
		try {
			host.recording.doClick();
			host.recording.doClick();
			// Once the server runs, the next stop uploads a 0.mid holding the 62 from the failed
			// take.
			assertTrue(events(uploads.resolve("0.mid").toFile(), 2).contains("144 38 @"));
		} finally {
			server.stop(0);
		}
	}
}
