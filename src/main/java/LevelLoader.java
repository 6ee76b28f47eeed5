/*
 * Reads one level from a named resource into the shared GameScreen fields, as a Runnable meant to
 * run on its own thread, calling Thread.yield between stages. run hands the stream to loadLevel,
 * which reads header values, then one image each from the Background, Water and Boje resources,
 * the frame sets picked from Objects, and finally track bytes, item positions and rival data.
 * Those three image resources hold a block count followed by length-prefixed blocks, and each
 * helper skips blocks to reach the requested index. Any failure ends up as error text in message
 * instead of an exception.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/** Loads level data from resource files, parses track, backgrounds, items, and objects. */
public final class LevelLoader implements Runnable {

    /**
     * Must be set before run: an empty name only sets the error text, and a null name makes equals
     * throw.
     */
    public String resourceName;
    /**
     * Empty after a successful load and strings[13] after any failure, so callers can test it once
     * the thread ends.
     */
    public String message;

    private final GameScreen state;

    public LevelLoader(GameScreen state) {
        this.state = state;
    }

    public void run() {
        // Reset first so a failure from an earlier run does not linger.
        message = "";
        if (!resourceName.equals("")) {
            // A missing resource gives a null stream, so the first read throws and loadLevel
            // reports it through message.
            loadLevel(new DataInputStream(getClass().getResourceAsStream("/" + resourceName)));
        } else {
            message = state.midlet.strings[13];
        }
    }

    private final void loadLevel(DataInputStream in) {
        try {
            state.levelIndex = in.readInt();
            state.laps = in.readByte();
            state.lapIndex = 0;
            state.distance = 0;
            Thread.yield();

            loadBackground(in.readByte());
            Thread.yield();

            loadWater(in.readByte());
            Thread.yield();

            loadBoje(in.readByte());
            short len = in.readShort();
            byte[] objectIds = new byte[len];
            in.readFully(objectIds, 0, len);
            loadObjects(objectIds);
            objectIds = null;
            Thread.yield();

            // A non-positive leading short aborts the load before any track bytes are read.
            if (in.readShort() > 0) {
                len = in.readShort();
                state.trackTiles = new byte[len];
                in.readFully(state.trackTiles, 0, len);
                // Division rounds up only when the remainder exceeds 5: with barWidth 16, len 100
                // gives 6 (remainder 4), while len 110 gives 7 (remainder 14).
                state.pixelsPerStep = len / state.barWidth;
                if (len % state.barWidth > 5) {
                    state.pixelsPerStep++;
                }
                Thread.yield();
            } else {
                throw new Exception();
            }

            // the first short is read and not used
            len = in.readShort();
            len = in.readShort();
            // Zero or negative item counts abort, so itemPositions is non-empty after a successful
            // load.
            if (len > 0) {
                state.itemPositions = new int[len];
                for (int i = 0; i < len; i++) {
                    state.itemPositions[i] = in.readInt();
                }
                Thread.yield();
            } else {
                throw new Exception();
            }

            len = in.readShort();
            state.rivalData = new byte[len];
            for (int i = 0; i < len; i++) {
                state.rivalData[i] = in.readByte();
            }
            GameScreen.beatInterval = in.readByte();
        } catch (Exception e) {
            // Covers explicit throws, helper rethrows and stream errors alike; fields assigned
            // before the failure keep their new values.
            message = state.midlet.strings[13];
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private final void loadBackground(byte bgIndex) throws Exception {
        DataInputStream data = null;
        try {
            data = new DataInputStream(getClass().getResourceAsStream("/Background"));
            // Each block is a short length followed by that many image bytes, so skipping bgIndex
            // blocks leaves the stream at the wanted one.
            if (bgIndex <= data.readShort()) {
                int i = 0;
                for (; i < bgIndex; i++) {
                    data.skipBytes(data.readShort());
                }
                short len = data.readShort();
                byte[] img = new byte[len];
                data.readFully(img, 0, len);
                state.backgroundImage = Image.createImage(img, 0, len);
                state.backgroundHeight = state.backgroundImage.getHeight();
                img = null;
                Thread.yield();
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            // A fresh Exception drops the cause; loadLevel only needs to know that a stage failed.
            throw new Exception();
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    private final void loadWater(byte waterIndex) throws Exception {
        DataInputStream data = null;
        try {
            data = new DataInputStream(getClass().getResourceAsStream("/Water"));
            // Same layout as Background: count, then length-prefixed image blocks, indexed from
            // zero.
            if (waterIndex <= data.readShort()) {
                for (int i = 0; i < waterIndex; i++) {
                    data.skipBytes(data.readShort());
                }
                short len = data.readShort();
                byte[] img = new byte[len];
                data.readFully(img, 0, len);
                state.trackImage = Image.createImage(img, 0, len);
                img = null;
                Thread.yield();
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            throw new Exception();
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    private final void loadBoje(byte bojeIndex) throws Exception {
        DataInputStream data = null;
        try {
            data = new DataInputStream(getClass().getResourceAsStream("/Boje"));
            // Same count-then-blocks layout, producing the single buoy image.
            if (bojeIndex <= data.readShort()) {
                for (int i = 0; i < bojeIndex; i++) {
                    data.skipBytes(data.readShort());
                }
                short len = data.readShort();
                byte[] img = new byte[len];
                data.readFully(img, 0, len);
                state.buoyImage = Image.createImage(img, 0, len);
                img = null;
                Thread.yield();
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            throw new Exception();
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /** Loads the frames of the objects whose indices are listed in ascending order in filter. */
    private final void loadObjects(byte[] filter) throws Exception {
        DataInputStream data = null;
        int i = 0;
        short imgCount = 0;
        byte[] imgData = null;
        try {
            data = new DataInputStream(getClass().getResourceAsStream("/Objects"));
            // Each object record is a short frame count followed by that many length-prefixed
            // images.
            int objectCount = data.readShort();
            int filterLen = filter.length;
            // One slot per filter entry, so obstacleFrames is indexed by position in filter rather
            // than by object number.
            state.obstacleFrames = new Image[filterLen][];
            int filterIdx = 0;
            for (; i < objectCount; i++) {
                imgCount = data.readShort();
                // filterIdx only moves forward, so filter must be ascending. With filter {2,5},
                // objects 0 and 1 are skipped, object 2 fills slot 0, objects 3 and 4 are skipped
                // and object 5 fills slot 1.
                if (i == filter[filterIdx]) {
                    state.obstacleFrames[filterIdx] = new Image[imgCount];
                    for (int f = 0; f < imgCount; f++) {
                        short imgLen = data.readShort();
                        imgData = new byte[imgLen];
                        data.readFully(imgData, 0, imgLen);
                        state.obstacleFrames[filterIdx][f] = Image.createImage(imgData, 0, imgLen);
                        imgData = null;
                        Thread.yield();
                    }
                    filterIdx++;
                    // Once every requested object is loaded, the remaining records are not read at
                    // all.
                    if (filterIdx >= filterLen) {
                        break;
                    }
                    continue;
                }
                // Unrequested objects are stepped over frame by frame using each frame's length
                // prefix.
                for (int f = 0; f < imgCount; f++) {
                    data.skipBytes(data.readShort());
                }
            }
        } catch (Exception e) {
            throw new Exception();
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception e2) {
                }
            }
        }
    }
}
