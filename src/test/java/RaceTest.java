/*
 * Exercises the level list, the race itself and the level loader. Phone.play opens the level list
 * from the main menu and waits until the canvas reaches its running state. Phone.drive keeps
 * pressing a key until that state ends, then waits for the result form. Several tests read or set
 * package-visible fields of the canvas, such as distance, trackTiles and finalTime, and the
 * MIDlet's best times, to shape a race or check its outcome. The loader test calls the private
 * loadLevel by reflection on the bytes of a bundled level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class RaceTest {

    @Test
    public void levelListShowsEveryLevelAndLockedOnesStayClosed() throws Exception {
        Phone phone = new Phone();
        phone.select(phone.menu(), 0);
        List levels = phone.await(List.class, phone.string(19), null);
        DataInputStream lvs = Phone.resource("lvs");
        // The lvs resource begins with a short count followed by one UTF name per level, in list
        // order.
        assertEquals(lvs.readShort(), levels.size());
        for (int i = 0; i < levels.size(); i++)
            assertEquals(lvs.readUTF(), levels.getString(i));
        phone.select(levels, 1);
        // A fresh start has one unlocked level, so choosing position 1 must leave the level list
        // showing; the half-second pause gives a wrongly opened race time to appear.
        Thread.sleep(500);
        assertSame(levels, phone.current());
        assertEquals(2, phone.game.phase);
        phone.command(levels, 5);
        phone.menu();
    }

    @Test
    public void raceEndsWithThePlaceAndTheTime() throws Exception {
        Phone phone = new Phone();
        // Filling all five of the first level's best times with 1 ms means no real time can rank.
        // The result is then the plain form titled string 11 rather than the name question.
        for (int i = 0; i < 5; i++)
            phone.midlet.bestTimes[0][i] = 1;
        GameScreen game = phone.play(0);
        Form result = phone.drive(50);
        assertEquals(phone.string(11), result.getTitle());
        // The result text is the place line, a newline, then the time line as formatTime renders
        // finalTime.
        assertEquals(phone.string(22) + ": 1\n" + phone.string(15) + ": " + game.formatTime(game.finalTime), phone.text(result));
        assertTrue(game.finalTime > 0 && game.finalTime < 60000);
        phone.command(result, 12);
        phone.menu();
    }

    @Test
    public void onlyFinishingFirstUnlocksTheNextLevel() throws Exception {
        Phone phone = new Phone();
        GameScreen game = phone.play(0);
        // A 250 ms press only: the race still ends, but not in first place.
        game.keyPressed(50);
        Thread.sleep(250);
        game.keyReleased(50);
        Phone.until("the finish", () -> game.state != 1);
        Form result = phone.form(16);
        assertFalse(phone.text(result).startsWith(phone.string(22) + ": 1\n"));
        // Without a win the unlocked count stays at 1; the empty table makes this the question
        // form, declined with command 18.
        assertEquals(1, phone.midlet.unlockedLevels);
        phone.command(result, 18);

        phone.play(0);
        result = phone.drive(50);
        assertTrue(phone.text(result).startsWith(phone.string(22) + ": 1\n"));
        assertEquals(2, phone.midlet.unlockedLevels);
        DataInputStream record = Phone.record();
        // The record starts with the three option booleans, so skipping three bytes reaches the
        // saved unlocked count.
        record.skipBytes(3);
        assertEquals(2, record.readInt());
        phone.command(result, 18);
        phone.select(phone.menu(), 0);
        // Level position 1 now opens the canvas instead of staying on the list.
        phone.select(phone.await(List.class, phone.string(19), null), 1);
        phone.await(GameScreen.class, null, null);
    }

    @Test
    public void trackBendingAtTheNextTileIsAHitThatStartsAStandingRunner() throws Exception {
        Phone phone = new Phone();
        GameScreen game = phone.play(0);
        Thread.sleep(1000);
        // With no key pressed, the runner has not moved.
        assertEquals(0, game.distance);
        // the nearest row follows its own tile: 120 px to the right leaves the runner off the track
        game.trackTiles[1] = 120;
        // Bending the next tile away must count as a hit that sets the standing runner moving.
        Phone.until("the hit", () -> game.distance > 0);
        phone.finish(50);
    }

    @Test
    public void pauseStopsTheRaceAndItsClockAndLeadsToHelpOrTheMainMenu() throws Exception {
        Phone phone = new Phone();
        GameScreen game = phone.play(0);
        long start = System.currentTimeMillis();
        game.keyPressed(50);
        Thread.sleep(1000);
        game.keyPressed(-4);
        List pause = phone.await(List.class, phone.string(0), null);
        long paused = System.currentTimeMillis();
        // The pause list shares the main menu's title but has three entries.
        assertEquals(3, pause.size());
        int distance = game.distance;
        phone.select(pause, 1);
        // Pause entry 1 opens the help form, and its command 5 returns to the pause list.
        phone.command(phone.form(2), 5);
        pause = phone.await(List.class, phone.string(0), null);
        Thread.sleep(2000);
        // Two seconds on the pause list must not advance the race.
        assertEquals(distance, game.distance);
        phone.command(pause, 5);
        phone.racing();
        paused = System.currentTimeMillis() - paused;
        phone.finish(50);
        // The paused span runs from the pause list appearing until racing resumes. For example,
        // 9000 ms elapsed with 3000 ms paused allows a final time of at most 6200 ms.
        assertTrue(game.finalTime <= System.currentTimeMillis() - start - paused + 200);
        phone.command(phone.form(16), 18);

        phone.play(0).keyPressed(-4);
        // Pause entry 0 abandons the race and returns to the main menu.
        phone.select(phone.await(List.class, phone.string(0), null), 0);
        phone.menu();
    }

    @Test
    public void levelThatCantLoadShowsTheErrorAndCloseReturnsToTheMenu() throws Exception {
        Phone phone = new Phone();
        phone.select(phone.menu(), 0);
        List levels = phone.await(List.class, phone.string(19), null);
        // Renaming the first entry gives the level a name that cannot be loaded.
        levels.set(0, "NoSuchLevel", null);
        phone.select(levels, 0);
        Form error = phone.form(11);
        // The error form is titled string 11 and shows string 13 as its text.
        assertEquals(phone.string(13), phone.text(error));
        phone.command(error, 12);
        phone.menu();
    }

    @Test
    public void raceFinishesOnlyAfterItsLastLap() throws Exception {
        Phone phone = new Phone();
        // Setting the unlocked count directly makes list position 1 playable without first winning
        // level 0.
        phone.midlet.unlockedLevels = 2;
        GameScreen game = phone.play(1);
        int length = game.trackTiles.length;
        phone.drive(50);
        // This level has three laps; lapIndex counts from zero, so 2 is the last, and the runner
        // covered at least three track lengths.
        assertEquals(3, game.laps);
        assertEquals(2, game.lapIndex);
        assertTrue(game.distance >= 3 * length);
    }

    @Test
    public void levelLoaderRejectsATableIndexBeyondItsTableAndATrackLengthNotPositive() throws Exception {
        Phone phone = new Phone();
        GameScreen game = phone.game;
        LevelLoader loader = new LevelLoader(game);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = Phone.resource("Lagoon");
        for (int b; (b = in.read()) >= 0;)
            bytes.write(b);
        byte[] lagoon = bytes.toByteArray();
        // An empty message means the untouched bytes loaded; the canvas fields checked next are
        // filled by that load.
        assertEquals("", load(loader, lagoon));
        assertEquals(1, game.levelIndex);
        assertEquals(1, game.laps);
        assertEquals(234, game.trackTiles.length);
        assertEquals(2, game.pixelsPerStep);
        assertEquals(game.backgroundImage.getHeight(), game.backgroundHeight);

        // background, water and buoy table indices, then the short before the track tiles
        int[][] faults = {{5, 2}, {6, 2}, {7, 1}, {12, 0}, {11, -1}};
        // Each pair sets the byte at one offset to one value in a fresh copy. DataInputStream
        // reads shorts big-endian, so -1 at offset 11 sets the sign bit and makes the short
        // negative.
        for (int[] fault : faults) {
            byte[] level = lagoon.clone();
            level[fault[0]] = (byte) fault[1];
            assertEquals(phone.string(13), load(loader, level));
        }
        // An empty resource name takes the run path, which must report string 13 as well.
        loader.resourceName = "";
        loader.run();
        assertEquals(phone.string(13), loader.message);
    }

    private static String load(LevelLoader loader, byte[] level) throws Exception {
        Method load = LevelLoader.class.getDeclaredMethod("loadLevel", DataInputStream.class);
        load.setAccessible(true);
        // Cleared first, so that a message left by an earlier load cannot be taken for this load's
        // result.
        loader.message = "";
        load.invoke(loader, new DataInputStream(new ByteArrayInputStream(level)));
        return loader.message;
    }

    @Test
    public void formatTimeGivesMinutesAndSeconds() throws Exception {
        GameScreen game = new Phone().game;
        // Milliseconds become whole minutes and seconds, with the remainder dropped: 59999 gives
        // 00:59, 75000 gives 01:15, and 6000000 gives 100 minutes, so minutes are not capped at
        // two digits.
        assertEquals("00:00", game.formatTime(0));
        assertEquals("00:59", game.formatTime(59999));
        assertEquals("01:15", game.formatTime(75000));
        assertEquals("10:05", game.formatTime(605000));
        assertEquals("100:00", game.formatTime(6000000));
    }
}
