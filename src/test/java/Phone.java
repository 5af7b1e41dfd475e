import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window, through the emulator's own MIDlet class
 * loader, and plays it with the device's keys; each test of a subclass gets its own start. The
 * game's objects are reached by reflection.
 */
public class Phone {
    /**
     * The negative codes are the device's direction, select and soft keys. 50 and 52 are the
     * character codes of the keys 2 and 4.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_2 = 50, KEY_4 = 52;

    final Object midlet;
    final Object game;

    /**
     * The MIDlet of the previous test may still be current, so startup waits for a different
     * instance.
     */
    private static Object lastMidlet;

    /** Starts the game and waits for its main menu. */
    Phone() throws Exception {
        Headless.main(new String[] {"GameMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != lastMidlet
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"));
        midlet = lastMidlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> get(midlet, "gameScreen") != null);
        game = get(midlet, "gameScreen");
        // lastScene equal to 2 shows the menu has actually been entered, not just chosen.
        waitFor(() -> scene() == 2 && num(game, "lastScene") == 2);
    }

    /** Ends the game loop, as the main menu's exit does. */
    @After
    public void stop() {
        set(game, "exiting", Boolean.TRUE);
        waitFor(() -> get(game, "gameThread") == null);
    }

    /** Starts a new game from the main menu. */
    void newGame() throws Exception {
        press(DOWN);
        press(SELECT);
        waitFor(() -> scene() == 3);
        settle();
    }

    /** Walks from a new game's start through the doors of home and town to the sea. */
    void toSea() throws Exception {
        hold(DOWN, () -> mapId() == 3);
        goX(264);
        hold(UP, () -> mapId() == 5);
    }

    /** From the sea's arrival from town: boards, sails to the island's harbour, lands and goes in. */
    void sailToIsland() throws Exception {
        hold(UP, () -> num(player(), "kind") == 1);
        goX(520);
        hold(UP, () -> num(player(), "kind") == 0);
        goX(550);
        hold(UP, () -> mapId() == 6);
    }

    /** Walks or sails left or right until x is reached or passed. */
    void goX(int x) throws Exception {
        if (num(player(), "x") < x) hold(RIGHT, () -> num(player(), "x") >= x);
        else hold(LEFT, () -> num(player(), "x") <= x);
    }

    /** Walks or sails up or down until y is reached or passed. */
    void goY(int y) throws Exception {
        if (num(player(), "y") < y) hold(DOWN, () -> num(player(), "y") >= y);
        else hold(UP, () -> num(player(), "y") <= y);
    }

    /** Talks to the NPC in front of the player, paging with select until the talk ends. */
    void talk() throws Exception {
        press(SELECT);
        while (scene() == 7) press(SELECT);
    }

    /** Builds one of the game's objects in the game's class loader. */
    Object make(String className, int arg) throws Exception {
        // The game's classes live in the emulator's class loader, so they are loaded through it
        // instead of built with new.
        return midlet.getClass().getClassLoader().loadClass(className).getConstructor(int.class).newInstance(arg);
    }

    int scene() {
        return num(game, "scene");
    }

    Object player() {
        return get(game, "player");
    }

    Object map() {
        return get(game, "map");
    }

    int mapId() {
        return num(map(), "mapId");
    }

    /** Calls one of the game's own methods; for an int parameter pass an Integer. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The first method with the name and the argument count is taken, with no check of
        // parameter types.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The text that one of the game's drawing methods draws. */
    String drawnText(String method) throws Exception {
        final StringBuilder text = new StringBuilder();
        // Only drawString is recorded. Every other drawing call goes to Graphics' own methods.
        call(game, method, new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
        });
        return text.toString();
    }

    /** Presses a key for two frames, as a thumb does, and waits until the game has settled. */
    void press(int key) throws Exception {
        display().keyPressed(key);
        // The key event must reach the game before frames are counted, or the two frames could
        // pass before the press is seen.
        sync();
        frames(2);
        display().keyReleased(key);
        sync();
        // Settling after release lets any scene change the key caused finish before the next step.
        settle();
    }

    /** Holds a key until the condition holds, then releases it. */
    void hold(int key, BooleanSupplier until) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(until);
        } finally {
            display().keyReleased(key);
            sync();
            settle();
        }
    }

    /** Walks with a direction key as far as the player gets, and returns whether the player moved. */
    boolean walkToStop(int key) throws Exception {
        final int[] last = {-1, -1};
        final int[] still = {0};
        final int startX = num(player(), "x"), startY = num(player(), "y");
        hold(key, () -> {
            frames(1);
            int x = num(player(), "x"), y = num(player(), "y");
            // The walk ends after three frames in a row without movement, or when the scene leaves
            // the map (a door, talk or message).
            still[0] = (x == last[0] && y == last[1]) ? still[0] + 1 : 0;
            last[0] = x;
            last[1] = y;
            return still[0] >= 3 || scene() != 3;
        });
        return num(player(), "x") != startX || num(player(), "y") != startY;
    }

    /** Waits until the current scene has been entered and one more frame has run. */
    void settle() {
        // lastScene catches up with scene once the game has entered the scene.
        waitFor(() -> num(game, "lastScene") == scene());
        frames(1);
    }

    /** Waits for n frames of the game loop. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // frameStart changes once per frame, which is how each frame is counted.
            final long start = ((Long) get(game, "frameStart")).longValue();
            waitFor(() -> ((Long) get(game, "frameStart")).longValue() != start);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the display's event thread has handled every event sent before. */
    void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display display = display().getDisplay();
        display.callSerially(done::countDown);
        // A stalled event thread fails the test after 10 seconds instead of hanging.
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stalled");
    }

    static void waitFor(BooleanSupplier condition) {
        // Conditions are polled every 5 ms, and the wait fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the game");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String name) {
        // A field that does not hold an Integer fails with a ClassCastException.
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Superclasses are searched as well, so inherited private fields are found.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type.getName());
    }
}
