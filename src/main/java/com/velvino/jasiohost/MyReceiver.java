/*
 * Turns incoming MIDI Note On and Note Off messages on channels 0 to 2 into noteOn and noteOff
 * calls on the host, passing the note number and the channel index. Each byte is read as unsigned
 * by writing it out as a bit string with bits and parsing that string back with convertBits. The
 * constructor also fills a table of note frequencies.
 */
package com.velvino.jasiohost;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;

public class MyReceiver implements Receiver {
    public String name;
    MidiChannel[] channels;
    ExampleHost host;
    private float[] midi;
    MidiDevice umOne = null;
    public MyReceiver(ExampleHost host, String name, MidiDevice pUmOne) {
        this.name = name;
        this.host = host;
        midi = new float[127];
        float a = 440;
        for(int x = 0; x < 127; x++)
        {
            // Equal temperament with note 69 at 440/32 * 2^5 = 440 Hz; each step of 12 doubles the
            // frequency.
            midi[x] = (float)(a/32f * (Math.pow(2, ((x - 9) / 12f))));

        }
        umOne = pUmOne;
    }
    public void send(MidiMessage msg, long timeStamp) {
        byte[] b = msg.getMessage();
        // single-byte messages (clock, active sensing) carry no note
        if (b.length < 2) {
            return;
        }
        // Gives the byte as unsigned 0 to 255: a Note On for channel 0 is byte -112, which becomes
        // "10010000" and then 144.
        int message = convertBits(bits(b[0]));
        int note1 = convertBits(bits(b[1]));
        // A Note On with velocity 0 releases the key, as a Note Off does.
        if (message >= 144 && message <= 146 && b[2] == 0) {
            message -= 16;
        }

        // Channel 0 notes are lowered by 24, two octaves, while channels 1 and 2 pass unchanged;
        // any other status makes no call.
        if(message == 144)
        {
            host.noteOn(note1-24, 0);
        }
        else if (message == 145)
        {
            host.noteOn(note1, 1);
        }
        else if (message == 146)
        {
            host.noteOn(note1, 2);
        }
        if(message == 128)
        {
            host.noteOff(note1-24, 0);
        }
        else if (message == 129)
        {
            host.noteOff(note1, 1);
        }
        else if (message == 130)
        {
            host.noteOff(note1, 2);
        }


    }
    public String bits(byte b)
    {
        String bits = "";
        for (int bit = 7; bit >= 0; --bit) {
            bits += (b >>> bit) & 1;
        }
        return bits;
    }
    public int convertBits(String bits)
    {
        int res = 0;
        int size = bits.length();
        for(int i = size-1; i >= 0; i--)
        {
            if(bits.charAt(i) == '1' )
            {
                // Character i weighs 2^(size-i-1), so the last character is the ones place.
                res = res + (1<<(size-i-1));
            }
        }

        return res;
    }
    public void close() {}
}
