import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once under MicroEmulator's Headless host, as the phone would, and reaches
 * into it for the tests.
 */
final class Phone {
  private static Midlet midlet;

  static synchronized Midlet midlet() throws Exception {
    if (midlet == null) {
      Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
              && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
      midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  static Displayable current() throws Exception {
    return Display.getDisplay(midlet()).getCurrent();
  }

  /** Picks an item of the main screen as its select key does. */
  static void choose(int item) throws Exception {
    waitFor(() -> current() instanceof List);
    List list = (List) current();
    list.setSelectedIndex(item, true);
    midlet().commandAction(List.SELECT_COMMAND, list);
  }

  /** Picks Race or Tournament and returns the race it starts. */
  static RaceScreen startRace(int item) throws Exception {
    Midlet.frameDelay = 5;
    choose(item);
    waitFor(() -> current() instanceof RaceScreen);
    return (RaceScreen) current();
  }

  /** A single race, with the game thread stopped once the start lights are out. */
  static RaceScreen raceAfterLights() throws Exception {
    RaceScreen race = startRace(0);
    waitFor(() -> !race.paused);
    race.stopThread();
    Thread.sleep(50);
    return race;
  }

  static Car car(RaceScreen race, int id) throws Exception {
    return ((Car[]) get(race, "cars"))[id];
  }

  /** Leaves kind as the track's one field object, on tile (x, y). */
  static void onlyObject(Level level, int kind, int x, int y) {
    level.objectCount = 1;
    level.allocateObjects();
    level.setObject(0, kind, x, y);
  }

  static void press(RaceScreen race, int gameAction) {
    race.keyPressed(race.getKeyCode(gameAction));
  }

  static void release(RaceScreen race, int gameAction) {
    race.keyReleased(race.getKeyCode(gameAction));
  }

  /** Runs n frames of the race as its game loop does. */
  static void frames(RaceScreen race, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      call(race, "updateObjects");
    }
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Object get(Object target, String name) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(target, value);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }
}
