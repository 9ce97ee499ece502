import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full screen canvas with its own update/repaint thread, an event queue,
 * a pack based resource loader and simple record store helpers.
 * <p>
 * Resource types read by readResource:
 * <p>
 * Type 1: a raw byte array.<br>
 * Type 2: a SpriteSheet read with the resource size.<br>
 * Type 3: a BitmapFont.<br>
 * Type 4: a StringTable.<br>
 * Type 6: the frame table returned by SpriteSheet.readFrameTable.
 */

public abstract class GameCanvas extends Canvas implements Runnable {

    // Virtual key codes
    /**
     * Left key code constant.  See getGameAction.
     */
    public static int KEY_LEFT = -3;

    /**
     * Right key code constant.  See getGameAction.
     */
    public static int KEY_RIGHT = -4;

    /**
     * Up key code constant.  See getGameAction.
     */
    public static int KEY_UP = -1;

    /**
     * Down key code constant.  See getGameAction.
     */
    public static int KEY_DOWN = -2;

    /**
     * Left soft key code constant.
     */
    public static int KEY_SOFT_LEFT = -6;

    /**
     * Right soft key code constant. 
     */
    public static int KEY_SOFT_RIGHT = -7;

    /**
     * Fire key code constant.  See getGameAction.
     */
    public static int KEY_FIRE = -5;

    /**
     * Clear key code constant.
     */
    public static int KEY_CLEAR = -8;

    // Screen width and height
    
    /**
     * The width of the canvas, set in the constructor and updated by
     * sizeChanged.
     *
     * @see #screenHeight
     * @see #sizeChanged
     */
    public static int screenWidth;

    /**
     * The height of the canvas, set in the constructor and updated by
     * sizeChanged.
     *
     * @see #screenWidth
     * @see #sizeChanged
     */
    public static int screenHeight;

    private boolean running; // Is the thread still running?
    private boolean visible; // Is the canvas visible?

    /**
     * Set to true if the key names for key codes 8 and 9 exist, differ and
     * contain no control characters.  If true, key code 10 is treated as
     * FIRE; otherwise the number keys 2, 4, 5, 6 and 8 are treated as
     * directions and FIRE.
     */
    public static boolean keyNamesValid;

    // Inter-frame time and elapsed time
    private int frameIntervalMillis; // Time between update calls
    private int maxUpdateMillis; // Max total update time in a repaint
    private long lastUpdateTime; // Time the update method last finished
    private int repaintIntervalMillis; // Minimum time between repaints
    private long lastRepaintTime; // Time the canvas was last repainted
    private boolean repaintRequested; // True if repaint has been requested
    private int mode; // Update mode, set to 0 by setFrameInterval

    private boolean leftSoftLabelSet = false;
    private boolean rightSoftLabelSet = false;
    
    /**
     * The number of frames run since the game started.  The initial value
     * is 0.
     */
    public int frameCount = 0;

    /**
     * The elapsed time in milliseconds since the game started, not counting
     * the time the canvas was paused.
     */
    public long elapsedMillis = 0;

    // Used to calculate the elapsed time
    private long startTime;

    // Progress bar variables
    private int progressTotal = -1;
    private int progressCount = -1;

    // Resources
    private Object[] resources = new Object[50]; // Array of resources
    private int[] resourceTypes = new int[50]; // Array of resource types
    private int[] packStart = new int[25]; // Starting ID of each pack
    private int[] packSize = new int[25]; // Number of entries in pack
    private boolean[] packLoaded = new boolean[25]; // True if pack is loaded
    // Pack loading queue
    private int[] packIds = new int[25]; // Pack Ids to load
    private int packQueueSize = 0; // The size of the queue
    private int packQueueIndex = 0; // Current index into the queue

    // In-progress loading variables
    private boolean loading; // Is there a pack loading?
    private int loadedInPack; // Number of resources loaded in pack
    private int currentPack; // Pack currently being loaded
    private InputStream packStream; // Pack stream currently being read from

    // Event variables (circular queue)

    // Non-key events
    private int[] eventTypes = new int[128];
    private int[] eventParams = new int[128];
    private Object[] eventData = new Object[128];
    private int eventTail = 0; // Index to next element in queue to use
    private int eventHead = 0; // Index to next element to remove

    // Key events (because they must come before all other events)
    private int[] keyEventTypes = new int[16];
    private int[] keyEventCodes = new int[16];
    private int keyEventTail = 0; // Index to next element in queue to use
    private int keyEventHead = 0; // Index to next element to remove

    // For posting frame length events
    private long lastFrameTime = 0;

    /**
     * Enters full screen mode, checks the key names, stores the screen size
     * and sets the default frame interval.  The creator starts the update
     * thread once the subclass is constructed.
     */
    public GameCanvas() {
        // Enter fullscreen mode
        setFullScreenMode(true);

        // Check that SDK has different key names
        keyNamesValid = false;
        try {
            // Get key names for key codes 8 and 9
            String keyName8 = this.getKeyName(8);
            String keyName9 = this.getKeyName(9);

            // Give up if either key code is not defined or are the same
            if (keyName8 == null || keyName9 == null || keyName8.equals(keyName9)) {
                // A missing, shared or unprintable name for key 8 or 9 ends in the catch and
                // leaves keyNamesValid false.
                throw new Exception();
            }
            // Make sure neither key name contains a control character
            for (int i = keyName8.length() - 1; i >= 0; i--) {
                if (keyName8.charAt(i) < 32) {
                    throw new Exception();
                }
            }
            for (int i = keyName9.length() - 1; i >= 0; i--) {
                if (keyName9.charAt(i) < 32) {
                    throw new Exception();
                }
            }
            // Names must be okay
            keyNamesValid = true;
        } catch (Exception e) {
        }

        // Store screen dimensions
        screenWidth = getWidth();
        // The sizes are static, so every instance sees the latest values.
        screenHeight = getHeight();

        // Init vars
        running = true;
        // visible starts true, so if the canvas is not yet shown, the first pass of run calls
        // pause.
        visible = true;

        // Set default frame interval
        setFrameInterval(100);
    }

    /**
     * Called when the screen size changes.  Updates the screenWidth and
     * screenHeight variables.  If you override this method, make sure you
     * call the super method.
     *
     * @see #screenWidth
     * @see #screenHeight
     */
    public void sizeChanged(int width, int height) {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Sets mode 0 and the time between update calls, and resets the timers.
     * The constructor sets a frame interval of 100 ms.
     * 
     * @param frameInterval Time between update calls in milliseconds
     */
    public final void setFrameInterval(int frameInterval) {
        // Store new mode and frame rate
        this.mode = 0;
        this.frameIntervalMillis = frameInterval;
        // -1 makes the repaint time test in run always pass.
        this.repaintIntervalMillis = -1;
        lastUpdateTime = System.currentTimeMillis();
        // Resetting both timers places the next update a full interval from now.
        lastRepaintTime = lastUpdateTime;
    }

    /**
     * Calls onStart, then runs the update and repaint loop until stop is
     * called, and finally calls onExit.
     *
     * @see #onStart()
     * @see #onExit()
     */
    public final void run() {
        // Call onStart method
        onStart();

        // Keep going until the thread is stopped
        startTime = System.currentTimeMillis();
        while (running) {
            // Wait until shown again
            if (!visible) {
                // Treat as a resume method
                if (isShown()) {
                    // resume goes through showNotify, whose visible check makes a change reported
                    // both here and by the system take effect once.
                    resume();
                }

                Thread.yield();
                continue;
            }

            // Treat as a pause method
            if (!isShown()) {
                // pause ends in hideNotify, which clears visible, so the next pass takes the
                // waiting branch above.
                pause();
                continue;
            }

            // Increment frame count and update elapsed time
            frameCount++;
            // elapsedMillis counts from startTime, which showNotify backdates past the hidden
            // time.
            elapsedMillis = System.currentTimeMillis() - startTime;

            // Any exception in a pass is swallowed, and the loop carries on with the next pass.
            try {
                // Dispatch queued events and post the elapsed time
                dispatchKeyEvents();
                postElapsedTime();

                // While a pack is loading, load one resource per frame
                if (loading) {
                    // Load next resource
                    if (loadNextResource()) {
                        // advanceProgress runs only when a resource was actually read.
                        advanceProgress();
                    }

                    // Force a repaint
                    repaintNow();
                    // While a pack loads, update is skipped. Each pass reads one resource and
                    // repaints, so render can show progress.
                    continue;
                }

                // Modes 0 and 2: update once, then paint, if enough time has elapsed
                if (mode == 0 || mode == 2) {
                    long time = System.currentTimeMillis();
                    if (time - lastUpdateTime >= frameIntervalMillis) {
                        update();
                        // Mode 2 repaints only on request, while mode 0 repaints after every
                        // update.
                        if (repaintRequested || mode != 2) {
                            repaintNow();
                        }
                        // The time read before update is stored, so update's own duration counts
                        // toward the next interval.
                        lastUpdateTime = time;
                    }

                    Thread.yield();
                    // The sleep limits polling to about one pass every 10 ms.
                    Thread.sleep(10);
                    continue;
                }

                // Other modes: catch up on all missed updates
                int updates = (int)(System.currentTimeMillis() - lastUpdateTime);
                // Catch-up step count. With a 100 ms interval and 250 ms since the last update, n
                // is 2 and lastUpdateTime moves on by 200 ms, so the 50 ms remainder carries into
                // the next frame.
                int n = updates / frameIntervalMillis;
                lastUpdateTime += (n * frameIntervalMillis);
                if (n > 0) {
                    // Update as many times as required
                    long start;
                    // elapsed sums only the time spent inside update. The loop stops early once it
                    // reaches maxUpdateMillis, so a slow update cannot keep the thread catching up
                    // without end.
                    int elapsed = 0;
                    do {
                        start = System.currentTimeMillis();
                        update();
                        elapsed += (int)(System.currentTimeMillis() - start);
                    } while (--n > 0 && elapsed < maxUpdateMillis);
                    
                    // Reset lastUpdateTime if maxUpdateMillis exceeded
                    if (elapsed >= maxUpdateMillis) {
                        // When the budget ran out, the updates still owed are dropped by
                        // restarting the clock at now; they are not run on later frames.
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }

                // Check if we should repaint
                if (repaintRequested
                        || System.currentTimeMillis() - lastRepaintTime >= repaintIntervalMillis) {
                    // After setFrameInterval, repaintIntervalMillis is -1, so the time test always
                    // passes and every pass repaints.
                    repaintRequested = false;
                    repaintNow();
                    lastRepaintTime = System.currentTimeMillis();
                }

                // Give other threads a chance to run
                Thread.yield();
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

        // Call onExit method
        onExit();
    }

    /**
     * Repaints the canvas immediately.
     */
    public final void repaintNow() {
        repaint();
        // serviceRepaints waits until paint has run, so render finishes before the loop continues.
        serviceRepaints();
    }

    /**
     * Called by showNotify when the canvas becomes visible again.
     */
    public abstract void onResume();

    /**
     * Called by hideNotify when the canvas becomes invisible.  While paused,
     * update and render are not called.
     */
    public abstract void onPause();

    /**
     * Called once from the update thread before the loop starts.
     */
    public abstract void onStart();

    /**
     * Called once from the update thread after the loop has ended.
     */
    public abstract void onExit();

    /**
     * Same as hideNotify.
     */
    public final void pause() {
        hideNotify();
    }

    /**
     * Same as showNotify.
     */
    public final void resume() {
        showNotify();
    }

    /**
     * Just clears the running flag.  This means the main run method will exit.
     */
    public final void stop() {
        // The loop sees the cleared flag at its next check, and onExit then runs on the update
        // thread.
        running = false;
    }

    /**
     * Marks the canvas visible, calls onResume and resets the timers.
     *
     * @see #onResume
     */
    public final void showNotify() {
        // The visible check means repeated calls, from the system or from run, do nothing.
        if (!visible) {
            visible = true;
            onResume();

            // Reset timers
            lastRepaintTime = System.currentTimeMillis();
            // Resetting lastUpdateTime stops the update loop from treating the hidden time as
            // missed frames.
            lastUpdateTime = lastRepaintTime;
            // Backdating startTime by elapsedMillis keeps the hidden time out of the count. With
            // 30000 ms elapsed before the pause, elapsedMillis resumes from 30000.
            startTime = System.currentTimeMillis() - elapsedMillis;
        }
    }

    /**
     * Marks the canvas invisible and calls onPause.
     *
     * @see #onPause
     */
    public final void hideNotify() {
        if (visible) {
            visible = false;
            onPause();
        }
    }

    /**
     * Called by the update thread at the set frame interval while the canvas
     * is visible and no pack is loading.  Implements the game logic.
     */
    public abstract void update();

    /**
     * Sets the clip to the whole canvas and calls render.
     */
    public final void paint(Graphics graphics) {
        try {
            // The clip covers the whole canvas before render, and exceptions from render are
            // swallowed.
            graphics.setClip(0, 0, getWidth(), getHeight());

            // Call the render method
            render(graphics);
        } catch (Exception e) {
        }
    }

    /**
     * Called by the paint method to draw the canvas.
     * 
     * @param g The graphics context
     */
    public abstract void render(Graphics g);

    // //////////////////////////////////////////////////////////////////////
    // / KEY ACTION SUPPORT /////////////
    // //////////////////////////////////////////////////////////////////////

    /**
     * Stores whether a left softkey label has been set.  Left softkey events
     * are ignored while no label is set.
     *
     * @param keyLabel The text for the softkey
     * @see #setRightSoftLabel
     * @see #keyPressed
     */
    public final void setLeftSoftLabel(String keyLabel) {
        leftSoftLabelSet = (keyLabel != null);
    }

    /**
     * Stores whether a right softkey label has been set.  Right softkey
     * events are ignored while no label is set.
     * 
     * @param keyLabel The text for the softkey
     * @see #setLeftSoftLabel
     * @see #keyPressed
     */
    public final void setRightSoftLabel(String keyLabel) {
        rightSoftLabelSet = (keyLabel != null);
    }

    /**
     * Queues a key pressed event (type 0).
     */
    public final void keyPressed(int keyCode) {
        // A softkey is dropped unless a label has been set for its side. keyReleased and
        // keyRepeated apply the same rule.
        if (!leftSoftLabelSet && keyCode == KEY_SOFT_LEFT
                || !rightSoftLabelSet && keyCode == KEY_SOFT_RIGHT) {
            // Return if the softkey is not allowed
            return;
        }

        // Key events are queued and reach onEvent on the update thread, not the thread that called
        // this method.
        postEvent(0, keyCode, null);
    }

    /**
     * Queues a key released event (type 1).
     */
    public final void keyReleased(int keyCode) {
        if (!leftSoftLabelSet && keyCode == KEY_SOFT_LEFT
                || !rightSoftLabelSet && keyCode == KEY_SOFT_RIGHT) {
            // Return if the softkey is not allowed
            return;
        }

        postEvent(1, keyCode, null);
    }

    /**
     * Queues a key repeated event (type 2).
     */
    public final void keyRepeated(int keyCode) {
        if (!leftSoftLabelSet && keyCode == KEY_SOFT_LEFT
                || !rightSoftLabelSet && keyCode == KEY_SOFT_RIGHT) {
            // Return if the softkey is not allowed
            return;
        }

        postEvent(2, keyCode, null);
    }

    /**
     * This method returns the character value for the passed key code, but
     * only if the key has no game action and is not below 32.  Otherwise
     * the value is zero.
     *
     * @return The character value if a character key, or zero
     * @see #getGameAction
     */
    public final char keyToChar(int keyCode) {
        try {
            // Any key with a game action gives 0. While keyNamesValid is false, keys 2, 4, 5, 6
            // and 8 therefore never yield characters.
            if (getGameAction(keyCode) != -1 || keyCode < 32) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }

        return (char)keyCode;
    }

    /**
     * Maps key codes to game actions.  Number keys are only mapped when the
     * key names were not valid; key code 10 is only FIRE when they were.
     */
    public int getGameAction(int keyCode) {
        if (keyCode == 0x7FFFFFFF) {
            return -1;
        }

        // Look for LEFT keys
        if (keyCode == KEY_LEFT || (keyCode == KEY_NUM4 && !keyNamesValid)) {
            return LEFT;
        }

        // Look for RIGHT keys
        if (keyCode == KEY_RIGHT || (keyCode == KEY_NUM6 && !keyNamesValid)) {
            return RIGHT;
        }

        // Look for UP keys
        if (keyCode == KEY_UP || (keyCode == KEY_NUM2 && !keyNamesValid)) {
            return UP;
        }

        // Look for DOWN keys
        if (keyCode == KEY_DOWN || (keyCode == KEY_NUM8 && !keyNamesValid)) {
            return DOWN;
        }

        // Look for FIRE keys
        if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE
                || (keyCode == KEY_NUM5 && !keyNamesValid)
                || (keyCode == 10 && keyNamesValid))  {
            // The left softkey counts as FIRE here whether or not a label is set.
            return FIRE;
        }

        // Return nothing
        return -1;
    }

    // //////////////////////////////////////////////////////////////////////
    // / RESOURCE LOADER /////////////
    // //////////////////////////////////////////////////////////////////////

    /**
     * Starts the progress at zero percent and sends event 4 with the
     * percentage.
     *
     * @param   total   The number of steps until the progress ends.
     * @see     #advanceProgress()
     */
    public final void startProgress(int total) {
        progressTotal = total;
        // total must be positive, because 0 makes the division throw ArithmeticException.
        progressCount = 0;

        // Set progress to 0%
        onEvent(4, progressCount * 100 / progressTotal, null);
    }

    /**
     * Advances progress by one step.  Sends event 5 with the percentage, or
     * event 6 with 100 once the total is reached.
     *
     * @see     #startProgress(int)
     */
    public final void advanceProgress() {
        progressCount++;

        // With a total of 8, step 3 sends event 5 with 37. Reaching the total sends event 6 and
        // resets both counters to -1, so without a fresh startProgress the next call sends event 6
        // at once.
        if (progressCount >= progressTotal) {
            // Stop progress event
            onEvent(6, 100, null);
            progressTotal = -1;
            progressCount = -1;
        } else {
            // Advance progress
            onEvent(5, (progressCount * 100) / progressTotal, null);
        }
    }

    /**
     * Releases a resource.  Called by unloadPack.  Integer resources of type 7
     * are released from the sound player; the resource slot is then cleared.
     *
     * @param type The original type of object being discarded
     * @param index The resource index
     * @param res The resource instance
     */
    public final void releaseResource(int type, int index, Object res) {
        // Only Integer resources of type 7 are passed to the sound player. readResource here never
        // produces type 7, but an override may. Every other type is just removed from the array.
        if (res instanceof Integer && type == 7) {
            if (SoundPlayer.getInstance() != null)
                SoundPlayer.getInstance().releaseSound(((Integer)res).intValue());
        }
        // Set to null, hopefully the object will now be garbage collected
        resources[index] = null;
    }

    /**
     * Loads the resources from the given pack.
     *
     * @param packId The pack id representing the pack
     * @param all True if all resources are to be loaded before this method
     *            returns.  Ignored if another pack is already loading; the
     *            update thread then loads the resources one per frame.
     *
     * @see #unloadPack
     * @see #getResource
     */
    public final void loadPack(int packId, boolean all) {
        try {
            // Already loading another pack: don't block
            if (loading) {
                // If a pack is already loading, the new one is only queued, and the call returns
                // at once even when all is true.
                all = false;
            }
            
            // Queue pack and start loading if not already
            queuePack(packId);

            // Load resources until done
            while (all && loading) {
                // Load the next resource
                loadNextResource();
            }
        } catch (Exception e) {
            String err = "LOAD PACK ERROR: Pack Id = " + packId + " Ex: ";
        }
    }
    
    /**
     * Queues the given pack to be loaded and starts off the loading process
     * if no pack is loading yet.
     */
    private void queuePack(int packId) throws Exception {
        if (!loading) {
            // Reset queue vars
            packQueueSize = 0;
            // A fresh load starts a new queue, and the opened pack becomes entry 0. loading is set
            // only after openPack returns, so a failing open leaves no load running and the pack
            // unqueued. The queue holds 25 IDs.
            packQueueIndex = 0;
            
            // Start loading the pack
            openPack(packId);

            // Set loading flag to true once the pack is open
            loading = true;
        }
        
        // Queue pack
        packIds[packQueueSize++] = packId;
    }

    /**
     * Fetches the next queued pack and increments the queue index.
     */
    private int nextQueuedPack() {
        // The index advances before the check. When the queue is used up it equals packQueueSize
        // and -1 is returned.
        packQueueIndex++;
        if (packQueueIndex == packQueueSize) {
            return -1;
        }
        return packIds[packQueueIndex];
    }

    /**
     * Opens a pack to begin the loading process.
     */
    private void openPack(int packId) throws Exception {
        // packId indexes the 25-entry pack arrays, so it must be 0 to 24. The stream is the class
        // resource "/" plus the ID, e.g. "/3". Any loaded copy of the pack is released first, so a
        // reload replaces its resources.
        currentPack = packId;

        // Unload pack (will do nothing if not loaded)
        unloadPack(packId);

        // Load the pack
        packStream = getClass().getResourceAsStream("/" + packId);

        // Store pack info
        packSize[packId] = packStream.read();
        packStart[packId] = packStream.read();
        int i;
        // The resource arrays grow to packStart + packSize when a pack reaches past their end;
        // start 40 and size 20 need 60 slots. They never shrink.
        if ((i = packSize[packId] + packStart[packId]) > resources.length) {
            // Must resize resource array
            Object[] newArray = new Object[i];
            System.arraycopy(resources, 0, newArray, 0, resources.length);
            for (int j = resources.length; j < newArray.length; j++) {
                newArray[j] = null;
            }
            resources = newArray;

            // Must also resize resource type array
            int[] newTypes = new int[i];
            System.arraycopy(resourceTypes, 0, newTypes, 0, resourceTypes.length);
            resourceTypes = null;
            resourceTypes = newTypes;
        }
        
        loadedInPack = 0;
    }

    /**
     * Called when a pack has been loaded.  If not canceling the loading,
     * the pack loaded event (type 7) is posted.
     */
    private void closePack(boolean cancel) throws Exception {
        // Mark the pack loaded and post the event unless canceling
        packLoaded[currentPack] = true;
        // packLoaded is set even on cancel, so unloadPack can release the resources read so far.
        if (!cancel) {
            // Post PACK LOADED event
            postEvent(7, currentPack, null);
        }

        // Close pack stream
        packStream.close();
        packStream = null;
        System.gc();
    }
    
    // Returns true if a resource was loaded by this call
    private boolean loadNextResource() {
        if (!loading) {
            return false;
        }

        // Load the next resource in the pack stream
        try {
            // Check if all are loaded
            if (loadedInPack >= packSize[currentPack]) {
                return false;
            }
            
            // The resources of a pack take consecutive IDs starting at packStart.
            int id = (loadedInPack + packStart[currentPack]); // Resource identifier
            int t = packStream.read(); // Type
            // Each entry is a 1-byte type, a 2-byte big-endian length, then the body. Length bytes
            // 0x01 0x2C give 300.
            int length = ((packStream.read() << 8) | packStream.read()); // Length of resource
            resources[id] = readResource(packStream, id, length, t); // Read resource
            resourceTypes[id] = t;
            loadedInPack++;

            // Look for resource loaded
            if (loadedInPack >= packSize[currentPack]) {
                // Fire resource loaded event and load next pack
                closePack(false);
                int nextPack;
                // After the last resource, the pack is closed and the next queued pack is opened
                // within the same call.
                if ((nextPack = nextQueuedPack()) >= 0) {
                    // Open the next pack
                    openPack(nextPack);
                } else {
                    // Flag that loading has finished
                    loading = false;
                }
            }

            // Return that we loaded something
            return true;
        } catch (Exception e) {
            // Any failure clears loading, which ends both the loop in loadPack and the per-frame
            // loading in run. The rest of the queue is not loaded.
            String err = "LOAD RESOURCES FAILED: " + e;
            // Stop loading, so that no load waits for the rest
            loading = false;
        }

        return false;
    }

    /**
     * Cancels the loading process and unloads all queued packs up to the
     * current one.
     *
     * @see #releaseResource
     */
    public final void cancelLoading() {
        if (loading) {
            try {
                // Close resource stream
                loading = false;
                // loading is cleared first, so no further resource is read. Closing with cancel
                // posts no event 7.
                closePack(true);

                // Unload all packs in the stack
                while (packQueueIndex >= 0) {
                    // This walks back from the current pack to index 0, unloading it and every
                    // earlier pack in this queue. Packs queued after it were never opened.
                    unloadPack(packIds[packQueueIndex--]);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Calls the releaseResource method for each resource that is
     * part of the given pack, if the pack is loaded.
     *
     * @see #releaseResource
     */
    public final void unloadPack(int packId) {
        // Packs never loaded are skipped, so openPack can call this unconditionally.
        if (!packLoaded[packId]) {
            return;
        }

        // Release each resource using the release resource method
        int end = packSize[packId] + packStart[packId];
        for (int i = packStart[packId]; i < end; i++) {
            releaseResource(resourceTypes[i], i, resources[i]);
        }

        System.gc();
        try {Thread.sleep(10);} catch (Exception e) {} // Give the garbage collector a moment
        // packLoaded is cleared only after every resource of the pack has been released.
        packLoaded[packId] = false;
    }

    /**
     * Returns a reference to the given resource.
     *
     * @param id The resource ID
     * @see #loadPack
     */
    public final Object getResource(int id) {
        return resources[id];
    }

    /**
     * Returns the given resource cast to a byte array.  Will not check the
     * type of the resource.
     * 
     * @see #loadPack
     */
    public final byte[] getBytes(int id) {
        return (byte[])resources[id];
    }

    /**
     * Returns the given resource cast to a BitmapFont.  Will not check the
     * type of the resource.
     * 
     * @see #loadPack
     */
    public final BitmapFont getFont(int id) {
        return (BitmapFont)resources[id];
    }

    /**
     * Returns the given resource cast to a StringTable.  Will not check the
     * type of the resource.
     * 
     * @see #loadPack
     */
    public final StringTable getStrings(int id) {
        return (StringTable)resources[id];
    }

    /**
     * Returns the given resource cast to a SpriteSheet.  Will not check the
     * type of the resource.
     * 
     * @see #loadPack
     */
    public final SpriteSheet getSpriteSheet(int id) {
        return (SpriteSheet)resources[id];
    }

    /**
     * Reads one resource from the pack stream.  Override this method to load
     * additional types of resources.  Returns null for unknown types or if
     * the loading failed.
     *
     * @param in The resource stream
     * @param id The resource ID
     * @param size The resource size
     * @param type The resource type
     * @return The resource or null
     */
    public Object readResource(InputStream in, int id, int size, int type) {
        try {
            switch (type) {
                case 1:
                    // Type 1 reads exactly size bytes. readFully throws at an early end of stream,
                    // and that yields null.
                    byte[] ret = new byte[size];
                    new java.io.DataInputStream(in).readFully(ret);
                    return ret;
                case 2:
                    return new SpriteSheet(in, size);
                case 3:
                    return new BitmapFont(in);
                case 4:
                    return new StringTable(in);
                case 6:
                    return SpriteSheet.readFrameTable(in);
            }
        } catch (Exception e) {
        }
        // An unknown type or any exception gives null, which is then stored in the resource slot.
        return null;
    }

    // //////////////////////////////////////////////////////////////////////
    // / EVENT PROCESSING //////////////
    // //////////////////////////////////////////////////////////////////////

    /**
     * Posts an event.  Types 0, 1 and 2 are key events and go to the key
     * queue, which drops events when full.  Events are processed sequentially
     * in the main update loop.
     *
     * @param type The event type
     * @param params First parameter of event, can be used for anything
     * @param data Second parameter of event, can be used for anything
     */
    public final void postEvent(int type, int params, Object data) {
        // Treat key events differently
        if (type == 0 || type == 1 || type == 2) {
            // Check for next index into queue
            int nextIndex = keyEventTail + 1;
            if (nextIndex >= keyEventTypes.length) {
                nextIndex = 0;
            }

            // Check if queue is full
            if (nextIndex == keyEventHead) {
                // One slot always stays empty so that head == tail means an empty queue. The
                // 16-slot key queue therefore holds at most 15 events and drops new ones when
                // full.
                return;
            }

            // Insert the event data at the end of the queue
            keyEventTypes[keyEventTail] = type;
            keyEventCodes[keyEventTail] = params;

            // Set tail to index to element after element inserted
            keyEventTail = nextIndex;

            return;
        }

        // Check for next index into queue
        int nextIndex = eventTail + 1;
        // The non-key queue wraps at 128 slots in the same way.
        if (nextIndex >= eventTypes.length) {
            nextIndex = 0;
        }

        // Insert the event data at the end of the queue
        eventTypes[eventTail] = type;
        eventParams[eventTail] = params;
        eventData[eventTail] = data;

        // Set tail to index to element after element inserted
        eventTail = nextIndex;
    }

    // Post elapsed time (event 3)
    private void postElapsedTime() {
        // Initialise last frame time if zero
        if (lastFrameTime == 0) {
            // On the first call lastFrameTime becomes now, so ms is 0 and no event 3 is posted.
            lastFrameTime = System.currentTimeMillis();
        }

        // Post a frame length event
        long time = System.currentTimeMillis();
        int ms = (int)(time - lastFrameTime);
        if (ms > 0) {
            if (!loading && ms > 5000) {
                // Long gap while not loading: pause and clamp the time
                pause();
                // A gap over 5000 ms while no pack is loading pauses the canvas and is reported as
                // 5000. For example, a 12000 ms stall posts event 3 with 5000. Frames spent
                // loading are not clamped.
                ms = 5000;
            }
            onEvent(3, ms, null);
        }
        lastFrameTime = time;
    }

    // Dispatches the posted events including key events
    private void dispatchKeyEvents() {
        // Dispatch any undispatched events
        dispatchEvents();
        
        // Dispatch key events, each after all other pending events
        int ktip = keyEventTail;
        // ktip is read once, so key events posted by handlers during this pass wait for the next
        // frame. Before each key event, the inner loop empties the non-key queue, including events
        // posted by the previous key's handler. The non-key pass reads its tail once per call for
        // the same reason.
        while (keyEventHead != ktip) {
            // Loop until other events are emptied
            while (eventHead != eventTail) {
                dispatchEvents(); // Dispatch events
            }

            // Get key event data from queue
            int type = keyEventTypes[keyEventHead];
            int params = keyEventCodes[keyEventHead];

            onEvent(type, params, null);

            // Move to next element in queue
            keyEventHead++;
            if (keyEventHead >= keyEventTypes.length) {
                keyEventHead = 0;
            }
        }
    }

    // Dispatches the posted events that are not key events
    private void dispatchEvents() {
        // Get index of element after last element in queue
        int tip = eventTail;

        // Loop until everything dispatched
        while (eventHead != tip) {
            // Get event data from queue
            int type = eventTypes[eventHead];
            int params = eventParams[eventHead];
            Object data = eventData[eventHead];

            // Call onEvent with the current event data and clear the slot
            onEvent(type, params, data);
            // Clearing the data slot drops the queue's reference once the event is handled.
            eventData[eventHead] = null;

            // Move to next element in queue
            eventHead++;
            if (eventHead >= eventTypes.length) {
                eventHead = 0;
            }
        }
    }

    /**
     * Called for each event, including key events (0 pressed, 1 released,
     * 2 repeated), elapsed time (3), progress (4 start, 5 advance, 6 end)
     * and pack loaded (7).
     *
     * @param type The event type
     * @param params First parameter of event
     * @param data Second parameter of event
     */
    public abstract void onEvent(int type, int params, Object data);

    /**
     * Saves the given data in the record store with the given name.  If the
     * store already has records, the first record is overwritten; otherwise
     * a new record is added.  Returns true if the data was saved correctly.
     * 
     * @param rsname
     * @param data
     * @return True if saved correctly
     */
    public static boolean saveRecord(String rsname, byte[] data) {
        // Open the record store
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(rsname, true);
        } catch (RecordStoreException e) {
            return false;
        }
        
        try {
            // Opening with true creates the store if it does not exist.
            if (rs.getNumRecords() > 0) {
                // Set the data in the record store
                RecordEnumeration re = rs.enumerateRecords(null, null, true);
                // Only the first enumerated record is overwritten, and any others stay.
                rs.setRecord(re.nextRecordId(), data, 0, data.length);
                re.destroy();
            } else {
                // Add the record
                rs.addRecord(data, 0, data.length);
            }

            // Close the record store
            rs.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            // Failed to save record
            try { rs.closeRecordStore(); } catch (RecordStoreException ignored) {}
        }
        
        return false;
    }

    /**
     * Loads data from the given record store name if it exists.  Returns null
     * if the data did not exist or it failed to be loaded.
     *
     * @param rsname
     * @return The data or null
     */
    public static byte[] loadRecord(String rsname) {
        // Open the record store
        RecordStore rs;
        try {
            // With false, a missing store throws here, so null is returned and no store is
            // created.
            rs = RecordStore.openRecordStore(rsname, false);
        } catch (RecordStoreException e) {
            return null;
        }
        
        try {
            byte[] data = null;
            if (rs.getNumRecords() > 0) {
                // Load the data
                RecordEnumeration re = rs.enumerateRecords(null, null, true);
                // Only the first enumerated record is returned.
                data = re.nextRecord();
                re.destroy();
            }

            // Close the record store
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            try { rs.closeRecordStore(); } catch (RecordStoreException ignored) {}
        }

        // Failed to load record
        return null;
    }
}
