/*
 * Checks the best-time tables that the MIDlet keeps, five entries per level: ranking and
 * insertion, the name dialog after a qualifying race, the scores view, clearing from the options,
 * and saving to and reading from the Options record store. Tests seed bestTimes and bestNames
 * directly and read results back from forms, fields or the record. Phone.restart exits to the
 * emulator's launcher and starts the MIDlet again with the in-memory record store kept, so the two
 * persistence tests see what the previous run saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void bestTimeIsSavedUnderANameInOrder() throws Exception {
        Phone phone = new Phone();
        // A time of 0 marks an empty slot, so a race time of at least 2000 ms lands in third
        // place.
        phone.midlet.bestTimes[0] = new long[] {1000, 2000, 0, 0, 0};
        phone.midlet.bestNames[0] = new String[] {"Ann", "Bob", "", "", ""};
        GameScreen game = phone.play(0);
        Form question = phone.drive(50);
        assertEquals(phone.string(16), question.getTitle());
        // The question form ends with a blank line and string 23; its command 17 opens the name
        // form titled string 25.
        assertTrue(phone.text(question).endsWith("\n\n" + phone.string(23)));
        phone.command(question, 17);
        Form name = phone.form(25);
        ((TextField) name.get(0)).setString("Cy");
        // Command 24 stores the typed name with the race time and shows the level's table titled
        // string 11.
        phone.command(name, 24);

        Form table = phone.form(11);
        // Each row is the place, a dot, the name and the formatted time; empty slots show no name
        // and 00:00.
        assertEquals("1.Ann 00:01\n2.Bob 00:02\n3.Cy " + game.formatTime(game.finalTime) + "\n4. 00:00\n5. 00:00\n", phone.text(table));
        assertEquals("Cy", phone.midlet.playerName);
        phone.command(table, 12);
        phone.menu();
    }

    @Test
    public void noAndBackInTheNameFormReturnToTheMenu() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        // The confirmation form can be raised directly. Command 18 on it, or command 17 followed
        // by command 5 on the name form, returns to the menu without storing a time.
        phone.midlet.showConfirmDialog("?");
        phone.command(phone.form(16), 18);
        phone.menu();
        phone.midlet.showConfirmDialog("?");
        phone.command(phone.form(16), 17);
        phone.command(phone.form(25), 5);
        phone.menu();
        assertEquals(0, phone.midlet.bestTimes[0][0]);
    }

    @Test
    public void scoresShowALevelsTopFiveUntilOptionsClearThem() throws Exception {
        Phone phone = new Phone();
        phone.midlet.bestTimes[0] = new long[] {61000, 62000, 63000, 64000, 65000};
        phone.midlet.bestNames[0] = new String[] {"A", "B", "C", "D", "E"};
        phone.select(phone.menu(), 1);
        phone.select(phone.await(List.class, phone.string(19), null), 0);
        Form scores = phone.form(11);
        assertEquals("1.A 01:01\n2.B 01:02\n3.C 01:03\n4.D 01:04\n5.E 01:05\n", phone.text(scores));
        phone.command(scores, 12);

        phone.select(phone.menu(), 2);
        List options = phone.await(List.class, phone.string(6), null);
        // Selecting entry 3 before saving clears every level's times, and the scores view then
        // shows five empty rows.
        options.setSelectedIndex(3, true);
        phone.command(options, 5);
        phone.select(phone.menu(), 1);
        phone.select(phone.await(List.class, phone.string(19), null), 0);
        assertEquals("1. 00:00\n2. 00:00\n3. 00:00\n4. 00:00\n5. 00:00\n", phone.text(phone.form(11)));
        for (long[] level : phone.midlet.bestTimes)
            assertArrayEquals(new long[5], level);
    }

    @Test
    public void stateIsReadBackAtTheNextStart() throws Exception {
        Phone phone = new Phone();
        phone.play(0);
        phone.command(phone.drive(50), 17);
        Form name = phone.form(25);
        ((TextField) name.get(0)).setString("Dee");
        phone.command(name, 24);
        long time = phone.game.finalTime;
        phone.command(phone.form(11), 12);
        phone.select(phone.menu(), 2);
        List options = phone.await(List.class, phone.string(6), null);
        options.setSelectedIndex(0, false);
        phone.command(options, 5);

        // restart keeps the record store, so everything checked below comes from what this run
        // saved.
        phone.restart();
        phone.select(phone.menu(), 2);
        options = phone.await(List.class, phone.string(6), null);
        assertFalse(options.isSelected(0));
        assertTrue(options.isSelected(1) && options.isSelected(2));
        phone.command(options, 5);
        phone.select(phone.menu(), 1);
        phone.select(phone.await(List.class, phone.string(19), null), 0);
        assertTrue(phone.text(phone.form(11)).startsWith("1.Dee " + phone.game.formatTime(time) + "\n"));
        // The named finish was first place, so it also unlocked the second level.
        assertEquals(2, phone.midlet.unlockedLevels);
        assertEquals("Dee", phone.midlet.playerName);
    }

    @Test
    public void rankForAndAddScoreKeepTheTableInOrder() throws Exception {
        GMIDlet midlet = new Phone().midlet;
        midlet.bestTimes[0] = new long[] {1000, 0, 0, 0, 0};
        // Zero slots count as empty: a 9000 ms time against a table holding only 1000 ranks 1, the
        // first empty slot.
        assertEquals(1, midlet.rankFor(0, 9000));
        midlet.bestTimes[0] = new long[] {1000, 2000, 3000, 4000, 5000};
        midlet.bestNames[0] = new String[] {"A", "B", "C", "D", "E"};
        assertEquals(0, midlet.rankFor(0, 500));
        // A tie goes after the equal time, so 2000 ranks 2, not 1. A time equal to the fifth of
        // five full entries gets -1, as does a level index past the table.
        assertEquals(2, midlet.rankFor(0, 2000));
        assertEquals(4, midlet.rankFor(0, 4500));
        assertEquals(-1, midlet.rankFor(0, 5000));
        assertEquals(-1, midlet.rankFor(midlet.bestTimes.length, 1));

        Method addScore = GMIDlet.class.getDeclaredMethod("addScore", int.class, String.class, long.class);
        addScore.setAccessible(true);
        // addScore inserts at the rank and shifts later entries down, dropping the fifth. Here
        // 2500 lands at index 2 and E's 5000 falls off; 500 then goes first and pushes out D.
        addScore.invoke(midlet, 0, "X", 2500L);
        assertArrayEquals(new long[] {1000, 2000, 2500, 3000, 4000}, midlet.bestTimes[0]);
        assertArrayEquals(new String[] {"A", "B", "X", "C", "D"}, midlet.bestNames[0]);
        addScore.invoke(midlet, 0, "F", 500L);
        assertArrayEquals(new long[] {500, 1000, 2000, 2500, 3000}, midlet.bestTimes[0]);
        assertArrayEquals(new String[] {"F", "A", "B", "X", "C"}, midlet.bestNames[0]);
        addScore.invoke(midlet, 0, "L", 2900L);
        assertArrayEquals(new long[] {500, 1000, 2000, 2500, 2900}, midlet.bestTimes[0]);
        // A time that cannot rank against a full table leaves both arrays unchanged.
        addScore.invoke(midlet, 0, "N", 9000L);
        assertArrayEquals(new long[] {500, 1000, 2000, 2500, 2900}, midlet.bestTimes[0]);
        assertArrayEquals(new String[] {"F", "A", "B", "X", "L"}, midlet.bestNames[0]);
    }

    @Test
    public void savedRecordIsReadBackFieldByField() throws Exception {
        Phone phone = new Phone();
        GMIDlet midlet = phone.midlet;
        // On a new start, all three switches are on, one level is unlocked and the name is empty.
        assertTrue(midlet.soundEnabled && midlet.backlightEnabled && midlet.vibrationEnabled);
        assertEquals(1, midlet.unlockedLevels);
        assertEquals("", midlet.playerName);
        phone.menu();

        midlet.soundEnabled = false;
        midlet.backlightEnabled = true;
        midlet.vibrationEnabled = false;
        midlet.unlockedLevels = 2;
        midlet.playerName = "Eve";
        midlet.bestTimes[1][4] = 123456;
        midlet.bestNames[1][4] = "Fay";
        midlet.saveOptions();
        // The record holds the three switches as booleans, then the unlocked count as an int and
        // the name as UTF. The best times follow as longs, starting with level 0's first slot,
        // which is still 0.
        DataInputStream record = Phone.record();
        assertFalse(record.readBoolean());
        assertTrue(record.readBoolean());
        assertFalse(record.readBoolean());
        assertEquals(2, record.readInt());
        assertEquals("Eve", record.readUTF());
        assertEquals(0, record.readLong());

        phone.restart();
        midlet = phone.midlet;
        assertFalse(midlet.soundEnabled);
        assertTrue(midlet.backlightEnabled);
        assertFalse(midlet.vibrationEnabled);
        assertEquals(2, midlet.unlockedLevels);
        assertEquals("Eve", midlet.playerName);
        // bestTimes[1][4] was set only in memory before saveOptions, so reading it back after
        // restart shows that the tables are saved with the options.
        assertEquals(123456, midlet.bestTimes[1][4]);
        assertEquals("Fay", midlet.bestNames[1][4]);
        assertEquals(0, midlet.bestTimes[0][0]);
        assertEquals("", midlet.bestNames[0][0]);
    }
}
