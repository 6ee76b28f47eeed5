/*
 * Runs the menus, level selection, options and best-time table around a GameScreen canvas.
 * startApp reads a string table and the level count from bundled resources, builds the main menu,
 * restores saved options and scores from the "Options" record store, then shows the game and runs
 * it on a new thread. Each screen is built lazily into a field. commandAction finds the active
 * screen by testing isShown on each in a fixed order, then nulls the fields it used so the next
 * visit rebuilds them. GameScreen calls back into the public show methods and rankFor, and
 * saveOptions and loadOptions must handle fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GMIDlet extends MIDlet implements CommandListener {
    
    /**
     * Runs as a field initializer, so it is set before startApp. It is the leading short of
     * "/lvs", or 0 if that cannot be read. It sizes bestTimes and bestNames and the save and load
     * loops, so the stored record layout depends on it.
     */
    private final int levelCount = readLevelCount();
    private List mainMenu;
    private List pauseMenu;
    private List levelList;
    private List optionsList;
    private Command backCommand;
    private Command closeCommand;
    private Command saveCommand;
    private Command yesCommand;
    private Command noCommand;
    private Form messageForm;
    private Form helpForm;
    private Form confirmForm;
    private Form nameForm;
    private TextField nameField;
    /**
     * Set by showHelp. On close, 0 goes back to the main menu and 1 goes back to the game canvas.
     * Any other value only clears the help fields and leaves the form on screen.
     */
    private int helpMode;
    
    public Display display;
    private GameScreen game;
    /**
     * While true, picking a level in the level list shows that level's score table instead of
     * starting it. It is reset whenever the list is left.
     */
    public boolean viewingScores;
    public boolean soundEnabled;
    public boolean backlightEnabled;
    public boolean vibrationEnabled;
    /**
     * Levels whose index is below this value can be played or have their scores viewed. It
     * defaults to 1 when nothing is saved.
     */
    public int unlockedLevels;
    public String playerName = "";
    /**
     * Holds five times per level, best first, and 0 marks an empty slot; bestNames holds the
     * matching name at the same indices.
     */
    public long[][] bestTimes;
    public String[][] bestNames;
    /**
     * Loaded from "/st"; every menu, form and command label is taken from this table by index.
     */
    public String[] strings;
    
    public final void startApp() {
        Display currentDisplay = Display.getDisplay(this);
        
        // A current screen exists only when the app is resumed after a pause; in that case the
        // same screen is shown again and nothing is reloaded.
        if(currentDisplay.getCurrent() == null) {
            display = Display.getDisplay(this);
            viewingScores = false;
            
            // Five score slots per level. They start as 0 and "", which rankFor treats as empty.
            bestTimes = new long[levelCount][5];
            bestNames = new String[levelCount][5];
    
            for(int i = 0; i < levelCount; i++) {
                for(int j = 0; j < 5; j++) {
                    bestTimes[i][j] = 0;
                    bestNames[i][j] = "";
                }
            }
                        
            // Strings must be loaded before any screen is built because every label comes from the
            // table. loadOptions runs after the arrays are allocated because it fills them.
            loadStrings();
            createMainMenu();
            game = new GameScreen(this);
            loadOptions();
            display.setCurrent(game);
            (new Thread(game)).start();
        } else
            display.setCurrent(currentDisplay.getCurrent());
    }

    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
        // Nothing is saved here; options and scores are written by saveOptions whenever they
        // change.
        notifyDestroyed();
    }

    /**
     * Builds the list once and reuses it until commandAction nulls it. Entries at or beyond
     * unlockedLevels get the "/e" image instead of their own bytes, so with unlockedLevels 1 only
     * entry 0 shows its own image. Any exception stops appending, and the list keeps the entries
     * added so far.
     */
    public void showLevels(String[] levelNames, byte[][] images, boolean firstCall) {
        if(backCommand == null)
            backCommand = new Command(strings[5],
                    Command.BACK,
                    2);
        
        if(levelList == null) {
            levelList = new List(strings[19], Choice.IMPLICIT);
            
            try {
                if(levelNames != null && images != null)
                    for(int i = 0; i < levelNames.length; i++) {
                        if(i >= unlockedLevels) {
                            levelList.append(levelNames[i], Image.createImage("/e"));
                        } else
                            levelList.append(levelNames[i], Image.createImage(images[i], 0, images[i].length));
                    }
            } catch(Exception e) {
            }
        }
               
        // MIDP ignores addCommand for a command the screen already has, so calling this on a
        // reused list is harmless.
        levelList.addCommand(backCommand);
        levelList.setCommandListener(this);
        display.setCurrent(levelList);
    }
    
    public void showPauseMenu() {
        // The three entries are in the same order as the pause switch cases 0 to 2 in
        // commandAction. While pauseMenu is non-null, the message and options handlers return here
        // instead of to the main menu.
        if(pauseMenu == null) {
            pauseMenu = new List(strings[0], Choice.IMPLICIT);
            
            try {
                pauseMenu.append(strings[10], Image.createImage("/m"));
                pauseMenu.append(strings[2], Image.createImage("/p"));
                pauseMenu.append(strings[6], Image.createImage("/n"));
            } catch(Exception e) {
            }
        }
        
        if(backCommand == null)
            backCommand = new Command(strings[5],
                Command.BACK,
                2);
        
        pauseMenu.addCommand(backCommand);
        pauseMenu.setCommandListener(this);
        display.setCurrent(pauseMenu);
    }
    
    public void showConfirmDialog(String message) {
        if(yesCommand == null) 
            yesCommand = new Command(strings[17],
                    Command.SCREEN,
                    1);
        
        if(noCommand == null)
            noCommand = new Command(strings[18],
                    Command.BACK,
                    2);
        
        // The message is appended only when the form is first built. commandAction nulls
        // confirmForm after an answer, so the next call shows new text. Yes leads to name entry
        // and No leads to the main menu.
        if(confirmForm == null) {
            confirmForm = new Form(strings[16]);
            confirmForm.append(message);
            confirmForm.addCommand(yesCommand);
            confirmForm.addCommand(noCommand);
        }
        
        confirmForm.setCommandListener(this);
        display.setCurrent(confirmForm);
    }

    private final void showNameForm() {
        if(backCommand == null)
            backCommand = new Command(strings[5],
                    Command.BACK,
                    1);
        
        if(saveCommand == null)
            saveCommand = new Command(strings[24],
                    Command.SCREEN,
                    1);
        
        // The text field starts with the last saved playerName and takes at most 10 characters.
        if(nameForm == null) {
            nameForm = new Form(strings[25]); 
            
            if(nameField == null)
                nameField = new TextField(strings[25], playerName, 10, TextField.ANY);
            
            nameForm.append(nameField);
            nameForm.addCommand(backCommand);
            nameForm.addCommand(saveCommand);
        }
        
        nameForm.setCommandListener(this);
        display.setCurrent(nameForm);
    }
    
    /**
     * "/lvs" holds a short count, then that many UTF names, then for each level a short byte
     * length followed by that many image bytes. If reading fails, the arrays stay null or partly
     * filled, and showLevels appends nothing while either one is null.
     */
    private final void showLevelSelect() {
        String[] levelNames = null;
        byte[][] images = null;
        short len;
        short imageLength;
        DataInputStream in = null;
        
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/lvs"));
            levelNames = new String[len = in.readShort()];
            
            for(int i = 0; i < len; i++)
                levelNames[i] = in.readUTF();
            
            images = new byte[len][];
            
            for(int i = 0; i < len; i++) {
                images[i] = new byte[imageLength = in.readShort()];
                in.readFully(images[i], 0, imageLength);
            }
        } catch(Exception e) {
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                }
            }
        }
        
        showLevels(levelNames, images, true);
    }
    
    public final void returnToMenu() {
        // The game is released before the menu is shown. createMainMenu rebuilds the menu only
        // when it is null, which happens after main-menu case 0 nulls it to start a level.
        game.release();
        createMainMenu();
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
    }
    
    private final void createMainMenu() {

        // The six entries are in the same order as main-menu cases 0 to 5 in commandAction.
        if(mainMenu == null) {
            
            mainMenu = new List(strings[0], Choice.IMPLICIT);

            try {
                mainMenu.append(strings[1], Image.createImage("/s"));
                mainMenu.append(strings[27], Image.createImage("/z"));
                mainMenu.append(strings[6], Image.createImage("/n"));
                mainMenu.append(strings[2], Image.createImage("/p"));
                mainMenu.append(strings[3], Image.createImage("/h"));
                mainMenu.append(strings[4], Image.createImage("/e"));
            } catch(Exception e) {
            }
        }
    }

    public final void showHelp(String text, int mode) {
        helpMode = mode;
        
        if(closeCommand == null) 
            closeCommand = new Command(strings[12],
                    Command.SCREEN,
                    1);

        // Text is appended only when the form is built; the close handler nulls helpForm, so each
        // new help call shows its own text.
        if(helpForm == null) {
            helpForm = new Form(strings[11]);
            helpForm.append(text);
            helpForm.addCommand(closeCommand);
        }
        
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
    }

    private final void showOptions() {
        if(optionsList == null) {
            // In a MULTIPLE list, ticking entries fires no command, so the new values are read
            // only when Back is pressed. Entry 3 is an action rather than a setting, so it always
            // starts unticked.
            optionsList = new List(strings[6], Choice.MULTIPLE);
            // Indices 0 sound, 1 backlight, 2 vibration, 3 clear scores.
            optionsList.append(strings[8], null);
            optionsList.append(strings[7], null);
            optionsList.append(strings[9], null);
            optionsList.append(strings[28], null);
            optionsList.setSelectedIndex(0, soundEnabled);
            optionsList.setSelectedIndex(1, backlightEnabled);
            optionsList.setSelectedIndex(2, vibrationEnabled);
            optionsList.setSelectedIndex(3, false);
            
            if(backCommand == null)
                backCommand = new Command(strings[5],
                        Command.BACK,
                        2);
            
            optionsList.addCommand(backCommand);
        }
        
        optionsList.setCommandListener(this);
        display.setCurrent(optionsList);
    }
    
    private final void showMessage(int index, String message) {
        if(backCommand == null)
            backCommand = new Command(strings[5],
                    Command.BACK,
                    2);
        
        // The title string index and the text are fixed when the form is first built. Any command
        // on this form nulls messageForm afterwards.
        if(messageForm == null) {
            messageForm = new Form(strings[index]);
            messageForm.append(message);
        }
        
        messageForm.addCommand(backCommand);
        messageForm.setCommandListener(this);
        display.setCurrent(messageForm);
    }
    
    /* Count the number of levels defined. */
    private final int readLevelCount() {
        // Reads only the leading count short of "/lvs". The result stays 0 when the resource is
        // missing or unreadable.
        short len = 0;
        
        DataInputStream in = null;
        
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/lvs"));
            len = in.readShort();
        } catch(Exception e) {
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                }
            }
        }
        
        return len;
    }

    /**
     * Returns the first slot whose stored time is larger than the given time, or whose slot is
     * empty. It returns -1 when all five times are at most that time. For example, with
     * {40,55,0,0,0}, a time of 50 gives 1 and 60 gives 2. With {40,55,70,80,90}, a time of 95
     * gives -1. An equal time does not beat the stored one, so a tie ranks after it.
     */
    public final int rankFor(int levelIndex, long time) {
        int ret = -1;
        
        if(levelIndex < bestTimes.length)
            if(bestTimes != null)
                if(bestTimes[levelIndex] != null)
                    for(int i = 0; i < 5; i++)
                        if(time < bestTimes[levelIndex][i] || bestTimes[levelIndex][i] == 0) {
                            ret = i;
                            
                            break;
                        }
        
        return ret;
    }
    
    private final void showScores(int levelIndex) {
        String message = "";
        
        // Every one of the five lines is listed, empty slots included, as rank, dot, name, a space
        // and the time formatted by the game. Help mode 0 means closing this screen goes back to
        // the main menu.
        if(bestTimes != null && bestTimes[levelIndex] != null)
            for(int i = 0; i < 5; i++)
                message = message + (i + 1) + "." + bestNames[levelIndex][i] + " " + game.formatTime(bestTimes[levelIndex][i]) + "\n";
        else
            message = strings[26];
        
        showHelp(message, 0);
    }
    
    private final void addScore(int levelIndex, String name, long time) {
        int rank = rankFor(levelIndex, time);
        
        // Each entry below the rank moves down one slot, and the old slot 4 is dropped. For rank
        // 1, slot 4 takes slot 3, slot 3 takes slot 2 and slot 2 takes slot 1, then slot 1 gets
        // the new score. The table is saved at once.
        if(rank >= 0 && rank < 5) {
            for(int i = 4; i > rank; --i) {
                bestTimes[levelIndex][i] = bestTimes[levelIndex][i - 1];
                bestNames[levelIndex][i] = bestNames[levelIndex][i - 1];
            }
            
            bestTimes[levelIndex][rank] = time;
            bestNames[levelIndex][rank] = name;
            saveOptions();
        }
        
        // The score table is shown whether or not the time placed.
        showScores(levelIndex);
    }
    
    /**
     * Reads a short line count, then that many UTF strings, each followed by a newline. It returns
     * the lines read so far on failure, or "" if nothing could be read.
     */
    private String readTextResource(String resource) {
        String ret = "";
        short len;
        DataInputStream in = null;
        
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/" + resource));
            len = in.readShort();
            
            for(int i = 0; i < len; i++)
                ret = ret + in.readUTF() + "\n";
        } catch(Exception e) {
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                }
            }
        }
        
        return ret;
    }
    
    private final void loadStrings() {
        short len;
        strings = null;
        DataInputStream in = null;
        
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/st"));
            // The table uses the same count-then-UTF layout; strings stays null when the count
            // cannot be read.
            strings = new String[len = in.readShort()];
            
            for(int i = 0; i < len; i++)
                strings[i] = in.readUTF();
        } catch(Exception e) {
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                }
            }
        }
    }
    
    public final void saveOptions() {
        DataOutputStream out = null;
        ByteArrayOutputStream byteStream = null;
        RecordStore rs = null;
        byte[] data = null;
        
        try {
            // The store is deleted first so the new record is the only one, and the first record
            // of a fresh MIDP store has ID 1, which is the ID loadOptions reads.
            RecordStore.deleteRecordStore("Options");
        } catch(RecordStoreException e) {
        }
        
        try {
            rs = RecordStore.openRecordStore("Options", true);
            
            try {
                byteStream = new ByteArrayOutputStream();
                out = new DataOutputStream(byteStream);
                // The layout is three booleans, an int, the UTF player name, then levelCount times
                // five pairs of a long time and a UTF name in level-major order. loadOptions reads
                // exactly this sequence.
                out.writeBoolean(soundEnabled);
                out.writeBoolean(backlightEnabled);
                out.writeBoolean(vibrationEnabled);
                out.writeInt(unlockedLevels);
                out.writeUTF(playerName);
                
                for(int i = 0; i < levelCount; i++)
                    for(int j = 0; j < 5; j++) {
                        out.writeLong(bestTimes[i][j]);
                        out.writeUTF(bestNames[i][j]);
                    }

                // data is set only after every write succeeds.
                data = byteStream.toByteArray();
            } catch(Exception e) {
            } finally {
                try {
                    if(byteStream != null)
                        byteStream.close();
                } catch(IOException ie) {
                }
                
                try {
                    if(out != null)
                        out.close();
                } catch(IOException ie) {
                }
            }

            rs.addRecord(data, 0, data.length);
        } catch(RecordStoreException e) {
        } finally {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch(RecordStoreException re) {
                }
            }
        }
    }
    
    private final void loadOptions() {
        RecordStore rs = null;
        boolean exists = true;
        byte[] data = null;
        
        try {
            // The store is opened without creating it. A missing store raises a
            // RecordStoreException, so exists becomes false and the defaults below are used.
            rs = RecordStore.openRecordStore("Options", false);
            data = rs.getRecord(1);
        } catch(RecordStoreException e) {
            exists = false;
        } finally {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch(RecordStoreException e) {
                }
            }
            
            if(!exists) {
                try {
                    RecordStore.deleteRecordStore("Options");
                } catch(RecordStoreException e) {
                }
            }
        }
        
        if(data != null) {
            ByteArrayInputStream byteStream = null;
            DataInputStream in = null;
            
            try {
                byteStream = new ByteArrayInputStream(data);
                in = new DataInputStream(byteStream);
                soundEnabled = in.readBoolean();
                backlightEnabled = in.readBoolean();
                vibrationEnabled = in.readBoolean();
                unlockedLevels = in.readInt();
                playerName = in.readUTF();
                
                // If levelCount is larger than when the record was saved, reading stops at end of
                // data. Fields already read keep their values, and the remaining slots keep the 0
                // and "" set in startApp.
                for(int i = 0; i < levelCount; i++)
                    for(int j = 0; j < 5; j++) {
                        bestTimes[i][j] = in.readLong();
                        bestNames[i][j] = in.readUTF();
                    }
            } catch(IOException e) {
            } finally {
                try {
                    if(byteStream != null)
                        byteStream.close();
                } catch(Exception e) {
                }

                try {
                    if(in != null)
                        in.close();
                } catch(Exception e) {
                }
            }
        } else {
            // These defaults apply on first run or when the record cannot be read.
            backlightEnabled = true;
            soundEnabled = true;
            vibrationEnabled = true;
            unlockedLevels = 1;
            playerName = "";
        }
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // The branches are tested in order and the first screen found shown handles the command.
        // Each branch nulls the fields it used so those screens are rebuilt fresh next time.
        if(mainMenu != null && mainMenu.isShown() && command == List.SELECT_COMMAND) {
            switch(mainMenu.getSelectedIndex()) {
                case 0:
                    // mainMenu is nulled so that it no longer matches while a level runs;
                    // returnToMenu rebuilds it.
                    mainMenu = null;
                    showLevelSelect();
                    break;
                    
                case 1:
                    viewingScores = true;
                    showLevelSelect();
                    break;
                    
                case 2:
                    showOptions();
                    break;
                    
                case 3:
                    showMessage(2, readTextResource("he"));
                    break;
                    
                case 4:
                    showMessage(3, readTextResource("ab"));
                    break;
                    
                case 5:
                    destroyApp(true);
                    break;
            }
        } else if(messageForm != null && messageForm.isShown()) {
            // A message can come from the main menu or the pause menu. A non-null pauseMenu means
            // it came from pause, so control goes back there.
            if(pauseMenu != null)
                showPauseMenu();
            else {
                returnToMenu();
                backCommand = null;
            }
            
            messageForm = null;
        } else if(levelList != null && levelList.isShown()) {
            if(command == List.SELECT_COMMAND) {
                int selectedIndex = levelList.getSelectedIndex();

                // Entries for locked levels are ignored, and the list stays on screen.
                if(selectedIndex < unlockedLevels) {
                    if(viewingScores) {
                        viewingScores = false;
                        showScores(selectedIndex);
                        backCommand = null;
                        levelList = null;
                    } else {
                        // start loading the chosen level
                        game.phase = 3;
                        // The game receives the entry's displayed text rather than its index, then
                        // a new thread runs it.
                        game.levelName = levelList.getString(selectedIndex);
                        display.setCurrent(game);
                        (new Thread(game)).start();
                        backCommand = null;
                        levelList = null;
                    }
                }
            } else {
                // Any command other than selection leaves the list and returns to the main menu.
                viewingScores = false;
                backCommand = null;
                levelList = null;
                returnToMenu();
            }
        } else if(optionsList != null && optionsList.isShown() && backCommand != null && command == backCommand) {
            soundEnabled = optionsList.isSelected(0);
            backlightEnabled = optionsList.isSelected(1);
            vibrationEnabled = optionsList.isSelected(2);
            
            // The clear-scores entry wipes every level's table before the save, so the cleared
            // scores are written.
            if(optionsList.isSelected(3))
                for(int i = 0; i < levelCount; i++)
                    for(int j = 0; j < 5; j++) {
                        bestTimes[i][j] = 0;
                        bestNames[i][j] = "";
                    }
            
            saveOptions();
            
            if(pauseMenu != null) {
                showPauseMenu();
            } else {
                returnToMenu();
                backCommand = null;
            }
            
            optionsList = null;
        } else if(pauseMenu != null && pauseMenu.isShown()) {
            // Selection picks a pause action. Any other command resumes the game by showing the
            // canvas again, without starting a new thread.
            if(command == List.SELECT_COMMAND)
                switch(pauseMenu.getSelectedIndex()) {
                    case 0:
                        backCommand = null;
                        pauseMenu = null;
                        returnToMenu();
                        break;
                        
                    case 1:
                        showMessage(2, readTextResource("he"));
                        break;
                        
                    case 2:
                        showOptions();
                        break;
                }
            else {
                backCommand = null;
                pauseMenu = null;
                display.setCurrent(game);
            }
        } else if(confirmForm != null && confirmForm.isShown()) {
            if(yesCommand != null && command == yesCommand)
                showNameForm();
            else {
                returnToMenu();
            }
            
            yesCommand = null;
            noCommand = null;
            confirmForm = null;
        } else if(nameForm != null && nameForm.isShown()) {
            // The score goes in row game.levelIndex - 1 with the game's finalTime. addScore then
            // shows the table, whose close leads to the main menu.
            if(saveCommand != null && command == saveCommand) {
                playerName = nameField.getString();
                addScore(game.levelIndex - 1, playerName, game.finalTime);
            } else {
                returnToMenu();
            }
            
            saveCommand = null;
            backCommand = null;
            nameField = null;
            nameForm = null;
        } else if(helpForm != null && helpForm.isShown()) {
            // Only the close command acts here, and helpMode chooses where to go next.
            if(closeCommand != null && command == closeCommand) {
                switch(helpMode) {
                    case 0:
                        returnToMenu();
                        break;
                        
                    case 1:
                        display.setCurrent(game);
                        break;
                }
                
                closeCommand = null;
                helpForm = null;
            }
        }
    }
}
