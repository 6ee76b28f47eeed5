import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Starts the game in MicroEmulator's headless host and acts on its screens as a user does. */
final class Phone {
    private static final long WAIT = 60000;

    GMIDlet midlet;
    /** The game canvas, shown first with the splash images. */
    GameScreen game;

    Phone() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GMIDlet"});
        midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
        game = await(GameScreen.class, null, null);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    String string(int index) {
        return midlet.strings[index];
    }

    /** Waits until a screen of this type, with this title if one is given, is shown and is not other. */
    <T extends Displayable> T await(Class<T> type, String title, Displayable other) throws InterruptedException {
        Displayable[] shown = new Displayable[1];
        until(type.getName() + " " + title, () -> {
            Displayable d = shown[0] = current();
            return type.isInstance(d) && d.isShown() && d != other && (title == null || title.equals(d.getTitle()));
        });
        return type.cast(shown[0]);
    }

    List menu() throws InterruptedException {
        List menu = await(List.class, string(0), null);
        while (menu.size() != 6)
            menu = await(List.class, string(0), menu);
        return menu;
    }

    Form form(int title) throws InterruptedException {
        return await(Form.class, string(title), null);
    }

    void select(List list, int index) {
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /** Chooses the command labelled with this string on the shown screen. */
    void command(Displayable screen, int label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen))
            if (((Command) c).getLabel().equals(string(label))) {
                midlet.commandAction((Command) c, screen);
                return;
            }
        throw new AssertionError("no command " + string(label) + " on " + screen.getTitle());
    }

    String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    /** Plays the level at this list position and returns once its race runs. */
    GameScreen play(int level) throws Exception {
        select(menu(), 0);
        select(await(List.class, string(19), null), level);
        return racing();
    }

    GameScreen racing() throws InterruptedException {
        until("the race", () -> game.state == 1 && game.isShown());
        return game;
    }

    /** Holds the key until the race ends, then waits for the result's form. */
    Form drive(int key) throws InterruptedException {
        finish(key);
        return await(Form.class, null, null);
    }

    /** Holds the key until the race ends. */
    void finish(int key) throws InterruptedException {
        until("the finish", () -> {
            game.keyPressed(key);
            return game.state != 1;
        });
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean())
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited for " + what);
            else
                Thread.sleep(20);
    }

    /** Exits from the main menu and starts the game again from the host's launcher, keeping the record store. */
    void restart() throws Exception {
        Launcher.addMIDletEntry(new MIDletEntry(string(0), GMIDlet.class));
        try {
            MIDlet old = midlet;
            select(menu(), 5);
            until("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
            Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
            until("its list", () -> Display.getDisplay(launcher).getCurrent() instanceof List);
            Displayable list = Display.getDisplay(launcher).getCurrent();
            until("its list shown", list::isShown);
            launcher.commandAction(List.SELECT_COMMAND, list);
            until("the next start", () -> MIDletBridge.getCurrentMIDlet() instanceof GMIDlet && MIDletBridge.getCurrentMIDlet() != old);
            midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
            game = await(GameScreen.class, null, null);
        } finally {
            Launcher.removeMIDletEntries();
        }
    }

    /** The record that the game saves, to be read field by field. */
    static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Options", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    /** A resource of the game as its readers see it. */
    static DataInputStream resource(String name) {
        return new DataInputStream(GMIDlet.class.getResourceAsStream("/" + name));
    }
}
