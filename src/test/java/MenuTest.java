/*
 * Drives the game's start, main menu, options, help, about and exit screens through Phone, which
 * boots the MIDlet in a headless emulator and picks list entries and commands the way a user
 * would. Labels and titles are checked by index into the MIDlet's string table, so each test
 * compares against whatever texts the game loads. Each test starts a fresh Phone, and several
 * finish by awaiting the main menu again to prove that the path returns there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest {

    @Test
    public void startShowsTheSplashesThenTheMainMenu() throws Exception {
        long start = System.currentTimeMillis();
        Phone phone = new Phone();
        List menu = phone.menu();
        // Phone.menu is reached only after the splashes, so at least 7000 ms must have passed
        // since the MIDlet started.
        assertTrue(System.currentTimeMillis() - start >= 7000);
        // Menu position i is labelled with string items[i]; for example position 2 carries string
        // 6, which is also the title of the options list that it opens.
        int[] items = {1, 27, 6, 2, 3, 4};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(phone.string(items[i]), menu.getString(i));
            assertNotNull(menu.getImage(i));
        }
    }

    @Test
    public void optionsAreSavedAndShownAgain() throws Exception {
        Phone phone = new Phone();
        phone.select(phone.menu(), 2);
        List options = phone.await(List.class, phone.string(6), null);
        // On a new start, the first three entries begin selected.
        assertTrue(options.isSelected(0) && options.isSelected(1) && options.isSelected(2));
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(2, false);
        // Command 5 saves the choices, and the record keeps the first three entries as booleans in
        // list order, so it reads false, true, false.
        phone.command(options, 5);

        DataInputStream record = Phone.record();
        assertFalse(record.readBoolean());
        assertTrue(record.readBoolean());
        assertFalse(record.readBoolean());
        phone.select(phone.menu(), 2);
        // Passing the previous list as other forces a wait for a newly built options list rather
        // than the old one.
        options = phone.await(List.class, phone.string(6), options);
        assertFalse(options.isSelected(0));
        assertTrue(options.isSelected(1));
        assertFalse(options.isSelected(2));
        assertFalse(options.isSelected(3));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturnsToTheMenu() throws Exception {
        Phone phone = new Phone();
        String[] resources = {"he", "ab"};
        for (int i = 0; i < 2; i++) {
            phone.select(phone.menu(), 3 + i);
            Form form = phone.form(2 + i);
            DataInputStream in = Phone.resource(resources[i]);
            StringBuilder text = new StringBuilder();
            // Each text resource starts with a short line count followed by that many UTF strings,
            // and the form shows them with a newline after each.
            for (int line = in.readShort(); line > 0; line--)
                text.append(in.readUTF()).append('\n');
            assertEquals(text.toString(), phone.text(form));
            phone.command(form, 5);
        }
        phone.menu();
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.select(phone.menu(), 5);
        // Exit must hand control back to the emulator's launcher MIDlet.
        Phone.until("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
        Phone phone = new Phone();
        Field sounds = GameScreen.class.getDeclaredField("sounds");
        Field playing = GameScreen.class.getDeclaredField("currentPlayer");
        sounds.setAccessible(true);
        playing.setAccessible(true);
        // The canvas holds its five sound players in a private array, read here by reflection.
        Object[] players = (Object[]) sounds.get(phone.game);
        assertEquals(5, players.length);

        phone.select(phone.menu(), 2);
        List options = phone.await(List.class, phone.string(6), null);
        options.setSelectedIndex(0, false);
        phone.command(options, 5);
        GameScreen game = phone.play(0);
        // Sound was switched off before the race, so no player ever becomes current.
        assertNull(playing.get(game));

        // sound back on from the pause menu; the finish plays sound 3
        game.keyPressed(-4);
        List pause = phone.await(List.class, phone.string(0), null);
        phone.select(pause, 2);
        options = phone.await(List.class, phone.string(6), null);
        options.setSelectedIndex(0, true);
        phone.command(options, 5);
        phone.command(phone.await(List.class, phone.string(0), options), 5);
        phone.racing();
        phone.drive(50);
        // After the race finishes with sound on, the fourth of the five players is current and
        // running.
        assertSame(players[3], playing.get(game));
        assertEquals(Player.STARTED, ((Player) players[3]).getState());
    }
}
