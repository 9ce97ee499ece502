import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Sounds load into slots; queueSound only records a request, and tick() starts, repeats or stops
 * sounds.
 */
public final class SoundPlayer {

  // Loads sounds, plays them.

  // Sound handles
  private Player[] players; // loaded up sounds
  /**
   * -1 marks a free slot. The type also indexes mimeTypes.
   */
  private int slotTypes[] = null; // 0 = wav, 1 = midi, 3 = AMR, 6 = QCP

  private int slotDurations[]; // in miliseconds

  // Current/destination slots
  public int currentSlot; // The slot is playing now

  // Timing
  private long lastStartTime;

  private int loopsLeft; // -1 for infinite; 0 for stop
  private int pendingSlot; // -1 for none
  private int pendingLoop; // 1 for play once, -1 for repeat

  private boolean paused;

  // Mime types
  final private String[] mimeTypes = new String[] {"audio/x-wav", "audio/midi", "", "audio/amr", "", "audio/mpeg", "audio/vnd.qcelp"};

  // One instance at a time please!
  private static SoundPlayer instance = null;

  /*
   * Playing a sound only queues it. The tick() method starts queued sounds and
   * stops or repeats finished ones, so it NEEDS to be called by the big loop!
   */
  public SoundPlayer() {
    paused = false;

    // Each new instance replaces the one returned by getInstance().
    instance = this;

    // Setup arrays
    players = new Player[16];
    slotTypes = new int[16];
    slotDurations = new int[16];
    for (int i = 0; i < 16; i++) {
      slotTypes[i] = -1;
    }

    currentSlot = pendingSlot = -1;

    lastStartTime = 0;
  }

  public static SoundPlayer getInstance() {
    return instance;
  }

  // soundType, duration, resource flag, then resource name or raw sound data
  public final Integer loadSound(InputStream istream, int length) throws IOException, MediaException {
    int slot = -1;
    DataInputStream idata = new DataInputStream(istream);
    int assetType = idata.readByte();

    // Find a free slot
    for (slot = 0; slot < slotTypes.length; slot++) {
      if (slotTypes[slot] == -1) break;
    }

    // Couldn't find free slot, resize
    if (slot >= slotTypes.length) {
      // When every slot is used, the arrays grow by 5.
      Player[] newPlayers = new Player[slotTypes.length + 5];
      int[] newSlotTypes = new int[slotTypes.length + 5], newSlotDurations = new int[slotTypes.length + 5];
      System.arraycopy(slotTypes, 0, newSlotTypes, 0, slotTypes.length);
      System.arraycopy(players, 0, newPlayers, 0, slotTypes.length);
      System.arraycopy(slotDurations, 0, newSlotDurations, 0, slotTypes.length);
      for (int i = slotTypes.length; i < newSlotTypes.length; i++) {
        newSlotTypes[i] = -1;
      }
      players = newPlayers;
      slotTypes = newSlotTypes;
      slotDurations = newSlotDurations;
    }

    slotDurations[slot] = idata.readInt();
    boolean resource = idata.readBoolean();
    // Payload left after the type byte, the 4-byte duration and the resource flag. Example: length
    // 1006 leaves 1000 bytes.
    int chunkSize = length - 1 - 4 - 1;

    InputStream sourceStream;
    if (resource) {
      // A 16-bit field is skipped before the resource name.
      idata.readShort();
      sourceStream = getClass().getResourceAsStream(idata.readUTF());
    } else {
      byte[] audioChunk = new byte[chunkSize];
      idata.readFully(audioChunk, 0, chunkSize);
      sourceStream = new ByteArrayInputStream(audioChunk);
    }

    // The slot is marked used only after the player is prefetched. If creation throws, the slot
    // stays free.
    players[slot] = Manager.createPlayer(sourceStream, mimeTypes[assetType]);

    players[slot].realize();
    waitForState(players[slot], Player.REALIZED);
    players[slot].prefetch();
    waitForState(players[slot], Player.PREFETCHED);
    slotTypes[slot] = assetType;

    return new Integer(slot);

  }

  /**
   * Polls for at most 50 ms and returns even if the state was never reached.
   */
  private static void waitForState(Player p, int state) {
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() < start + 50L) {
      if (p.getState() == state)
        break;
      Thread.yield();
    }
  }

  public final void releaseSound(int soundid) {
    (new StringBuffer()).append("Kill sound ").append(soundid).toString();
    stopPlayer(soundid);
    players[soundid].close();
    players[soundid] = null;
    slotTypes[soundid] = -1;
  }

  /**
   * Queues up a sound to be played on the next tick of the sound player
   *
   * @param slot Slot # of the sound to play
   * @param repeat Whether the sound repeats until stopped
   */
  public final void queueSound(int slot, boolean repeat) {
    // Only one request is kept; a later call before tick() replaces it.
    pendingLoop = repeat ? -1 : 1;
    pendingSlot = slot;
  }

  /**
   * Ticks the sound player
   *
   */
  public final void tick() {
    // If paused, don't allow a pending sound to be started, so that when we resume, we'll resume the current audio..
    if (paused) {
      // Requests made while paused are dropped, so resume continues the current slot.
      pendingSlot = -1;
      return;
    }

    // New sound to be played?
    if (pendingSlot != -1) {
      // Stop current sound
      if (currentSlot != -1) {
        stopPlayer(currentSlot);
      }

      try {
        currentSlot = pendingSlot;
        pendingSlot = -1;
        loopsLeft = pendingLoop;

        if (players[currentSlot].getState() == Player.REALIZED) // just in case
        {
          players[currentSlot].prefetch();
          waitForState(players[currentSlot], Player.PREFETCHED);
        }
        waitForState(players[currentSlot], Player.PREFETCHED);

        try {
          players[currentSlot].start();
        } catch (final Exception startE) {
          // Try again.
          players[currentSlot].start();
        }
        // Completion is judged by elapsed time against slotDurations, not by player events.
        lastStartTime = System.currentTimeMillis();
      } catch (final Exception e) {
        (new StringBuffer()).append("start sound in tick " + e).toString();
        stopCurrent();
      }
    } else {
      // Old sound handling
      if (currentSlot != -1) {
        final long now = System.currentTimeMillis();

        if (now - lastStartTime >= slotDurations[currentSlot]) {
          // Handle repeat mode

          // Negative loopsleft means infinitely loop
          if (loopsLeft > 0) {
            loopsLeft--;
          }

          // A finished sound either stops or is queued again to restart on the next tick.
          if (loopsLeft == 0) {
            // Clear this sound
            stopCurrent();
          } else {
            // Repeat sound
            queueSound(currentSlot, true);
          }
        }
      }
    }
  }

  public final void destroy() {
    stopCurrent();
    for (int p = 0; p < players.length; p++) {
      // Releases every loaded slot and clears the shared instance.
      if (players[p] != null) releaseSound(p);
    }
    instance = null;
  }

  public final void stopCurrent() {
    if (currentSlot != -1) {
      stopPlayer(currentSlot);
    }

    pendingSlot = -1;
  }

  private void stopPlayer(int slot) {
    try {
      players[slot].stop();
    } catch (Exception e) {}
    if (slot == currentSlot) {
      currentSlot = -1;
    }
  }

  public final void pause() {
    paused = true;
    if (currentSlot != -1) {
      // stopPlayer clears currentSlot, so it is restored for resume().
      int sound = currentSlot;
      stopPlayer(currentSlot);
      currentSlot = sound;
    }
  }

  public final void resume() {
    paused = false;
    if (currentSlot != -1) {
      // Backdates the start so the sound counts as finished about 30 ms later. Example: duration
      // 2000 sets the start 1970 ms ago.
      lastStartTime = System.currentTimeMillis() - slotDurations[currentSlot] + 30;
    }
  }

  public final boolean isPlaying() {
    return currentSlot != -1;
  }
}
