/*
 * Callers never drive MMAPI players directly. They push five-int command records into per-channel
 * ring buffers under the class lock, and the thread started by initialize drains those buffers,
 * sleeping 66 ms between passes. On each pass it creates, starts, pauses or releases players, then
 * steps volume, tempo and MIDI channel-volume fades by the frame time. Instance members advance
 * one animation through update and draw it with draw, scaling each cell duration by tickMs. The
 * layer code keeps a per-slot int state array and, for buffered slots, repaints only newly exposed
 * tile rows and columns into a wrap-around image before copying up to four pieces of it to the
 * screen. initialize must run before most sound calls do anything, and initLayers before
 * initLayer, allocateLayer or paintLayers do.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one Sequence as an animation instance and also holds static state for two subsystems: a
 * five-slot MMAPI sound engine driven by a background thread, and five tiled background layers
 * that can be buffered off-screen.
 */
final class SoundPlayer implements Runnable {

    /**
     * Screen position handed to drawCell for every cell of this animation.
     */
    int offsetX;
    int offsetY;
    /**
     * Passed through unchanged as the transform argument of drawCell.
     */
    int transform;
    /**
     * Shared with other users, which is why draw puts back the sequence's own colour index after
     * drawing.
     */
    Sequence sequence;
    /**
     * Animation within the sequence. -1 means none: seek and getLength return -1, draw and update
     * do nothing, and isDone reports true.
     */
    int sequenceIndex;
    /**
     * Current frame of the animation, kept between 0 and the frame count minus one by seek and
     * update.
     */
    int itemIndex;
    /**
     * Time spent in the current frame, in the units of update's delta. update subtracts each
     * finished frame's duration, so the remainder carries into the next frame.
     */
    int elapsed;
    /**
     * Length of one duration tick. play resets it from defaultTickMs each time an animation
     * starts.
     */
    private int tickMs;
    /**
     * Passes still to play after the current one. 0 stops on the last frame, and a negative value
     * is never decremented, so that animation loops without end.
     */
    private int repeatsLeft;
    private boolean stopped;
    /**
     * -1 means no alpha effect. Any other value is written into the effect settings used by draw.
     */
    private int alpha;
    /**
     * -1 and 100 both mean unscaled, and neither turns on effect 13.
     */
    private int scalePercent;
    /**
     * Starting value of tickMs for every animation started with play.
     */
    private static int defaultTickMs = Game.FRAME_MS;
    /**
     * -1 keeps the sequence's own colour index. Any other value is forced only for the duration of
     * one draw.
     */
    int colorIndex;
    //NUM DE REPRODUCTORES
    private static final int PLAYER_COUNT = 5;
    /**
     * Ceiling for VolumeControl levels. Fade levels are percentages of it, so 50 with maxVolume 80
     * sets level 40.
     */
    private static int maxVolume;
    //Tamaño de la caché de clips
    private static int CLIP_CACHE_SIZE;
    /**
     * Set by initialize. Until then pushEvent, loadClip and most other sound methods return at
     * once, so earlier requests are dropped.
     */
    private static boolean initialized;
    //Paquete con todos los sonidos
    private static byte[][] clipData;
    //Formatos
    private static int[] clipFormats;
    //Arrelgo de audio
    private static Player[] players;
    //Info para los objetos players
    private static int[] currentClip;
    /**
     * Priority number of the clip started on each channel. While a channel plays, realizeClip
     * ignores a request whose number is greater than this one, so smaller numbers win.
     */
    private static int[] playPriority;
    /**
     * Channel state as used by run: 0 no prepared player, 1 realized and prefetched but not
     * playing, 2 started, 3 paused by command 5.
     */
    private static int[] playerStates;
    /**
     * Flags of the last start on each channel, kept so the retry step in run can restart with the
     * same value.
     */
    private static int[] playFlags;
    /**
     * Loop count of the last start. 0 means endless and is the only case the retry logic in run
     * restarts.
     */
    private static int[] loopCounts;
    //hilo de Sonido
    private static Thread thread;
    //Instancia unica de SoundPlayer
    private static SoundPlayer instance;
    //Eventos
    private static int[] eventData;
    /**
     * Index of the oldest queued entry in each channel's ring of 10 slots. Each slot holds five
     * ints in eventData.
     */
    private static int[] eventHead;
    //tamaño
    static int[] eventCount;
    //esta actualizando el sonido
    private static boolean updating;
    //comando que se realizara
    private static int[] command;
    //volume
    private static int[] volumeFades;
    //tempo
    private static int[] tempoFades;
    /**
     * Nine ints per MIDI channel, 16 channels per player: [0] effect type, [1] target volume, [2]
     * speed per second, [3] last volume sent, [4]..[5] and [6]..[7] dwell-time ranges for types 6
     * and 7, and [8] the remaining dwell in ms.
     */
    private static int[] effectParams;
    //mascara
    private static int[] effectMasks;
    //actualizar
    private static boolean[] needsUpdate;
    /**
     * Progress, from 0 to 3, of run's recovery for an endless clip found not playing. It is reset
     * to 0 once the channel plays again.
     */
    private static int[] retryCount;
    //frames
    private static int frameTimer;
    //sistema de sprites listo
    private static boolean layersReady = false;
    //cantidad de sprites
    private static int LAYER_COUNT = 5;
    //excluye un sprite del dibujado
    private static int excludedLayer = -1;
    /**
     * Ints per layer in layerState: [0],[1] both 1 to paint; [2],[3] map columns and rows; [5],[6]
     * map size in pixels; [7],[8] buffer size; [9]..[12] first column, first row, last column and
     * last row already in the buffer; [13],[14] scroll position; [15] flag bits; [16],[17] extra
     * offset; [18],[19] view size.
     */
    private static final int LAYER_STATE_SIZE = 20;
    /**
     * Rectangles a slot can record per paint. Two paintTiles calls add up to six between them.
     */
    private static final int MAX_REGIONS = 6;
    //sprite predeterminado
    private static int[] layerDefaults;
    //Estado de los sprintes
    static int[][] layerState;
    //Datos de tiles de los sprites
    private static byte[][][] layerMaps;
    //off-screen buffer of each layer
    private static ImageHolder[][] layerBuffers;
    /**
     * Drawing surface of each layer's buffer image. A sharing slot holds the same Graphics as its
     * owner.
     */
    private static Graphics[][] layerBufferGraphics;
    /**
     * Written buffer rectangles as {x, y, width, height}, filled only for layers with flag 128.
     */
    private static int[][][] layerRegions;
    /**
     * One counter for all slots, cleared at the start of each buffered paint that records regions.
     */
    private static int regionCount;
    //secuencuas
    private static Sequence[] layerSequences;
    //escala de sprites en porcentaje
    static int layerScalePercent = 100;

    /**
     * Leaves the instance idle with no animation. initialize uses such an instance as the sound
     * thread's Runnable.
     */
    SoundPlayer() {
        reset();
    }

    /**
     * play(-1, -1) leaves sequenceIndex at -1 but clears stopped and sets repeatsLeft to -2. The
     * instance therefore stays idle until play picks a real animation.
     */
    SoundPlayer(Sequence seq, int x, int y) {
        reset();
        offsetX = x;
        offsetY = y;
        sequence = seq;
        if (seq != null) {
            play(-1, -1);
        } else {
            sequenceIndex = -1;
        }
    }

    /**
     * Restores the idle state: no animation, stopped, one pass, and -1 for the colour, scale and
     * alpha overrides.
     */
    final void reset() {
        offsetX = 0;
        offsetY = 0;
        sequenceIndex = -1;
        itemIndex = 0;
        sequence = null;
        transform = 0;
        elapsed = 0;
        repeatsLeft = 1;
        colorIndex = -1;
        stopped = true;
        scalePercent = -1;
        alpha = -1;
    }

    final void play(int seqIndex, int loops) {
        // Calling play again for the animation already running does nothing, so it can be called
        // every frame without restarting the animation.
        if (!((stopped) || (seqIndex != sequenceIndex)) ) {
            return;
        }
        sequenceIndex = seqIndex;
        tickMs = defaultTickMs;
        seek(0);
        // loops is the total number of passes. For example 3 gives repeatsLeft 2, while 0 or any
        // negative value gives a negative count and endless looping.
        repeatsLeft = loops - 1;
        stopped = false;
    }

    final int seek(int position) {
        if (sequenceIndex < 0) {
            return -1;
        }
        // The position wraps by the frame count, so 7 in a 5-frame animation selects frame 2.
        int index = position % getLength(true);
        itemIndex = index;
        elapsed = 0;
        return index;
    }

    final int getItemCount() {
        return getLength(true);
    }

    /**
     * If countFrames is true this returns the frame count, otherwise the total of the frame
     * durations. It returns -1 when no sequence is selected.
     */
    final int getLength(boolean countFrames) {
        if (sequenceIndex >= 0) {
            if (countFrames) {
                return sequence.getAnimFrameCount(sequenceIndex);
            } else {
                int total = 0;
                // Sums raw tick counts. Unlike currentDuration it does not multiply by tickMs.
                for (int item = 0; item < sequence.getAnimFrameCount(sequenceIndex); item++) {
                    total += sequence.getCellDuration(sequenceIndex, item);
                }

                return total;
            }
        }
        return -1;
    }

    private int currentDuration() {
        if (sequenceIndex >= 0) {
            // The frame duration is in ticks, and tickMs is the time per tick, so this uses the
            // same units as the delta passed to update.
            return sequence.getCellDuration(sequenceIndex, itemIndex) * tickMs;
        }
        return 0;
    }

    final boolean isDone() {
        if(sequenceIndex < 0 ){
            return true;
        }
        // An endless animation reports not done even after it has stopped. In every other case,
        // done means stopped.
        if(repeatsLeft < 0 ){
            return false;
        }
        return stopped;
    }

    /**
     * Draws only while an animation is selected and running. The scale or alpha overrides are
     * applied through Game's pixel effects for this one cell.
     */
    final void draw() {
        if (sequenceIndex < 0) {
            return;
        }
        if (stopped) {
            return;
        }
        int effectApplied = 0;
        // A scalePercent of -1 or 100 does not apply effect 13. If the game already holds that
        // effect (flag 0x2000), or 0x1000 for effect 12, it is left alone.
        if ( scalePercent != -1 && scalePercent != 100 && (Game.effectFlags & 0x2000) == 0) {
            effectApplied = 1;
            Game.enableEffect(13, false);
            Game.setScalePercent(scalePercent);
            // With scaling, alpha goes into setting 2 of effect 13. Without scaling it goes into
            // setting 1 of effect 12.
            if (alpha != -1) {
                Game.effectSettings[13][2] = alpha;
            }
        } else if (alpha != -1 && (Game.effectFlags & 0x1000) == 0) {
            effectApplied = 1;
            Game.enableEffect(12, false);
            Game.effectSettings[12][1] = alpha;
        }
        // Draws with a forced colour index, then restores the sequence's own one, because the
        // sequence is shared.
        if (colorIndex != -1) {
            int oldColorIndex = sequence.getCurrentColorIndex();
            sequence.setColorIndex(colorIndex);
            sequence.drawCell(Game.screenGraphics, sequenceIndex, itemIndex, offsetX, offsetY, transform);
            sequence.setColorIndex(oldColorIndex);
        } else {
            sequence.drawCell(Game.screenGraphics, sequenceIndex, itemIndex, offsetX, offsetY, transform);
        }
        // Clears every bit in Game.PIXEL_EFFECTS after the cell, not only the effect enabled
        // above, so later draws start without pixel effects.
        if (effectApplied != 0) {
            Game.effectFlags &= ~Game.PIXEL_EFFECTS;
        }
    }

    /**
     * Catches up on finished frames before adding delta, so a frame change shows on the call after
     * the one whose delta completed it.
     */
    final void update(int delta) {
        if (stopped || sequenceIndex < 0) {
            return;
        }
        int duration;
        if ((duration = currentDuration()) == 0) {
            return;
        }
        // Example: a frame of 2 ticks at tickMs 50 lasts 100. With elapsed 230 the loop advances
        // twice and leaves 30, which is then increased by delta.
        while (elapsed >= duration) {
            elapsed -= duration;
            if (itemIndex < sequence.getAnimFrameCount(sequenceIndex) - 1) {
                itemIndex++;
            } else {
                // On the last pass the animation stops on its final frame, and itemIndex stays
                // there rather than returning to 0.
                if (repeatsLeft == 0) {
                    stopped = true;
                    break;
                }                
                // A negative count is left alone, which keeps that animation endless.
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                itemIndex = 0;
            }
            // A frame lasting zero ticks ends the loop, so the animation halts there until its
            // duration changes.
            if ((duration = currentDuration()) == 0) {
                break;
            }
        }
        elapsed += delta;
    }

    /**
     * Maps any index onto the 10-slot ring, so 12 becomes 2 and -1 becomes 9.
     */
    private static final int wrapIndex(int i) {
        while (i >= 10) {
            i -= 10;
        }
        while (i < 0) {
            i += 10;
        }
        return i;
    }

    /**
     * Synchronized on the class like popEvent, because game code pushes while the sound thread
     * pops.
     */
    private static synchronized void pushEvent(int channel, int type, int clipId, int priority, int flags, int loopCount) {
        if (!initialized) {
            return;
        }
        int head = eventHead[channel];
        int count = eventCount[channel];
        // tail is the free slot after the newest entry, found by adding the count to head modulo
        // 10.
        int tail = wrapIndex(head + count);
        // queued events of the same type are dropped, except clips with a lower priority
        for (int e = 0; e < count; e++) {
            // Scans from the newest entry back to the oldest. Slot s of a channel starts at
            // (channel * 10 + s) * 5, so channel 2, slot 3 starts at 115.
            int pos = (channel * 10 + wrapIndex(tail - e - 1)) * 5;
            if (eventData[pos] != type || (type == 3 || type == 1) && eventData[pos + 2] < priority) {
                continue;
            }
            // Type 0 cancels the entry in place. It still counts toward eventCount, and run's
            // switch has no case for 0, so the entry is later popped and skipped.
            eventData[pos] = 0;
        }

        // Entry layout is type, clip id, priority, flags and loop count, which run reads back as
        // command[0] to command[4].
        int entry = (channel * 10 + tail) * 5;
        eventData[entry] = type;
        eventData[entry + 1] = clipId;
        eventData[entry + 2] = priority;
        eventData[entry + 3] = flags;
        eventData[entry + 4] = loopCount;
        eventCount[channel]++;
    }

    /**
     * out needs six ints. out[5] gets the count from before the pop, so a value above zero means
     * out[0]..out[4] hold a fresh event.
     */
    private static synchronized void popEvent(int channel, int out[]) {
        // With nothing queued, only out[5] is written and out[0]..out[4] keep the previous event's
        // values.
        out[5] = eventCount[channel];
        if (eventCount[channel] > 0) {
            int pos = (channel * 10 + eventHead[channel]) * 5;
            System.arraycopy(eventData, pos, out, 0, 5);
            eventHead[channel] = wrapIndex(eventHead[channel] + 1);
            eventCount[channel]--;
        }
    }

    static void initialize(int i) {
        players = new Player[PLAYER_COUNT];
        currentClip = new int[PLAYER_COUNT];
        playPriority = new int[PLAYER_COUNT];
        playerStates = new int[PLAYER_COUNT];
        playFlags = new int[PLAYER_COUNT];
        loopCounts = new int[PLAYER_COUNT];
        eventData = new int[PLAYER_COUNT * 10 * 5];
        eventHead = new int[PLAYER_COUNT];
        eventCount = new int[PLAYER_COUNT];
        command = new int[6];
        volumeFades = new int[PLAYER_COUNT * 3];
        tempoFades = new int[PLAYER_COUNT * 3];
        // Five players times 16 MIDI channels times 9 ints gives 720 ints.
        effectParams = new int[(PLAYER_COUNT << 4) * 9];
        effectMasks = new int[PLAYER_COUNT];
        needsUpdate = new boolean[PLAYER_COUNT];
        retryCount = new int[PLAYER_COUNT];
        for (int ch = 0; ch < PLAYER_COUNT; ch++) {
            effectMasks[ch] = 0;
            volumeFades[ch * 3] = 0;
            tempoFades[ch * 3] = 0;
            needsUpdate[ch] = false;
            for (int c = 0; c < 16; c++) {
                int pos = ((ch << 4) + c) * 9;
                effectParams[pos] = 0;
                // Starts the remembered channel volume at 127, the maximum of the MIDI volume
                // controller.
                effectParams[pos + 3] = 127;
            }

            retryCount[ch] = 0;
        }

        frameTimer = 0;
        for (int ch = 0; ch < PLAYER_COUNT; ch++) {
            currentClip[ch] = -1;
            eventHead[ch] = 0;
            eventCount[ch] = 0;
        }

        // Clip ids index these arrays directly, so valid ids run from 0 to 24.
        CLIP_CACHE_SIZE = 25;
        clipData = new byte[CLIP_CACHE_SIZE][];
        clipFormats = new int[CLIP_CACHE_SIZE];
        maxVolume = 100;
        initialized = true;
        // The thread runs this instance's run, which keeps looping while the static thread field
        // is non-null.
        instance = new SoundPlayer();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * Reads entry clipId from the named archive and caches its bytes and entry type under the same
     * id for later player creation.
     */
    static void loadClip(String filename, int clipId, boolean unlimited) {
        if (!initialized) {
            return;
        }
        if (clipId < 0) {
            return;
        }
        Game.openArchive(filename);
        byte data[] = Game.readEntry(clipId);
        int format = Game.entryType;
        if (initialized) {
            // An empty or missing entry leaves any previously cached clip in place.
            if (data == null || data.length <= 0) {
                return;
            }
            clipData[clipId] = data;
            clipFormats[clipId] = format;
        }
    }

    /**
     * Reports whether bytes are cached for id i. It returns false before initialize has allocated
     * the cache.
     */
    static boolean hasClip(int i) {
        if (clipData == null) {
            return false;
        }
        if (i >= clipData.length) {
            return false;
        }
        if (clipData[i] == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Drops only the cached bytes. Any player already built on a channel is not stopped or
     * released here.
     */
    static void unloadClip(int clipId) {
        if (!initialized) {
            return;
        }
        if (clipId < 0) {
            return;
        } else {
            clipData[clipId] = null;
            System.gc();
            return;
        }
    }

    /**
     * All clips queued this way go to channel 0 as type-3 start commands, with the fixed flag
     * value 100.
     */
    static void queueEvent(int clipId, int loopCount, int priority) {
        if (clipId < 0) {
            return;
        } else {
            pushEvent(0, 3, clipId, priority, 100, loopCount);
            return;
        }
    }

    /**
     * The stop command is queued, but fades and all 16 MIDI channel effects are cleared at once,
     * without waiting for the sound thread.
     */
    static final void stopChannel(int index, boolean flag) {
        pushEvent(index, 4, -1, -1, -1, -1);
        // Type 0 turns off the tempo fade and zeroes its target and speed.
        setTempoFade(0, index);
        setVolumeFade(0, index, 0);

        for(int midiChannel = 0; midiChannel < 16; midiChannel++) {
        	setEffect(0, index, midiChannel, 0);
        }
    }

    /**
     * Prepares a player for clipId on a channel without starting it. Afterwards the state is 1 on
     * success, or 0 if the channel was released and no bytes are cached.
     */
    private static void realizeClip(int channel, int clipId, int priority) throws IOException, MediaException {
        // Two cases keep the current player: a playing channel whose priority number is lower than
        // the request's, and the same clip already holding a player in any non-zero state.
        if (playerStates[channel] == 2 && playPriority[channel] < priority || currentClip[channel] == clipId && playerStates[channel] != 0) {
            return;
        }
        // Any previous player is stopped and closed first, so each channel owns at most one
        // player.
        releasePlayer(channel);
        if (players[channel] == null) {
            if(clipData[clipId] == null){
                return;
            }
            // The content type comes from the clip's cached format code through
            // Game.getContentType.
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(clipData[clipId]), Game.getContentType(clipFormats[clipId]));
        }
        if (players[channel] == null) {
            return;
        }
        players[channel].realize();
        players[channel].prefetch();
        playerStates[channel] = 1;
        currentClip[channel] = clipId;
    }

    /**
     * Starts clipId on a channel, preparing it first when needed, and records the loop count,
     * flags and priority that run's retry and priority logic read.
     */
    private static void startPlayer(int channel, int clipId, int priority, int loopCount, int flags) throws IOException, MediaException {
        if (Game.soundSuspended) {
            return;
        }
        realizeClip(channel, clipId, priority);
        // Checked again after realizeClip, so a player prepared while sound became suspended is
        // left at state 1 and not started.
        if (Game.soundSuspended) {
            return;
        }

        if (playerStates[channel] == 1 && players[channel] != null) {
            // A loop count of 0 means endless, which MMAPI expresses as -1.
            if (loopCount == 0) {
                players[channel].setLoopCount(-1);
            } else {
                players[channel].setLoopCount(loopCount);
            }
            // Rewinds first, so restarting a clip that already played begins it from the start.
            players[channel].setMediaTime(0L);
            players[channel].start();
            playerStates[channel] = 2;
            playFlags[channel] = flags;
            loopCounts[channel] = loopCount;
            playPriority[channel] = priority;
            currentClip[channel] = clipId;
        }
    }

    /**
     * Takes effect on the next volume-fade step, which scales levels by the new ceiling.
     */
    static void setMasterVolume(int volume) {
        if (!initialized) {
            return;
        }
        maxVolume = volume;
    }

    /**
     * Reads the player's VolumeControl level as a percentage of maxVolume. Level 40 with maxVolume
     * 80 gives 400000 / 8000 = 50. A missing player gives 0, and any exception leaves percent at
     * 0.
     */
    private static int getVolumePercent(int index) {
        if (!initialized) {
            return 0;
        }
        int percent = 0;
        try {
            if (players[index] == null) {
                return 0;
            }
            VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
            // The 100 * 100 over maxVolume * 100 reduces to level * 100 / maxVolume in integer
            // arithmetic.
            percent = (vc.getLevel()*100 * 100) / (maxVolume*100);
        } catch (Exception ex) {
        }
        return percent;
    }

    static void resumeThread() {
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * Each pass runs queued commands for every channel, then updates that channel's fades and
     * retry state. The pass is skipped while updating is set or before initialize.
     */
    public final void run() {
        while (thread != null) {
            // The updating flag keeps a second entry into run from processing channels at the same
            // time.
            if (initialized && !updating) {
                updating = true;
                for (int i = 0; i < PLAYER_COUNT; i++) {
                    popEvent(i, command);
                    // Before new commands run, a channel marked as playing whose player has
                    // finished drops to state 1. That lets realizeClip and startPlayer reuse the
                    // prepared player without the priority check blocking them.
                    if (command[5] > 0) {
                        if (playerStates[i] == 2) {
                            boolean playing;
                            try {
                                playing = isPlaying(i);
                            } catch (Exception ex) {
                                playing = false;
                            }
                            if (!playing) {
                                playerStates[i] = 1;
                            }
                        }
                        // Drains every queued event for the channel in this one pass. The popEvent
                        // at the end of the loop refreshes command[5].
                        while (command[5] > 0) {
                            try {
                                // Command codes: 1 prepare, 2 release, 3 start, 4 stop and
                                // release, 5 pause, 6 resume. Errors are swallowed, so one failing
                                // command does not stop the rest.
                                switch (command[0]) {
                                    case 1:
                                        realizeClip(i, command[1], command[2]);
                                        break;

                                    case 2:
                                        releasePlayer(i);
                                        break;

                                    case 3:
                                        // The queue stores flags before the loop count, so
                                        // command[4] and command[3] are passed in swapped order
                                        // here.
                                        startPlayer(i, command[1], command[2], command[4], command[3]);
                                        break;

                                    case 6:
                                        if (playerStates[i] == 3 && players[i] != null) {
                                            players[i].start();
                                            playerStates[i] = 2;
                                        }
                                        break;

                                    case 5:
                                        if (playerStates[i] == 2 && players[i] != null) {
                                            players[i].stop();
                                            playerStates[i] = 3;
                                        }
                                        break;

                                    case 4:
                                        if (players[i] != null) {
                                            players[i].stop();
                                            playerStates[i] = 1;
                                            releasePlayer(i);
                                        }
                                        break;
                                }
                            } catch (Exception ex) {
                            }
                            popEvent(i, command);
                        }
                    }
                    // frameTimer is zeroed every time this branch runs, so elapsedMs normally
                    // equals the Game.frameTime just added.
                    if ((frameTimer += Game.frameTime) >= 0) {
                        int elapsedMs = frameTimer;
                        frameTimer = 0;
                        long mediaTime;
                        // Media time is in microseconds, so with elapsedMs 50 a position of 50000
                        // or less counts as just started or looped. Such a channel is marked to
                        // have tempo and channel volumes re-sent below.
                        if ((mediaTime = getMediaTime(i)) >= 0L && mediaTime <= elapsedMs * 1000) {
                            needsUpdate[i] = true;
                        }
                        try {
                            // A stopped endless clip goes through one step per pass: first marked,
                            // next stopped, then restarted. At retryCount 3 no further attempt is
                            // made until it is seen playing again.
                            if (!isPlaying(i)) {
                                // Only endless clips are retried, and not while sound is
                                // suspended.
                                if (!Game.soundSuspended && loopCounts[i] == 0 && retryCount[i] < 3) {
                                    switch (retryCount[i]) {
                                        case 0:
                                            if (playerStates[i] == 2) {
                                                retryCount[i] = 1;
                                                needsUpdate[i] = true;
                                            }
                                            break;

                                        case 1:
                                            retryCount[i] = 2;
                                            players[i].stop();
                                            playerStates[i] = 1;
                                            break;

                                        case 2:
                                            startPlayer(i, currentClip[i], playPriority[i], 0, playFlags[i]);
                                            retryCount[i] = 3;
                                            break;
                                    }
                                }
                                // A channel that is not playing skips all fade and effect
                                // processing for this pass.
                                continue;
                            }
                        } catch (Exception ex) {
                            continue;
                        }
                        // The channel is playing again, so a later stop gets a fresh set of three
                        // retry steps.
                        retryCount[i] = 0;
                        int fadeType;
                        int base;
                        // Fade type 0 means none and 1 means hold, which is not stepped. Other
                        // types move the volume toward the target, and type 4, set by
                        // fadeOutMusic, also stops the channel on arrival.
                        if ((fadeType = volumeFades[base = i * 3]) != 0 && fadeType != 1) {
                            int target = volumeFades[base + 1];
                            int level;
                            try {
                                int current = getVolumePercent(i);
                                // The speed is in percent per second. Speed 100 over 66 ms gives
                                // 6, while speed 10 gives 0, which is raised to the minimum step
                                // of 1 so slow fades still finish.
                                int step = 1 <= (volumeFades[base + 2] * elapsedMs) / 1000 ? volumeFades[base + 2] * elapsedMs / 1000 : 1;
                                // Moves one step toward the target without overshooting, and
                                // sets the player's VolumeControl to it, as a percent of maxVolume.
                                level = ((current < target) ? ((target < current + step) ? target : (current + step)) : ((target > current - step) ? target : (current - step)));
                                ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(level * maxVolume / 100);
                            } catch (Exception ex) {
                                // On failure the level jumps to the target, so the fade ends
                                // instead of failing every pass.
                                level = target;
                            }
                            // Reaching the target clears the fade. A type-4 fade first queues a
                            // stop and clears the channel's effects.
                            if (level == target) {
                                if (fadeType == 4) {
                                    stopChannel(i,true);
                                }
                                setVolumeFade(0, i, 0);
                            }
                        }
                        // Tempo fades step the player's TempoControl, whose values are in
                        // milli-beats per minute, toward tempoFades[base + 1].
                        if ((fadeType = tempoFades[base = i * 3]) != 0 && fadeType != 1) {
                            int targetTempo = tempoFades[base + 1];
                            int tempo = -1;
                            try {
                                tempo = getTempo(i);
                                int step = 1 <= (tempoFades[base + 2] * elapsedMs) / 1000 ? tempoFades[base + 2] * elapsedMs / 1000 : 1;
                                tempo = ((tempo < targetTempo) ? ((targetTempo < tempo + step) ? targetTempo : (tempo + step)) : ((targetTempo > tempo - step) ? targetTempo : (tempo - step)));
                                setTempo(i, tempo);
                            } catch (Exception ex) {
                                setTempoFade(0, i);
                            }
                            // Within 500, half a beat per minute, of the target, or with no tempo
                            // control, the fade becomes type 1 and keeps its target.
                            if (tempo < 0 || ((tempo - targetTempo < 0) ? (-(tempo - targetTempo)) : (tempo - targetTempo)) < 500) {
                                setTempoFade(1, i);
                            }
                        } else if (needsUpdate[i] && fadeType == 1) {
                            try {
                                int targetTempo = tempoFades[base + 1];
                                int tempo;
                                if (((tempo = getTempo(i)) - targetTempo < 0 ? -(tempo - targetTempo) : tempo - targetTempo) >= 500) {
                                    setTempo(i, targetTempo);
                                }
                            } catch (Exception ex) {
                            }
                        }
                        // Channels with their mask bit set are processed every pass. All 16 are
                        // processed when the player needs an update, so fixed levels are re-sent
                        // too.
                        if (effectMasks[i] != 0 || needsUpdate[i]) {
                            for (int channel = 0; channel < 16; channel++) {
                                if ((effectMasks[i] & 1 << channel) != 0 || needsUpdate[i]) {
                                    int pos = ((i << 4) + channel) * 9;
                                    int effectType;
                                    int level;
                                    // Type 1 holds level [1] and re-sends it on update. Type 2
                                    // fades to [1] and then turns into type 1. Types 6 and 7
                                    // alternate between fading toward [1] and toward 0, with
                                    // random dwell times.
                                    switch (effectType = effectParams[pos]) {
                                        case 6:
                                        case 7:
                                            int target = effectType == 6 ? effectParams[pos + 1] : 0;
                                            int current;
                                            if ((current = effectParams[pos + 3]) != target) {
                                                int step = 1 <= (effectParams[pos + 2] * elapsedMs) / 1000 ? effectParams[pos + 2] * elapsedMs / 1000 : 1;
                                                level = ((current < target) ? ((target < current + step) ? target : (current + step)) : ((target > current - step) ? target : (current - step)));
                                                try {
                                                    setChannelVolume(i, channel, level);
                                                } catch (Exception ex) {
                                                }
                                            }
                                            // The dwell countdown runs in ms. When it runs out,
                                            // the effect switches between type 6 and type 7.
                                            effectParams[pos + 8] -= elapsedMs;
                                            if (effectParams[pos + 8] <= 0) {
                                                boolean resting = (effectType == 7);
                                                pos = ((i << 4) + channel) * 9;
                                                int type;
                                                if ((type = effectParams[pos]) != 6 && type != 7) {
                                                    break;
                                                }
                                                // Leaving type 7 starts a type-6 phase with a dwell
                                                // from [4]..[5]. Leaving type 6 starts a type-7
                                                // phase with a dwell from [6]..[7].
                                                if (resting) {
                                                    effectParams[pos] = 6;
                                                    effectParams[pos + 8] = Game.randomRange(effectParams[pos + 4], effectParams[pos + 5] + 1);
                                                } else {
                                                    effectParams[pos] = 7;
                                                    effectParams[pos + 8] = Game.randomRange(effectParams[pos + 6], effectParams[pos + 7] + 1);
                                                }
                                            }
                                            break;
                                            
                                        // A fixed level is sent only when the player needs an
                                        // update, such as after a loop restart.
                                        case 1:
                                            if (needsUpdate[i]) {
                                                level = effectParams[pos + 1];
                                                try {
                                                    setChannelVolume(i, channel, level);
                                                } catch (Exception ex) {
                                                }
                                            }
                                            break;

                                        case 2:
                                            int goal = effectParams[pos + 1];
                                            level = effectParams[pos + 3];
                                            try {
                                                int step = 1 <= (effectParams[pos + 2] * elapsedMs) / 1000 ? effectParams[pos + 2] * elapsedMs / 1000 : 1;
                                                level = ((level < goal) ? ((goal < level + step) ? goal : (level + step)) : ((goal > level - step) ? goal : (level - step)));
                                                setChannelVolume(i, channel, level);
                                            } catch (Exception ex) {
                                                level = goal;
                                            }
                                            if (level == goal) {
                                                // Type 1 keeps [1] and [3] but clears the mask bit,
                                                // so the reached level is re-sent only on later
                                                // update passes.
                                                setEffect(1, i, channel, 0);
                                            }
                                            break;
                                    }
                                }
                            }

                            // Cleared only after every channel has had its level re-sent.
                            needsUpdate[i] = false;
                        }
                    }
                }

                updating = false;
            }
            try {
                // Sleeps even when the pass was skipped, which sets the polling rate for commands
                // and fades.
                Thread.sleep(66L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * True only for an existing player in the STARTED state. A paused or prefetched player, or any
     * index from 5 upward, gives false.
     */
    protected static boolean isPlaying(int i) {
        if (!initialized) {
            return false;
        }
        if (i < PLAYER_COUNT && players[i] != null) {
            boolean flag = true;
            if (players[i].getState() != Player.STARTED) {
                flag = false;
            }
            return flag;
        } else {
            return false;
        }
    }

    
    /**
     * Stops, deallocates and closes the player, then marks the channel empty. The next realizeClip
     * has to build a new player from the cached bytes.
     */
    private static void releasePlayer(int i) throws MediaException {
        if (!initialized) {
            return;
        }
        if (players[i] != null) {
            players[i].stop();
            players[i].deallocate();
            players[i].close();
            players[i] = null;
        }
        playerStates[i] = 0;
        currentClip[i] = -1;
    }

    /**
     * Reports channel 0 only, the channel queueEvent uses. It returns -1 when nothing is loaded
     * there.
     */
    static int getCurrentClip() {
        if (!initialized) {
            return -1;
        }
        if (currentClip != null) {
            return currentClip[0];
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 when there is no player or the query throws, which keeps run's just-started test
     * false.
     */
    private static long getMediaTime(int i) {
        if (!initialized) {
            return -1L;
        }
        long l = -1L;
        try {
            l = players[i].getMediaTime();
        } catch (Exception ex) {
        }
        return l;
    }

    /**
     * Sets one MIDI channel's volume with a control change (status 176 plus the channel,
     * controller 7). It returns false when the player offers no MIDIControl.
     */
    private static boolean setChannelVolume(int index, int channel, int volume) {
        if (!initialized) {
            return false;
        }
        boolean flag = false;
        // The level is stored before sending, so the next fade step starts from the requested
        // value even if sending fails.
        effectParams[((index << 4) + channel) * 9 + 3] = volume;
        MIDIControl mc;
        if ((mc = (MIDIControl) players[index].getControl("MIDIControl")) != null) {
            // Volume must stay within 0..127, the MIDI data-byte range, and fades with targets in
            // that range keep it there.
            mc.shortMidiEvent(176 | channel, 7, volume);
            flag = true;
        }
        return flag;
    }

    /**
     * Returns the current tempo, or -1 when there is no TempoControl or the call throws.
     */
    private static int getTempo(int index) {
        if (!initialized) {
            return -1;
        }
        try {
            TempoControl tc;
            if ((tc = (TempoControl) players[index].getControl("TempoControl")) == null) {
                return -1;
            } else {
                return tc.getTempo();
            }
        } catch (Exception ex) {
            return -1;
        }
    }
    
    private static boolean setTempo(int index, int tempo) {
		if (!initialized) {
			return false;
		}
		TempoControl tc;
		if ((tc = (TempoControl) players[index].getControl("TempoControl")) != null) {
			tc.setTempo(tempo);
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * The target is set to 0 here, so every fade started through this method fades toward silence.
     * Type 0 switches fading off.
     */
    private static void setVolumeFade(int type, int index, int speed) {
		int base;
		volumeFades[base = index * 3] = type;
		volumeFades[base + 1] = 0;
		volumeFades[base + 2] = speed;
	}

	/**
	 * Type 1 keeps the target and speed so hold mode can re-assert them. Any other type zeroes
	 * both.
	 */
	private static void setTempoFade(int type, int index) {
		int base;
		tempoFades[base = index * 3] = type;
		if (type != 1) {
			tempoFades[base + 1] = 0;
			tempoFades[base + 2] = 0;
		}
	}

	/**
	 * Types 0 and 1 clear the channel's mask bit and leave [1] and [2] alone. Any other type sets
	 * the bit and zeroes the target and speed for the caller to fill in.
	 */
	private static void setEffect(int type, int index, int channel, int value) {
		int pos;
		effectParams[pos = ((index << 4) + channel) * 9] = type;
		if (type != 0 && type != 1) {
			effectParams[pos + 1] = 0;
			effectParams[pos + 2] = 0;
			effectMasks[index] |= 1 << channel;
		} else {
			effectMasks[index] &= ~(1 << channel);
		}
	}

	/**
	 * Fades channel 0 to silence at speed percent per second, for example 3 points per pass at
	 * speed 50 with 66 ms frames, and then stops the channel.
	 */
	static void fadeOutMusic(int speed) {
		if (!initialized) {
			return;
		} else {
			setVolumeFade(4, 0, speed);
			return;
		}
	}
	
	/**
	 * Allocates per-slot storage and fixes the defaults shared by all layers: view size [0],[1]
	 * from the screen and tile size [2] by [5] of 15 pixels.
	 */
	static void initLayers() {
		layerDefaults = new int[8];
		layerState = new int[LAYER_COUNT][LAYER_STATE_SIZE];
		layerBuffers = new ImageHolder[LAYER_COUNT][1];
		layerBufferGraphics = new Graphics[LAYER_COUNT][1];
		layerMaps = new byte[LAYER_COUNT][2][];
		layerSequences = new Sequence[LAYER_COUNT];
		// Tiles are 15 by 15 pixels, and every column, row and buffer size calculation below
		// divides by these two values.
		layerDefaults[2] = 15;
		layerDefaults[4] = 0;
		layerDefaults[5] = 15;
		layerDefaults[7] = 0;
		layerRegions = new int[LAYER_COUNT][MAX_REGIONS][4];
		layerDefaults[0] = Game.SCREEN_WIDTH;
		layerDefaults[1] = Game.SCREEN_HEIGHT;
		layersReady = true;
	}
	
	/**
	 * True when any bit of mask is set. Bits used: 1 wrap columns, 2 wrap rows, 4 buffered, 8 y
	 * measured from the bottom, 16 and 32 clamp, 64 owns a buffer, 128 record regions.
	 */
	private static boolean hasLayerFlag(int slot, int mask) {
		if((layerState[slot][15] & mask) != 0) {
			return true;
		} else {
			return false;
		}		
	}
	
	private static void setLayerFlag(int slot, int mask, boolean on) {
		if(on)
			layerState[slot][15] = layerState[slot][15] | mask;
		else
			layerState[slot][15] = layerState[slot][15] & ~mask;	
		
	}
	
	/**
	 * Slot 2 is unbuffered: paintLayers draws its visible tiles straight to the target each call.
	 */
	static void createLayer(byte[] header, byte[] cells, Sequence sequence) {
		initLayer(2, header, cells, null, sequence, -1);		
	}	
	
	/**
	 * Slot 3 gets its own off-screen buffer and records the buffer regions it writes.
	 */
	static void createBufferedLayer(byte[] header, byte[] cells, byte[] cellFlags, Sequence sequence) {
		initLayer(3, header, cells, cellFlags, sequence, 3);
	}
	
	/**
	 * Sets up a tiled layer in a slot. When bufferSlot equals the slot, that slot owns an
	 * off-screen buffer. Any other non-negative bufferSlot shares the buffer of the slot with that
	 * index.
	 */
	private static void initLayer(int slot, byte[] header, byte[] cells, byte[] cellFlags, Sequence sequence, int bufferSlot) {
		if(!layersReady) {
			return;
		}
		// The state is cleared but the buffer is kept, so an image of the right size can be reused
		// below.
		allocateLayer(slot, false);		
		layerState[slot][18] = 0;
		layerState[slot][19] = 0;
		layerState[slot][18] = layerDefaults[0];
		layerState[slot][19] = layerDefaults[1];
		layerMaps[slot][0] = cells;
		layerMaps[slot][1] = cellFlags;
		// The header's first two shorts give the map's columns and rows. At 15-pixel tiles, 40
		// columns are 600 pixels wide.
		layerState[slot][2] = Game.readShort(header, 0);
		layerState[slot][3] = Game.readShort(header, 2);
		layerState[slot][5] = layerState[slot][2] * layerDefaults[2];
		layerState[slot][6] = layerState[slot][3] * layerDefaults[5];
		layerSequences[slot] = sequence;
		if(bufferSlot > -1) {
			int w = layerDefaults[0];
			int h = layerDefaults[1];
			if(slot >= 0) {
				w = layerState[slot][18];
				h = layerState[slot][19];
			}
			int remwidth = w % layerDefaults[2];
			// The buffer is the view rounded down to whole tiles plus one tile, plus another if
			// there was a remainder. A 176 view gives 165 + 30 = 195, and a 180 view gives 195
			// too.
			layerState[slot][7] = (w - remwidth) + (1 + (remwidth == 0 ? 0 : 1)) * layerDefaults[2];
			int remheight = h % layerDefaults[5];
			layerState[slot][8] = (h - remheight) + (1 + (remheight == 0 ? 0 : 1)) * layerDefaults[5];
			// The owning slot creates the image only when none exists or the size changed. A
			// sharing slot takes the image and Graphics of bufferSlot, which must already be set
			// up.
			if(bufferSlot == slot)  {
				if(layerBuffers[slot][0] == null || layerBuffers[slot][0].image.getWidth() != layerState[slot][7] || layerBuffers[slot][0].image.getHeight() != layerState[slot][8]) {
				  try {
				      layerBuffers[slot][0] = new ImageHolder(Image.createImage(layerState[slot][7], layerState[slot][8]));
				      layerBufferGraphics[slot][0] = layerBuffers[slot][0].image.getGraphics();
				  } catch(Exception e) {}
			  }
			  setLayerFlag(slot, 64, true); 
		  } else {
			  // Both slots then write into one image, so painting one can overwrite tiles cached
			  // for the other.
			  layerBuffers[slot][0] = layerBuffers[bufferSlot][0];
			  layerBufferGraphics[slot][0] = layerBufferGraphics[bufferSlot][0];
		  }			
		  setLayerFlag(slot, 4, true);			
		  if (hasLayerFlag(slot, 64)) { 
			  setLayerFlag(slot, 128, true);
		  }
		}
		// -1 marks the buffer as holding no rows or columns, so the first paint fills it
		// completely.
		layerState[slot][9] = -1;
		layerState[slot][10] = -1;
		layerState[slot][11] = -1;
		layerState[slot][12] = -1;
		// Both must be 1 for paintLayers to draw this slot.
		layerState[slot][0] = 1;
		layerState[slot][1] = 1;
		layerState[slot][13] = 0;
		layerState[slot][14] = 0;
		layerState[slot][16] = 0;
		layerState[slot][17] = 0;
		// Defaults: no wrapping, clamping on both axes, and y measured from the top.
		setLayerFlag(slot, 1, false);
		setLayerFlag(slot, 16, true);
		setLayerFlag(slot, 2, false);
		setLayerFlag(slot, 32, true);
		setLayerFlag(slot, 8, false);
	}	
			
	/**
	 * Unlike initLayer, this also detaches the slot from its buffer image. paintLayers skips the
	 * slot until initLayer runs again.
	 */
	static void resetLayer(int slot) {
		allocateLayer(slot, true);
	}
	
	private static void allocateLayer(int slot, boolean dropBuffer) {
		if(!layersReady) {
			return;
		}
		layerState[slot] = new int[LAYER_STATE_SIZE];
		if(dropBuffer) {
			layerBuffers[slot] = new ImageHolder[1];
			layerBufferGraphics[slot] = new Graphics[1];
		}
		layerMaps[slot] = new byte[2][];
		layerSequences[slot] = null;
	}

	/**
	 * slot -1 paints every slot except excludedLayer, at screen offset x, y.
	 */
	static void paintLayers(Graphics g, int x, int y, int slot) {
		if(!layersReady) {
			return;
		}	
		// Uninitialized slots have 0 in state[0] and are skipped inside the recursive call.
		if (slot == -1) {
			for (int layer = 0; layer < LAYER_COUNT; layer++) {
				if (layer == excludedLayer) {
					continue;
				}
				paintLayers(g, x, y, layer);
			}
			return;
		}
		// The view size is scaled by the inverse of layerScalePercent. For example, 176 at 200%
		// covers 88 px of the world.
		int w = layerState[slot][18] * 100 / layerScalePercent;
		int h = layerState[slot][19] * 100 / layerScalePercent;

		// A zero view size, as left by allocateLayer, falls back to the default screen size.
		if (w == 0) {
			layerState[slot][18] = layerDefaults[0];
			w = layerState[slot][18];
		}
		if (h == 0) {
			layerState[slot][19] = layerDefaults[1];
			h = layerState[slot][19];
		}
		int[] state;
		if ((state = layerState[slot])[0] == 1 && state[1] == 1) {
			// The scroll position plus the extra offset in [16],[17] gives the world pixel shown
			// at the view's top-left.
			int sx = state[13] + state[16];
			int sy = state[14] + state[17];

			if (hasLayerFlag(slot, 4)) {
				int vcx = 0;
				int vcy = 0;
				int vcw = 0;
				int vch = 0;
				if (g != null) {
					vcx = Game.getClipX(g);
					vcy = Game.getClipY(g);
					vcw = Game.getClipWidth(g);
					vch = Game.getClipHeight(g);
				}
				if (hasLayerFlag(slot, 128)) {
					regionCount = 0;
				}
				int tileX = sx;
				int tileY = sy;
				// Shifting a negative position by one tile makes the division land left of column
				// 0. For example -5 becomes -20, and -20 / 15 = -1 instead of 0.
				if (tileX < 0) {
					tileX -= layerDefaults[2];
				}
				if (tileY < 0) {
					tileY -= layerDefaults[5];
				}				
				int firstColumn = tileX / layerDefaults[2];
				int firstRow = tileY / layerDefaults[5];
				// The buffer covers state[7] / 15 columns, for example 195 / 15 = 13, which gives
				// last = first + 12.
				int lastColumn = firstColumn + state[7] / layerDefaults[2] - 1;
				int lastRow = firstRow + state[8] / layerDefaults[5] - 1;
				int newFirstRow = 0;
				int newLastRow = 0;

				// Only rows not yet cached are repainted. With cached rows 4..16 and a new range
				// of 6..18, the new rows are 17..18. Scrolling the other way takes rows from
				// firstRow up to the old first row minus one, and a jump past the cache takes all
				// rows.
				if (state[10] != firstRow || state[12] != lastRow) {
					if (state[10] >= firstRow && state[12] >= lastRow) {
						if (state[10] > lastRow) {
							newFirstRow = firstRow;
							newLastRow = lastRow;
						} else {
							newFirstRow = firstRow;
							newLastRow = state[10] - 1;
						}
					} else if (state[12] < firstRow) {
						newFirstRow = firstRow;
						newLastRow = lastRow;
					} else {
						newFirstRow = state[12] + 1;
						newLastRow = lastRow;
					}
				}
				// New columns are found the same way. They are painted only over rows the row pass
				// below will not cover, so no tile is drawn twice.
				if (state[9] != firstColumn || state[11] != lastColumn) {
					int newLastColumn;
					int newFirstColumn;
					if (state[9] >= firstColumn && state[11] >= lastColumn) {
						if (state[9] > lastColumn) {
							newFirstColumn = firstColumn;
							newLastColumn = lastColumn;
						} else {
							newFirstColumn = firstColumn;
							newLastColumn = state[9] - 1;
						}
					} else if (state[11] < firstColumn) {
						newFirstColumn = firstColumn;
						newLastColumn = lastColumn;
					} else {
						newFirstColumn = state[11] + 1;
						newLastColumn = lastColumn;
					}
					// Spans are inclusive last offsets. Subtracting the count of new rows leaves
					// the rows already cached, which start after the new ones when scrolling up.
					int columnPassRowSpan = lastRow - firstRow;
					int columnPassFirstRow = firstRow;

					if (state[10] != firstRow || state[12] != lastRow) {
						if (state[10] >= firstRow && state[12] >= lastRow) {
							columnPassRowSpan -= newLastRow - newFirstRow + 1;
							columnPassFirstRow += newLastRow - newFirstRow + 1;
						} else {
							columnPassRowSpan -= newLastRow - newFirstRow + 1;
						}
					}
					// A negative span means every row is new, and the row pass alone covers it.
					if (columnPassRowSpan >= 0) {
						paintTiles(layerBufferGraphics[slot][0], slot, newFirstColumn, columnPassFirstRow, newLastColumn - newFirstColumn, columnPassRowSpan, 0, 0);
					}
					state[9] = firstColumn;
					state[11] = lastColumn;
				}				
				if (state[10] != firstRow || state[12] != lastRow) {
					// New rows are painted across the full column range.
					paintTiles(layerBufferGraphics[slot][0], slot, firstColumn, newFirstRow, lastColumn - firstColumn, newLastRow - newFirstRow, 0, 0);
					state[10] = firstRow;
					state[12] = lastRow;
				}
				if (g != null) {
					int hx1 = 0;
					int hy1 = 0;
					int hx2 = 0;
					int hy2 = 0;

					// With bits 1, 16 and 256 all clear, the view is kept inside the map's pixel
					// width by moving the screen draw point. Otherwise sx is raised by whole
					// buffer widths until it is non-negative, so the modulo below stays in range.
					if (!hasLayerFlag(slot, 273)) {
						if (sx < 0) {
							x -= sx;
							sx = 0;
						} else if (sx > state[5] - w) {
							x -= sx - (state[5] - w);
							sx = state[5] - w;
						}
					} else {
						// The loop body is empty because the update clause does all the work.
						for (; sx < 0; sx += state[7]) {
						}
					}
					// Mask 290 covers bits 2, 32 and 256 and applies the same choice vertically.
					if (!hasLayerFlag(slot, 290)) {
						if (sy < 0) {
							y -= sy;
							sy = 0;
						} else if (sy > state[6] - h) {
							y -= sy - (state[6] - h);
							sy = state[6] - h;
						}
					} else {
						for (; sy < 0; sy += state[8]) {
						}
					}
					// These are the view's start and end inside the wrap-around buffer. With a
					// 195-wide buffer, sx 300 and w 176, hx1 is 105 and hx2 is 86.
					hx1 = sx % state[7];
					hy1 = sy % state[8];
					hx2 = (sx + w) % state[7];
					hy2 = (sy + h) % state[8];
					Game.setClip(g, vcx, vcy, vcw, vch);
					// If the view wraps past the buffer's edge on an axis, it is drawn in two
					// parts. In the example above, 90 columns come from 105 and 86 from 0, drawn
					// at x + 90. Up to four parts are drawn when both axes wrap.
					if (hx2 > hx1) {
						if (hy2 > hy1) {
							paintRegion(g, slot, hx1, hy1, w, h, x, y, vcx, vcy, vcw, vch);
						} else {
							paintRegion(g, slot, hx1, hy1, w, h - hy2, x, y, vcx, vcy, vcw, vch);
							Game.setClip(g, vcx, vcy, vcw, vch);
							paintRegion(g, slot, hx1, 0, w, hy2, x, h - hy2 + y, vcx, vcy, vcw, vch);
						}
					} else if (hy2 > hy1) {
						paintRegion(g, slot, hx1, hy1, w - hx2, h, x, y, vcx, vcy, vcw, vch);
						Game.setClip(g, vcx, vcy, vcw, vch);
						paintRegion(g, slot, 0, hy1, hx2, h, w - hx2 + x, y, vcx, vcy, vcw, vch);
					} else {
						paintRegion(g, slot, hx1, hy1, w - hx2, h - hy2, x, y, vcx, vcy, vcw, vch);
						Game.setClip(g, vcx, vcy, vcw, vch);
						paintRegion(g, slot, hx1, 0, w - hx2, hy2, x, h - hy2 + y, vcx, vcy, vcw, vch);
						Game.setClip(g, vcx, vcy, vcw, vch);
						paintRegion(g, slot, 0, hy1, hx2, h - hy2, w - hx2 + x, y, vcx, vcy, vcw, vch);
						Game.setClip(g, vcx, vcy, vcw, vch);
						paintRegion(g, slot, 0, 0, hx2, hy2, w - hx2 + x, h - hy2 + y, vcx, vcy, vcw, vch);
					}

					Game.setClip(g, vcx, vcy, vcw, vch);
				}

			} else {
				// Without a buffer, the tiles covering the view are drawn straight to g on every
				// call.
				if (g != null) {
					int tileX = sx;
					int tileY = sy;
					int tileCol;
					int tileRow;
					if (tileX < 0) {
						tileX -= layerDefaults[2];
					}
					if (tileY < 0) {
						tileY -= layerDefaults[5];
					}
					tileCol = tileX / layerDefaults[2];
					tileRow = tileY / layerDefaults[5];
					int cols;
					// Rounds up to cover a partial tile. 176 / 15 = 11, and 165 < 176 gives 12.
					if ((cols = w / layerDefaults[2]) * layerDefaults[2] < w) {
						cols++;
					}
					int rows;
					if ((rows = h / layerDefaults[5]) * layerDefaults[5] < h) {
						rows++;
					}
					// The count is passed as an inclusive span, so one more column and row is
					// drawn than counted, which covers a tile cut at the far edge. The draw origin
					// is moved left and up by the hidden part of the first tile.
					paintTiles(g, slot, tileCol, tileRow, cols, rows, tileCol * layerDefaults[2] - sx + x, 	tileRow * layerDefaults[5] - sy + y);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Skips a piece lying wholly outside the clip. Edges that only touch still draw, and the piece
	 * is drawn on Game.screenGraphics.
	 */
	private static void paintRegion(Graphics g,int slot, int sx, int sy, int width, int height, int drawX, int drawY, int clipx, int clipy, int clipw,int cliph) {
		if (!((drawX > clipx + clipw) || (drawY > clipy + cliph) || (drawX + width < clipx) || (drawY + height < clipy))) {
			Game.drawRegion(Game.screenGraphics, layerBuffers[slot][0], sx, sy, width, height, 0, drawX, drawY);
		}
	}
	
	/**
	 * columnSpan and rowSpan are inclusive last offsets, so span 0 draws one tile. Buffered layers
	 * place each tile at its world pixel modulo the buffer size.
	 */
	private static void paintTiles(Graphics g, int slot, int startColumn, int startRow, int columnSpan, int rowSpan, int drawX, int drawY) {
		boolean buffered = hasLayerFlag(slot, 4);
		boolean wrapColumns = hasLayerFlag(slot, 1);
		boolean wrapRows = hasLayerFlag(slot, 2);
		int columns = layerState[slot][2];
		int rows = layerState[slot][3];
		int tileWidth = layerDefaults[2];
		int tileHeight = layerDefaults[5];
		int cellCount = columns * rows;
		int firstColumn = startColumn;
		int row = startRow;
		int sx = drawX;
		int sy = drawY;

		// Column 20 at 15 pixels is x 300, which lands at 300 % 195 = 105 in a 195-wide buffer.
		// Negative remainders are raised by one buffer size.
		if(buffered) {
			sx = startColumn * layerDefaults[2] % layerState[slot][7] + drawX;
			sy = startRow * layerDefaults[5] % layerState[slot][8] + drawY;
			if(sx < 0) {
				sx += layerState[slot][7];
			}
			if(sy < 0) {
				sy += layerState[slot][8];
			}
		}

		// Wrapping brings the start column into 0..columns-1. With neither wrapping nor bit 16,
		// columns before 0 are cut off and the draw point moves right to match.
		if(wrapColumns) {
			for(; firstColumn < 0; firstColumn += columns) { }
			for(; firstColumn >= columns; firstColumn -= columns) { }
		} else if(!hasLayerFlag(slot, 16)) {
			if(firstColumn < 0) {
				sx -= firstColumn * tileWidth;
				columnSpan += firstColumn;
				firstColumn = 0;
				// After moving right, a buffered draw point that passes the buffer's width
				// restarts at 0.
				if(buffered && sx >= layerState[slot][7]) {
					sx = 0;
				}
			}

			// columnSpan is an inclusive last offset, so the loop below draws columnSpan+1
			// tiles.
			if(firstColumn + columnSpan >= columns) {
			    columnSpan = columns - firstColumn - 1;
			}

			if(columnSpan < 0) {
			    return;
			}
		}

		if(wrapRows) {
			for(; row < 0; row += rows) { }
			for(; row >= rows; row -= rows) { }
		} else if(!hasLayerFlag(slot, 32)) {
			if(row < 0) {
				sy -= row * tileHeight;
				rowSpan += row;
				row = 0;
				if(buffered && sy >= layerState[slot][8]) {
					sy = 0;
				}
			}

			if(row + rowSpan >= rows) {
			  rowSpan = rows - row - 1;
			}

			if(rowSpan < 0) {
				return;
			}
		}
		int nx = sx;
		int ny = sy;
		while(rowSpan-- >= 0) {
			nx = sx;
			int remaining = columnSpan;
			int col = firstColumn;
			while(remaining-- >= 0) {
				int i = col + row * columns;
				int tile;
				// 65535 marks an empty cell. The optional second map supplies one byte of flags
				// per cell, otherwise 0.
				if(i < cellCount && (tile = readMapValue(slot, 0, i, true)) != 65535) {
					int flags;
					// The flags map, when present, must hold at least one byte per cell, because
					// it is indexed with the same cell number.
					if(layerMaps[slot][1] == null) {
						flags = 0;						
					} else {							
						flags = readMapValue(slot, 1, i, false);
					}	
					// Each tile turns scaling effect 13 on and off around its own draw when the
					// layer scale is not 100.
					if (layerScalePercent != 100) {
						Game.enableEffect(13, false);
						Game.effectSettings[13][1] = layerScalePercent;
						Game.setPixelEffects(true);
					}
					if (layerSequences[slot].getFrameCount() == 0) {
						layerSequences[slot].drawTile(g, tile, nx, ny, flags, layerDefaults[2], layerDefaults[5]);
					} else {
						// For frame-based sequences the flag bits move the anchor: bit 1 right by
						// a tile width, bit 2 down by a tile height, and bit 4 by a tile height,
						// left with bit 1 and right without it.
						int tx = nx;
						int ty = ny;
						if ((flags & 1) != 0) {
							tx += tileWidth;
						}
						if ((flags & 2) != 0) {								
							ty += tileHeight;
						}
						if ((flags & 4) != 0) {
							if ((flags & 1) != 0) {
								tx -= tileHeight;
							} else {
								tx += tileHeight;
							}
						}
						layerSequences[slot].drawFrame(g, tile, tx, ty, flags);
					}
					if (layerScalePercent != 100) {
						Game.setPixelEffects(false);
						Game.disableEffect(13, false);
					}
				}
				// At the map's right edge the row ends unless columns wrap. In a buffer, x
				// restarts at 0 once it passes the buffer's width.
				nx += tileWidth;
				if(++col >= columns) {
					if(!wrapColumns) {
						break;
					}
					col = 0;
				}
				// Resets to exactly 0, which matches the modulo layout when tile positions fill
				// the buffer width exactly.
				if(buffered && nx >= layerState[slot][7]) {
					nx = 0;
				}
			}
			ny += tileHeight;
			if(++row >= rows) {
				if(!wrapRows) {
					break;
				}
				row = 0;
			}
			if(buffered && ny >= layerState[slot][8]) {
				ny = 0;
			}
		}
		// Records up to four rectangles of the buffer that were written. regionCount is reset only
		// when a paint starts; its two calls record at most 6, as only one of their row spans wraps.
		if(hasLayerFlag(slot, 128)) {
			int width;
			int x;
			// If the strip did not wrap, it runs from sx to nx. If it wrapped, it runs from sx to
			// the buffer's width and from 0 to nx. For example, sx 150 and nx 45 in a 195 buffer
			// give widths 45 and 45.
			if(nx > sx) {
				width = nx;
				x = 0;
			} else	{
				width = layerState[slot][7];
				x = nx;
			}
			int height;
			int y;
			if(ny > sy) {
				height = ny;
				y = 0;
			} else {
				height = layerState[slot][8];
				y = ny;
			}
			// Piece 0 is the main area, 1 the part wrapped horizontally, 2 the part wrapped
			// vertically and 3 the corner. The wrapped pieces are skipped when nothing wrapped on
			// their axis.
			for(int z = 0; z < 4; z++)
		  	{			  	  
				if((z == 1 || z == 3) && x == 0)
				{
					continue;
				}
				if((z == 2 || z == 3) && y == 0)
				{
					continue;
				}
				int p = z == 0 || z == 2 ? sx : 0;
				int q = z == 0 || z == 1 ? sy : 0;
				int areaWidth = z == 0 || z == 2 ? width - sx : x;
				int areaHeight = z == 0 || z == 1 ? height - sy : y;
								
				int[] region;
				(region = layerRegions[slot][regionCount])[0] = p;
				region[1] = q;
				region[2] = areaWidth;
				region[3] = areaHeight;
				regionCount++;
		  	}
		}
	}	
	
    /**
     * Sets the scroll position. With bits 16 and 32 it is kept inside the map by the default view
     * size, not the layer's own view size.
     */
    static final void setLayerPosition(int slot, int x, int y) {
		layerState[slot][13] = x;
		// With bit 8, y is measured from the map's bottom. A 600-high map with a 200-high view
		// maps y 0 to 400.
		layerState[slot][14] = hasLayerFlag(slot, 8) ? layerState[slot][6] - layerDefaults[1] - y : y;
		// The x limit is one pixel short of full scroll: mapWidth - viewWidth - 1.
		if(hasLayerFlag(slot, 16)) {
			if(layerState[slot][13] < 0) {
				layerState[slot][13] = 0;
			} else if(layerState[slot][13] + layerDefaults[0] >= layerState[slot][5]) {
				layerState[slot][13] = (layerState[slot][5] - layerDefaults[0]) - 1;
			}
		}
		if(hasLayerFlag(slot, 32)) {
			if(layerState[slot][14] < 0) {
				layerState[slot][14] = 0;
				return;
			}
			if(layerState[slot][14] + layerDefaults[1] >= layerState[slot][6]) {
				layerState[slot][14] = (layerState[slot][6] - layerDefaults[1]) - 1;
			}
		}		
	}
	
    /**
     * Undoes the bottom-based flip so callers get back the y they passed to setLayerPosition.
     */
    static final int getLayerY(int slot) {
		if(hasLayerFlag(slot, 8)) {
			return ((layerState[slot][6] - layerDefaults[1]) - layerState[slot][14]);
		} else {
			return layerState[slot][14];
		}
	}
    
	/**
	 * When twoBytes is true, this reads an unsigned 16-bit value at index*2. Otherwise it reads one
	 * unsigned byte.
	 */
	private static int readMapValue(int slot, int type, int index, boolean twoBytes) {
		// A 16-bit map keeps two bytes per cell, so cell 7 starts at byte 14.
		index *= (twoBytes) ? 2 : 1;
        int val;
		if(twoBytes) {			
			val = Game.readShort(layerMaps[slot][type], index);
		} else {			
			val = layerMaps[slot][type][index] & 255;
		}
		// Masking keeps 16-bit values in 0..65535 whatever sign readShort returns, so the
		// empty-cell test against 65535 matches.
		if(twoBytes) {
			val &= 65535;
		}		
		return val;
	}
	
	
}
