package com.velvino.jasiohost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the ASIO driver wrapper (no ASIO driver or sound card on these machines): an
 * output channel. In place of the sound card, each buffer written is appended to
 * asio-out-&lt;n&gt;.raw in the working directory as 16-bit signed little-endian mono PCM.
 */
public class AsioChannel {

	private final Path file;

	AsioChannel(int index) {
		file = Paths.get("asio-out-" + index + ".raw");
	}

	/** Empties the channel's file, as new buffers are created. */
	void clear() {
		write(new float[0], StandardOpenOption.TRUNCATE_EXISTING);
	}

	public void write(float[] output) {
		write(output, StandardOpenOption.APPEND);
	}

	private void write(float[] output, StandardOpenOption mode) {
		ByteBuffer pcm = ByteBuffer.allocate(output.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (float sample : output) {
			// The card clips what lies outside -1..1.
			pcm.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767));
		}
		try {
			Files.write(file, pcm.array(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
