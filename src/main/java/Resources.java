import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Platform helper: texts of the current language, screen size, key mapping, the canvas's soft
 * commands, records, resource streams, application settings and the sound state.
 * <p>
 * Texts come from the UTF-8 pack /lang/&lt;code&gt;.txt with lines "id=text"; the languages are
 * listed in /lang/languages.txt with lines "code=name". A text keeps the two characters backslash
 * and n as they are; the menus break lines there.
 */
public final class Resources {
    /**
     * Soft commands as {command id, label text id, phase}. Phase 0 goes forward or confirms, 1 is
     * any other action, 2 goes back or cancels, 3 leaves the current place.
     */
    private static final int[][] COMMANDS = {
            {0, 70, 0},     // select
            {1, 71, 0},     // OK
            {2, 72, 0},     // yes
            {4, 74, 0},     // change
            {5, 75, 2},     // back
            {6, 76, 3},     // exit the game
            {7, 77, 2},     // no
            {9, 79, 1},     // in-game menu
            {10, 80, 2},    // done
            {11, 81, 2},    // cancel
            {12, 82, 0},    // next
            {13, 83, 3},    // leave to the menu above
            {14, 84, 0},    // skip
            {15, 85, 0},    // continue after a pause
            {20, 90, 0},    // open the link
            {27, 86, 1},    // hints
            {28, 88, 2},    // stop guessing
            {29, 91, 0},    // update the café
            {30, 93, 0},    // register
            {102, 87, 0}    // banner action; its label is usually set by setCommandLabel
    };

    /**
     * Text id of "Off", the first volume label; the other labels are the levels 1 to 5.
     */
    private static final int VOLUME_OFF_TEXT = 118;

    private static String[][] languages;
    private static int languageIndex = -1;
    private static String[] texts;

    private static Vector shownCommands = new Vector();
    private static Hashtable commandIds = new Hashtable();
    private static Hashtable labelOverrides = new Hashtable();

    private static int musicId = -1;
    private static int musicLoops;
    private static boolean musicPlaying;
    private static int soundId = -1;
    private static int musicVolume = 5;
    private static int sfxVolume = 5;

    private static int imageKey;
    private static int imageFrame;
    private static Image keptImage;
    private static int imageFlags;

    private Resources() {
    }

    /**
     * Gives text id of the current language, or "" for an id the pack does not hold. The first
     * call loads language 0 when no language was loaded yet.
     */
    public static String getText(int id) {
        if (texts == null) {
            loadLanguage(0);
        }
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    /**
     * Replaces each placeholder {i} with args[i]; a null argument gives an empty string and a
     * placeholder without an argument stays as it is. Example: "{0} has {1}" with {"Ann", "3"}
     * gives "Ann has 3".
     */
    public static String formatText(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        int pos = 0;
        while (true) {
            int open = text.indexOf('{', pos);
            int close = (open < 0) ? -1 : text.indexOf('}', open);
            if (close < 0) {
                out.append(text.substring(pos));
                return out.toString();
            }
            int index = -1;
            try {
                index = Integer.parseInt(text.substring(open + 1, close));
            } catch (NumberFormatException e) {
            }
            if (index >= 0 && index < args.length) {
                out.append(text.substring(pos, open));
                if (args[index] != null) {
                    out.append(args[index]);
                }
            } else {
                out.append(text.substring(pos, close + 1));
            }
            pos = close + 1;
        }
    }

    /**
     * Code of the current language, for example "en".
     */
    public static String getLanguage() {
        if (texts == null) {
            loadLanguage(0);
        }
        return getLanguages()[languageIndex][1];
    }

    /**
     * The shipped languages as {name, code}, in the order of /lang/languages.txt.
     */
    public static String[][] getLanguages() {
        if (languages == null) {
            Vector lines = readPairs("/lang/languages.txt");
            languages = new String[lines.size()][];
            for (int i = 0; i < languages.length; i++) {
                String[] pair = (String[]) lines.elementAt(i);
                languages[i] = new String[]{pair[1], pair[0]};
            }
        }
        return languages;
    }

    /**
     * Makes language index (a row of getLanguages) the current one and reads its text pack.
     * Commands queued later get the new labels.
     */
    public static void loadLanguage(int index) {
        String code = getLanguages()[index][1];
        Vector lines = readPairs("/lang/" + code + ".txt");
        int max = -1;
        int[] ids = new int[lines.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt(((String[]) lines.elementAt(i))[0]);
            if (ids[i] > max) {
                max = ids[i];
            }
        }
        String[] table = new String[max + 1];
        for (int i = 0; i < ids.length; i++) {
            table[ids[i]] = ((String[]) lines.elementAt(i))[1];
        }
        texts = table;
        languageIndex = index;
    }

    /**
     * Reads a UTF-8 resource of "key=value" lines. Empty lines and lines starting with # are
     * skipped; the value is kept exactly, leading spaces included.
     */
    private static Vector readPairs(String path) {
        Vector pairs = new Vector();
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return pairs;
        }
        String all;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            all = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return pairs;
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            if (line.length() > 0 && line.charAt(0) != '#' && eq > 0) {
                pairs.addElement(new String[]{line.substring(0, eq).trim(), line.substring(eq + 1)});
            }
            start = end + 1;
        }
        return pairs;
    }

    public static int getWidth() {
        return BaseCanvas.instance.getWidth();
    }

    public static int getHeight() {
        return BaseCanvas.instance.getHeight();
    }

    /**
     * Height kept free at the bottom for the soft-key bar. The commands are lcdui Commands, which
     * the phone shows outside the canvas, so nothing needs to be kept free.
     */
    public static int getBarHeight() {
        return 0;
    }

    /**
     * Keypad character code of a canvas key: '0' to '9', '*' and '#' stay as they are, and the
     * game actions up, down, left, right and fire give '2', '8', '4', '6' and '5'. Any other code,
     * a command id included, is returned unchanged.
     */
    public static int getKeyCode(int canvasKey) {
        if ((canvasKey >= Canvas.KEY_NUM0 && canvasKey <= Canvas.KEY_NUM9)
                || canvasKey == Canvas.KEY_STAR || canvasKey == Canvas.KEY_POUND) {
            return canvasKey;
        }
        int action = 0;
        try {
            action = BaseCanvas.instance.getGameAction(canvasKey);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            default:
                return canvasKey;
        }
    }

    /**
     * Digit 0 to 9 entered by a canvas key, -1 for every other key. The arrow keys enter nothing,
     * so in Bits' direct input mode they move the cursor.
     */
    public static int getKeyAction(int canvasKey) {
        if (canvasKey >= Canvas.KEY_NUM0 && canvasKey <= Canvas.KEY_NUM9) {
            return canvasKey - Canvas.KEY_NUM0;
        }
        return -1;
    }

    /**
     * Characters a keypad key types in text entry: mode 0 gives the digit only, mode 1 the letters
     * followed by the digit. Null for a key that types nothing, such as the arrows or fire.
     */
    public static String getKeyBinding(int key, int mode) {
        if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) {
            return null;
        }
        if (mode == 0) {
            return String.valueOf((char) key);
        }
        String[] letters = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        return letters[key - Canvas.KEY_NUM0];
    }

    private static int[] findCommand(int commandId) {
        for (int i = 0; i < COMMANDS.length; i++) {
            if (COMMANDS[i][0] == commandId) {
                return COMMANDS[i];
            }
        }
        return null;
    }

    /**
     * Role of a soft command: 0 forward, 1 other, 2 back, 3 leave (see COMMANDS); 1 for an
     * unknown id.
     */
    public static int getKeyPhase(int commandId) {
        int[] entry = findCommand(commandId);
        return (entry == null) ? 1 : entry[2];
    }

    /**
     * Removes every soft command from the canvas.
     */
    public static void clearEvents() {
        for (int i = 0; i < shownCommands.size(); i++) {
            BaseCanvas.instance.removeCommand((Command) shownCommands.elementAt(i));
        }
        shownCommands.removeAllElements();
        commandIds.clear();
    }

    /**
     * Adds soft command commandId to the canvas; slot 0 (positive) or 1 (negative) becomes the
     * command priority, and the phase picks the lcdui command type. A negative id stands for an
     * empty slot and adds nothing, and a command already shown is not added twice.
     */
    public static void queueEvent(int commandId, int slot) {
        if (commandId < 0) {
            return;
        }
        for (int i = 0; i < shownCommands.size(); i++) {
            if (getCommandId((Command) shownCommands.elementAt(i)) == commandId) {
                return;
            }
        }
        int[] entry = findCommand(commandId);
        String label = (String) labelOverrides.get(new Integer(commandId));
        if (label == null) {
            label = (entry == null) ? "" : getText(entry[1]);
        }
        int type;
        switch ((entry == null) ? 1 : entry[2]) {
            case 0:
                type = Command.OK;
                break;
            case 2:
                type = Command.BACK;
                break;
            case 3:
                type = Command.EXIT;
                break;
            default:
                type = Command.SCREEN;
        }
        Command command = new Command(label, type, slot);
        shownCommands.addElement(command);
        commandIds.put(command, new Integer(commandId));
        BaseCanvas.instance.addCommand(command);
    }

    /**
     * Gives command commandId this label instead of its text, from its next queueEvent on.
     */
    public static void setCommandLabel(int commandId, String label) {
        labelOverrides.put(new Integer(commandId), label);
    }

    /**
     * Id of a command queued by queueEvent, -1 for any other command.
     */
    public static int getCommandId(Command command) {
        Integer id = (Integer) commandIds.get(command);
        return (id == null) ? -1 : id.intValue();
    }

    /**
     * Application property "Setting-index" of the MIDlet: 1 and 2 are numbers, 8 the default phone
     * number, 10 a link or "nolink", 13 the server's root URL ending in "/". Null when not set.
     */
    public static String getSetting(int index) {
        return BaseCanvas.getMidlet().getAppProperty("Setting-" + index);
    }

    /**
     * Contents of the record store recordName, null when it does not exist or is empty.
     */
    public static byte[] loadData(String recordName) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            if (store.getNumRecords() > 0) {
                data = store.enumerateRecords(null, null, false).nextRecord();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Stores data as the only record of recordName; null deletes the store.
     */
    public static void saveData(String recordName, byte[] data) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
        if (data == null) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stream of the classpath resource /res/id, null when it is missing.
     */
    public static DataInputStream openStream(int id) {
        InputStream in = Resources.class.getResourceAsStream("/res/" + id);
        return (in == null) ? null : new DataInputStream(in);
    }

    // There is no sound art, so the sound calls only keep their state and play nothing.

    public static void playSound(int id, int loops) {
        if (sfxVolume > 0) {
            soundId = id;
        }
    }

    public static void playMusic(int id, int loops) {
        musicId = id;
        musicLoops = loops;
        musicPlaying = musicVolume > 0;
    }

    public static void stopMusic() {
        musicPlaying = false;
    }

    /**
     * Takes up the current music again after stopMusic.
     */
    public static void resumeSounds() {
        musicPlaying = musicId != -1 && musicVolume > 0;
    }

    /**
     * Volume as an index of getVolumeLabels, 0 being off.
     */
    public static void setMusic(int volume) {
        musicVolume = volume;
        if (volume == 0) {
            musicPlaying = false;
        }
    }

    public static void setSfx(int volume) {
        sfxVolume = volume;
    }

    /**
     * Labels of the volume choice: off, then the levels 1 to 5.
     */
    public static String[] getVolumeLabels() {
        return new String[]{getText(VOLUME_OFF_TEXT), "1", "2", "3", "4", "5"};
    }

    /**
     * Asks for a repaint before a blocking call. It does not wait for the paint: the frame loop
     * holds the canvas while a part runs, so waiting here would block for good. The progress
     * screen was already painted in the frame that showed it.
     */
    public static void showProgress() {
        BaseCanvas.instance.repaint();
    }

    /**
     * Frees what can be freed before a memory-hungry step such as a native form.
     */
    public static void releaseCache() {
        System.gc();
    }

    /**
     * With true the canvas becomes the current displayable again. With false nothing is needed:
     * the caller shows its own displayable in place of the canvas.
     */
    public static void setCanvasActive(boolean active) {
        if (active) {
            BaseCanvas.showDisplayable(BaseCanvas.instance);
        }
    }

    /**
     * Keeps an image for the soft-key bar (Bits gives command 27 its icon). lcdui commands show
     * only their labels, so the image is kept but not drawn.
     */
    public static void setImage(int key, int frame, Image image, int flags) {
        imageKey = key;
        imageFrame = frame;
        keptImage = image;
        imageFlags = flags;
    }
}
