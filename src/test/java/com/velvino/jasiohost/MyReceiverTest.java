/*
 * Feeds a receiver built on a host whose noteOn and noteOff only log their arguments, then checks
 * the log. Channel 0, the treble, arrives 24 lower (60 as 36); channels 1 and 2 keep the key and
 * pass the channel as kind; a note-on of velocity 0 counts as a release.
 */
package com.velvino.jasiohost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class MyReceiverTest {

	@Test
	void noteOnAndOffOfChannelsZeroToTwoBecomeKeysAndOtherMessagesAreIgnored() throws Exception {
		List<String> keys = new ArrayList<String>();
		MyReceiver receiver = new MyReceiver(new ExampleHost() {
			@Override
			public void noteOn(int note, int kind) {
				keys.add("on " + note + " " + kind);
			}

			@Override
			public void noteOff(int note, int kind) {
				keys.add("off " + note + " " + kind);
			}
		}, "FR-18 diatonic", null);
		// Channel 3 is sent too, and like the control change and clock below it must leave no
		// entry.
		for (int channel = 0; channel < 4; channel++) {
			receiver.send(new ShortMessage(ShortMessage.NOTE_ON, channel, 60, 100), -1);
			receiver.send(new ShortMessage(ShortMessage.NOTE_OFF, channel, 60, 0), -1);
			// A Note On with velocity 0 is a release too.
			receiver.send(new ShortMessage(ShortMessage.NOTE_ON, channel, 60, 0), -1);
		}
		receiver.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 60, 0), -1);
		receiver.send(new ShortMessage(ShortMessage.TIMING_CLOCK), -1);
		assertEquals(Arrays.asList("on 36 0", "off 36 0", "off 36 0", "on 60 1", "off 60 1", "off 60 1", "on 60 2",
				"off 60 2", "off 60 2"), keys);
	}
}
