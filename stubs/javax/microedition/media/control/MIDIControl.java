// Stand-in for the JSR-135 MIDIControl interface, which the MicroEmulator 2.0.4 jar lacks.
// Only the member that SoundPlayer calls is declared; the host hands out no such control,
// so getControl("MIDIControl") answers null there.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
   // Sends one short MIDI message (status byte, two data bytes) to the player's synthesizer.
   void shortMidiEvent(int type, int data1, int data2);
}
