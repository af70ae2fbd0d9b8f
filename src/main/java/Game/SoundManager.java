package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.control.VolumeControl;

/**
 * This class is the MIDI and sound effect player.
 */
public final class SoundManager implements javax.microedition.media.PlayerListener {
	private static boolean enabled = true;
    private static long remainingTicks = 0;
    private static boolean countdownActive = false;
    public static int volume = 50;
    private static boolean muted = false;

    /**
     * Counts remainingTicks down by one per update() while active, and switches itself off on
     * reaching zero.
     */
    private static void tickCountdown() {
        if (countdownActive) {
            if (remainingTicks <= 0) {
                remainingTicks = 0;
                countdownActive = false;
            }
            else {
                --remainingTicks;
            }
        }
    }

    /**
     * Called once per game tick from the GameScreen timer.
     */
    public static void update() {
        tickCountdown();
    }

	private static VolumeControl volumeControl;
	private static SoundManager instance;
	private static int soundCount = 0;

	private static boolean[] loops;
	private static long[] mediaTimes;
	private static long[] playStartTimes;
	/** Play state per sound: 0 = stopped, 1 = playing */
	private static int[] playStates;
	private static javax.microedition.media.Player[] players = null;

    /** Registers this object as the shared player listener */
	public SoundManager() {
		instance = this;
	}

// PlayerListener interface
	public final void playerUpdate (javax.microedition.media.Player player, String event, Object eventData) {
		// Get which player this call belongs to
		int i = 0;
		for (int j = 0; j < players.length; ++j) {
			if (players[j] == player) i = j;
		}
		try {
            if (event.equals(javax.microedition.media.PlayerListener.END_OF_MEDIA) && player.getState() != javax.microedition.media.Player.CLOSED) {
                // A looping player was given loop count -1 and restarts by itself, so its state
                // stays playing.
                if (loops[i]) {
                    // Looping: we do nothing
                    return;
                }
                // Not looping: must change status
                playStates[i] = 0; // stopped
                return;
            }
            if (event.equals(javax.microedition.media.PlayerListener.DEVICE_UNAVAILABLE) && player.getState() != javax.microedition.media.Player.CLOSED) {
                // Remember the time at which was stoped
                mediaTimes[i] = player.getMediaTime();
                player.stop();
                return;
            }
            if (event.equals(javax.microedition.media.PlayerListener.DEVICE_AVAILABLE) && player.getState() != javax.microedition.media.Player.CLOSED) {
                // Continue playing the track if it was playing before being stoped
                if (playStates[i] == 1) {
                    // The loop count can only be set on a player that is not started, so it is set
                    // again here before start.
                    if (loops[i])
                        player.setLoopCount(-1);
                    else
                        player.setLoopCount(1);
                    player.start();
                }
                return;
            }
		} catch (Exception e) {
        }
	}

// Loading and releasing
	/** Allocate room for the specified amount of sounds
	 * @return 1 if successful, 0 if sounds have already been allocated (won't do anything in this case)
	 * */
	public static int allocate(int count) {
		// Allocation happens once; releaseAll resets soundCount and players so that it can run
		// again.
		if (soundCount != 0) return 0;	// error, sounds have already been loaded
		soundCount = count;
		if (players != null && players.length > 0) return 0;	// error, sounds have already been loaded

		players = new javax.microedition.media.Player[soundCount];
		for (int i=0;i<soundCount;++i) players[i] = null;
		loops = new boolean[soundCount];
		for (int i=0;i<soundCount;++i) loops[i] = false;
		mediaTimes = new long[soundCount];
		for (int i=0;i<soundCount;++i) mediaTimes[i] = 0L;
		playStartTimes = new long[soundCount];
		// A start time of -1 means the sound has not been started.
		for (int i=0;i<soundCount;++i) playStartTimes[i] = -1L;
		playStates = new int[soundCount];
		for (int i=0;i<soundCount;++i) playStates[i] = 0;

		return 1;	// success
	}

	/** Grows the sound arrays by 1 */
	private static void grow() {
		if (soundCount == 0) {
			allocate(1); // creates 1st sound
		}
		else {
			++soundCount;
			// Always increase by 1
			boolean[] newLoops = new boolean[soundCount];
			long[] newMediaTimes = new long[soundCount];
			long[] newPlayStartTimes = new long[soundCount];
			int[] newPlayStates = new int[soundCount];
			javax.microedition.media.Player[] newPlayers = new javax.microedition.media.Player[soundCount];

			int i;
			for (i=0;i<soundCount-1;++i) {
				newPlayers[i] = players[i];
				newLoops[i] = loops[i];
				newMediaTimes[i] = mediaTimes[i];
				newPlayStartTimes[i] = playStartTimes[i];
				newPlayStates[i] = playStates[i];
			}
			newPlayers[i] = null; newLoops[i] = false; newMediaTimes[i] = 0L; newPlayStartTimes[i] = -1L; newPlayStates[i] = 0;

			// Release old objects
			players = null;
			loops = null;
			mediaTimes = null;
			playStartTimes = null;
			playStates = null;

			// Set new arrays
			players = newPlayers;
			loops = newLoops;
			mediaTimes = newMediaTimes;
			playStartTimes = newPlayStartTimes;
			playStates = newPlayStates;
		}
	}

	/** Internal implementation of loadMidi
	 * @param data Sound data
	 * @param soundType Sound content type
	 * @return index of loaded sound, -2 if unsuccessful */
	private static int loadSoundOfType (byte[] data, String soundType) {
		// Create sound
		int i;
		// First find an empty spot (if any)
		for (i=0;i<soundCount;++i) {
			if (players[i] == null) break;
		}
		// Grow if necessary
		if (i == soundCount) grow();
		try {
			// Create the Player object with the specified data
			players[i] = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(data),soundType);
			// The player is realized before getControl, because controls may not be available
			// earlier.
			players[i].realize();
			// Configure volume
			volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
			volumeControl.setLevel(volume);
			volumeControl.setMute(SoundManager.muted);
			// Set this class as the listener for the created Player,
			// so we can repeat the played sound when needed
			players[i].addPlayerListener (instance);
			return i;
		}
		catch (Exception e) {
			// Possible unsupported media...
			// Release the last sound we attempted to load
			if (players[i] != null) players[i].close();
			players[i] = null;
		}
		return -2;
	}
	/** Loads raw MIDI data into a sound.
	 * @param data Sound data
	 * @return index of loaded sound, -2 if unsuccessful */
	public static int loadMidi (byte[] data) {
		return loadSoundOfType(data, "audio/midi");
	}

	/** Unload sound buffer at given index
	 * @return 1 if successful, 0 if sound at given index hasn't been loaded (won't do anything in this case)
	 * @return -2 if unsuccessful.*/
	private static int releaseSound(int soundID) {
		try {
			if (players == null) return 0;
			if (players[soundID] == null) return 0;

			players[soundID].stop();
			players[soundID].deallocate();
			players[soundID].close();
			players[soundID] = null;
			return 1;
		}
		catch (Exception e) {
			return -2;
		}
	}
	/** Unloads all sounds, making the sound buffers unavailable.
	 * <br>If there are errors while releasing player resources, they are ignored (won't affect the loop)
	 * @return Number of successfully released sounds. */
	public static int releaseAll () {
		// Only slots that return 1 are counted; empty or failing slots are skipped. Afterwards
		// allocate() can run again.
		int count = 0;
		for (int i=0;i<soundCount;++i) {
			if (releaseSound(i) == 1) {
				++count;
			}
		}
		soundCount = 0;
		players = null;
		return count;
	}

// Sound effect interface
	/** Play a loaded sound
	 * @param soundID ID of loaded sound
	 * @param loop Does infinite looping
	 * @return -3 if sound is disabled, 0 if the sound isn't loaded,
	 * -2 on sound error, 1 if successful
	 */
	public static int playLoadedSound(int soundID, boolean loop) {
		if (!enabled) return -3;	// sound disabled
		try {
			if (players == null || soundID >= players.length) return 0;
			if (players[soundID] == null) return 0;
			loops[soundID] = loop;

			// Marking the sound playing lets DEVICE_AVAILABLE restart it after the device comes
			// back.
			playStartTimes[soundID] = System.currentTimeMillis();
			mediaTimes[soundID] = 0L;
			playStates[soundID] = 1; // playing

			// Set the loop count only while the player is neither started nor closed
			if (players[soundID].getState() != javax.microedition.media.Player.STARTED && players[soundID].getState() != javax.microedition.media.Player.CLOSED) {
				if (loop)
					players[soundID].setLoopCount(-1);
				else
					players[soundID].setLoopCount(1);
			}
			players[soundID].start();
			return 1;
		}
		catch (Exception e) {
            // Free the other players and try to play this one again
			try {
				// Deallocating every other player frees device resources before retrying this one;
				// a second failure returns -2.
				for (int i=0;i<soundCount;++i) {
					if (i != soundID && players[i] != null) players[i].deallocate();
				}
				players[soundID].start();
			}
			catch (Exception e2) {
				return -2;
			}
			return 1;
		}
	}
    /**
     * Returns -3 when sound is disabled, 0 when not loaded, -2 on error and 1 on success. State is
     * cleared before stop().
     */
    public static int stopLoadedSound(int soundID) {
		if (!enabled) return -3;	// sound disabled
		try {
			if (players == null) return 0;
			if (players[soundID] == null) return 0;
			
			playStartTimes[soundID] = -1L;
			mediaTimes[soundID] = 0L;
			playStates[soundID] = 0; // stopped
            players[soundID].stop();
			return 1;

		}
		catch (Exception e) {
			return -2;
		}
	}
}
