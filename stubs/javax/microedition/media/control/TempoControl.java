// Stand-in for the JSR-135 TempoControl interface, which the MicroEmulator 2.0.4 jar lacks.
// Only the members that SoundPlayer calls are declared; the host hands out no such control,
// so getControl("TempoControl") answers null there.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The JSR-135 TempoControl extends RateControl; this stub extends Control.
 */
public interface TempoControl extends Control {
   // Tempo in milli-beats per minute.
   int getTempo();

   // Sets the tempo in milli-beats per minute and answers the tempo actually set.
   int setTempo(int milliTempo);
}
