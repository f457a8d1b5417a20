import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, run on the real Midlet under the Headless emulator and driven
 * through its own key handling. The exit test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

  /**
   * Runs after every test, and j04 also calls it between its difficulties. It checks that the
   * midlet is still current because j10 has ended it. It clears the tournament first, and
   * showScreen(0) then stops the race thread, releases the race and shows the main list, so the
   * next test starts from there.
   */
  @After
  public void backToMainScreen() throws Exception {
    Midlet.tournament = null;
    if (MIDletBridge.getCurrentMIDlet() instanceof Midlet
        && Phone.current() instanceof RaceScreen) {
      Phone.midlet().showScreen( (byte) 0);
    }
  }

  @Test
  public void j01_startShowsTheMainScreen() throws Exception {
    Phone.midlet();
    List list = (List) Phone.current();
    assertEquals("Race", list.getString(0));
    assertEquals("Tournament", list.getString(1));
    assertEquals("Difficulty " + Midlet.difficulty, list.getString(2));
    assertEquals("Exit", list.getString(3));
    assertEquals(176, Midlet.screenWidth);
    assertEquals(220, Midlet.screenHeight);
  }

  @Test
  public void j02_singleRaceRunsLightsLapsAndResult() throws Exception {
    // Phone.startRace lowers frameDelay to 5 so that the whole race runs quickly. The race starts
    // paused and is unpaused only once lightState reaches 3.
    RaceScreen race = Phone.startRace(0);
    assertTrue(race.paused);
    Menu menu = (Menu) Phone.get(race, "menu");
    int[] laps = (int[]) Phone.get(race, "lapCounts");
    Phone.waitFor(() -> (Integer) Phone.get(race, "lightState") == 3 && !race.paused);
    // The cursor leaves 0 once the race opens its result page, node 20 or 22, after the player's
    // car has run all three laps.
    Phone.waitFor(() -> menu.cursor != 0);
    int result = menu.cursor;
    assertTrue("finish node " + result, result == 20 || result == 22);
    assertEquals(3, laps[0]);
    Phone.waitFor(() -> Phone.current() instanceof List);
  }

  @Test
  public void j03_playerSteersBrakesAndSpendsNitroAndWeapons() throws Exception {
    RaceScreen race = Phone.raceAfterLights();
    Car car = Phone.car(race, 0);
    // Puts the other car 400 px ahead and empties the track's and the field's objects, so nothing
    // the car meets changes its speed during the checks.
    Phone.car(race, 1).y = car.y - 400;
    ( (Level) Phone.get(race, "level")).objectCount = 0;
    Vector objects = (Vector) Phone.get(race, "objects");
    objects.removeAllElements();
    Phone.press(race, Canvas.DOWN);
    Phone.frames(race, 6);
    // Holding down stops the car, and for the next 4 frames it stays where it is; after release,
    // vspeed turns negative because forward is toward smaller y.
    assertEquals(0, car.vspeed);
    int y = car.y;
    Phone.frames(race, 4);
    assertEquals(y, car.y);
    Phone.release(race, Canvas.DOWN);
    Phone.frames(race, 4);
    assertTrue(car.vspeed < 0);

    int x = car.x;
    Phone.press(race, Canvas.LEFT);
    Phone.frames(race, 2);
    assertTrue(car.x < x);
    Phone.release(race, Canvas.LEFT);
    x = car.x;
    Phone.press(race, Canvas.RIGHT);
    Phone.frames(race, 4);
    assertTrue(car.x > x);
    Phone.release(race, Canvas.RIGHT);

    // With one unit of ammo, up spends it on nitro, and the boost is over within 40 frames.
    car.ammo = 1;
    Phone.press(race, Canvas.UP);
    Phone.frames(race, 1);
    assertEquals(0, car.ammo);
    assertTrue(car.boosting);
    Phone.frames(race, 40);
    assertFalse(car.boosting);
    Phone.release(race, Canvas.UP);

    // With one upgrade, fire launches a single weapon sprite whose kind is the car's type.
    car.upgrades = 1;
    objects.removeAllElements();
    Phone.press(race, Canvas.FIRE);
    Phone.frames(race, 30);
    Phone.release(race, Canvas.FIRE);
    assertEquals(0, car.upgrades);
    assertEquals(1, objects.size());
    assertEquals(car.type, ( (Sprite) objects.elementAt(0)).kind);
  }

  @Test
  public void j04_difficultyChangesWhatTheComputerSees() throws Exception {
    for (int difficulty = 1; difficulty <= 3; difficulty++) {
      // Each choice of item 2 steps difficulty by difficulty % 3 + 1, so at most three choices
      // reach the wanted level.
      while (Midlet.difficulty != difficulty) {
        Phone.choose(2);
      }
      assertEquals("Difficulty " + difficulty, ( (List) Phone.current()).getString(2));
      RaceScreen race = Phone.raceAfterLights();
      Level level = (Level) Phone.get(race, "level");
      Car ai = Phone.car(race, 1);
      // Sends the player's car far away and puts the computer's car at a fixed place, with one
      // kind 0 object as the only thing on the track.
      Phone.car(race, 0).y = 100;
      ai.x = 90;
      ai.y = 515;
      Vector objects = (Vector) Phone.get(race, "objects");
      objects.removeAllElements();
      Phone.onlyObject(level, 0, 7, 25);
      if (difficulty < 3) {
        // A rock 50 px ahead on the right is seen only from difficulty 3.
        assertEquals(3, Phone.call(race, "chooseAiAction", 1));
        // A pickup on the left is sought only from difficulty 2.
        objects.addElement(new Sprite(66, 495, 15, -1, 0, -1));
        // Difficulty 1 still answers 3 with the pickup present, while difficulty 2 answers 2.
        assertEquals(difficulty == 1 ? 3 : 2, Phone.call(race, "chooseAiAction", 1));
      }
      else {
        assertNotEquals(3, Phone.call(race, "chooseAiAction", 1));
        // the computer car lets go of its steering while the player steers right
        Phone.press(race, Canvas.RIGHT);
        // setCarState(1, -1) runs one step of the computer's car; its velX goes from 4 to 0 while
        // the player holds right.
        ai.velX = 4;
        Phone.call(race, "setCarState", 1, -1);
        assertEquals(0, ai.velX);
        Phone.release(race, Canvas.RIGHT);
      }
      backToMainScreen();
    }
  }

  @Test
  public void j05_trackTilesObjectsPickupsAndCollisions() throws Exception {
    RaceScreen race = Phone.raceAfterLights();
    Level level = (Level) Phone.get(race, "level");
    Car car = Phone.car(race, 0);
    Car other = Phone.car(race, 1);
    Vector objects = (Vector) Phone.get(race, "objects");
    assertEquals(18, Phone.get(race, "startX"));
    assertEquals(198, Phone.get(race, "goalX"));
    // tile 11 gets the centre strip of tile 4 over its overlay
    Image[] tiles = (Image[]) Phone.get(level, "tileImages");
    int[] strip = new int[1];
    int[] overlaid = new int[1];
    // Reads the single pixel at (8, 9) of each tile, with getRGB taking offset 0 and scan length
    // 1.
    tiles[4].getRGB(strip, 0, 1, 8, 9, 1, 1);
    tiles[11].getRGB(overlaid, 0, 1, 8, 9, 1, 1);
    assertEquals(strip[0], overlaid[0]);
    Sprite crossing = null;
    for (int i = 0; i < objects.size(); i++) {
      if ( ( (Sprite) objects.elementAt(i)).kind == 11) {
        crossing = (Sprite) objects.elementAt(i);
      }
    }
    // The map puts it on its row 26, below the 12 rows of the wrap band.
    assertEquals( (26 + 12) * 18, crossing.y);
    objects.removeAllElements();
    level.objectCount = 0;
    other.y = car.y - 250;

    // a rock damages and stops the car
    Phone.onlyObject(level, 5, 5, car.y / 18);
    car.x = 85;
    car.vspeed = -9;
    int y = car.y;
    Phone.frames(race, 1);
    assertEquals(3, car.state);
    assertTrue(car.fuel < 100);
    // y - car.y <= 4 checks that the hit stopped the car within the frame instead of letting it
    // move the full 9 px.
    assertTrue(y - car.y <= 4);
    level.objectCount = 0;

    // grass slows
    Phone.frames(race, 12);
    assertFalse(car.skidding);
    car.x = 3;
    Phone.frames(race, 1);
    assertTrue(car.skidding);

    // a shot of the other car hits and bursts
    int fuel = car.fuel;
    // Kind 5 moves up 20 px a frame in Sprite.isDone, so a shot 20 px below the car reaches car.y
    // in one frame and turns into burst kind 8.
    Sprite shot = new Sprite(car.x, car.y + 20, 5, 1, 0, 30);
    objects.addElement(shot);
    Phone.frames(race, 1);
    assertEquals(8, shot.kind);
    assertTrue(car.fuel < fuel);

    // a type 7 shot bursts on a car narrower than the burst, and the race goes on
    fuel = car.fuel;
    objects.removeAllElements();
    objects.addElement(new Sprite(car.x, car.y + 20, 7, 1, 0, 30));
    Phone.frames(race, 1);
    Sprite burst = (Sprite) objects.lastElement();
    assertTrue(burst.active);
    assertEquals(8, burst.kind);
    assertEquals(1, burst.owner);
    assertTrue(car.fuel < fuel);
    Phone.frames(race, 1);

    // a box turns into a pickup, and a pickup is taken
    Sprite box = new Sprite(150, car.y - 300, 8, 10, 0, 1);
    objects.addElement(box);
    Phone.frames(race, 1);
    assertTrue(box.active);
    assertTrue(box.kind >= 14);
    assertEquals(155, box.x);
    car.ammo = 2;
    // Taking kind 15 raises ammo from 2 to 4 and retires the pickup.
    Sprite ammo = new Sprite(car.x, car.y + 10, 15, -1, 0, -1);
    objects.addElement(ammo);
    Phone.frames(race, 1);
    assertEquals(4, car.ammo);
    assertFalse(ammo.active);

    // the crossing object turns at the right edge
    crossing.reset(level.widthPx - 10, car.y - 300, 11, -1, 0, -1);
    objects.addElement(crossing);
    Phone.frames(race, 1);
    assertEquals(1, crossing.phase);
    int x = crossing.x;
    Phone.frames(race, 1);
    assertTrue(crossing.x < x);

    // cars that touch both take damage
    car.fuel = 100;
    other.fuel = 100;
    // Puts the other car 10 px to the right of the player's car on the same y, so the two touch on
    // the next frame.
    other.x = car.x + 10;
    other.y = car.y;
    Phone.frames(race, 1);
    assertTrue(car.fuel < 100);
    assertTrue(other.fuel < 100);

    // a ramp makes the car airborne
    int row = car.y / 18 - 3;
    // Kind 3 goes three tile rows ahead, and the car is put 5 px above that row's top.
    car.y = row * 18 - 5;
    car.x = 85;
    car.vspeed = -9;
    Phone.onlyObject(level, 3, 5, row);
    Phone.frames(race, 1);
    assertEquals(2, car.state);
  }

  @Test
  public void j06_hudShowsWhatTheCarHolds() throws Exception {
    RaceScreen race = Phone.raceAfterLights();
    Car car = Phone.car(race, 0);
    // Points inside the health bar near its top (25 px from the bottom) and near its bottom (10
    // px); (35, 8) and (35, 26) are high and low points of the fuel bar.
    int healthX = Midlet.screenWidth - 20, healthY = Midlet.screenHeight - 25;
    int[] full = hud(race);
    assertEquals(barColour(), pixel(full, healthX, healthY));
    assertEquals(barColour(), pixel(full, 35, 8));
    // Half health and half fuel leave the upper points unfilled and the lower points filled.
    car.health = 500;
    car.fuel = 50;
    int[] half = hud(race);
    assertNotEquals(barColour(), pixel(half, healthX, healthY));
    assertEquals(barColour(), pixel(half, healthX, Midlet.screenHeight - 10));
    assertNotEquals(barColour(), pixel(half, 35, 8));
    assertEquals(barColour(), pixel(half, 35, 26));
  }

  private static int[] hud(RaceScreen race) {
    // Paints one full frame into an offscreen image, whose pixels are read as ARGB ints, row by
    // row.
    Image image = Image.createImage(Midlet.screenWidth, Midlet.screenHeight);
    race.paintScreen(image.getGraphics());
    int[] pixels = new int[Midlet.screenWidth * Midlet.screenHeight];
    image.getRGB(pixels, 0, Midlet.screenWidth, 0, 0, Midlet.screenWidth,
                 Midlet.screenHeight);
    return pixels;
  }

  private static int pixel(int[] pixels, int x, int y) {
    // Masks off the alpha byte so that colours compare as RGB.
    return pixels[y * Midlet.screenWidth + x] & 0xFFFFFF;
  }

  private static int barColour() throws Exception {
    // The top-left pixel of the bar image gives the colour that a filled bar shows.
    Image bars = Image.createImage("/images/IpribInd.png");
    int[] pixel = new int[1];
    bars.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  @Test
  public void j07_pauseMenuResumesSwitchesSoundOpensPagesAndLeaves() throws Exception {
    RaceScreen race = Phone.raceAfterLights();
    Menu menu = (Menu) Phone.get(race, "menu");
    int[] items = {4, 5, 9, 10};
    int[] pages = {7, 12, 17, 15};
    for (int i = 0; i < items.length; i++) {
      // Sends -6 as a raw key code rather than a game action; each round opens the pause menu this
      // way.
      race.keyPressed( -6);
      assertTrue(race.paused);
      while (menu.cursor != items[i]) {
        Phone.press(race, Canvas.DOWN);
      }
      // Fire on items 4, 5, 9 and 10 opens pages 7, 12, 17 and 15; a second fire closes the menu,
      // with cursor 0 and the race running again.
      Phone.press(race, Canvas.FIRE);
      assertEquals(pages[i], menu.cursor);
      Phone.press(race, Canvas.FIRE);
      assertEquals(0, menu.cursor);
      assertFalse(race.paused);
    }
    race.keyPressed( -6);
    Phone.press(race, Canvas.DOWN);
    assertEquals(3, menu.cursor);
    // Node 3 switches sound, so each fire flips Midlet.soundOn and calls togglePause.
    Phone.press(race, Canvas.FIRE);
    assertFalse(Midlet.soundOn);
    assertTrue(race.soundSuspended);
    Phone.press(race, Canvas.FIRE);
    assertTrue(Midlet.soundOn);
    // Two presses of up from node 3 reach node 13, and its fire leaves the race for the main
    // screen.
    Phone.press(race, Canvas.UP);
    Phone.press(race, Canvas.UP);
    assertEquals(13, menu.cursor);
    Phone.press(race, Canvas.FIRE);
    Phone.waitFor(() -> Phone.current() instanceof List);
  }

  @Test
  public void j08_tournamentRunsRacesAndEnds() throws Exception {
    RaceScreen race = Phone.startRace(1);
    // Tournament.opponent gives (0 + 1 + race) % 8, so the opponent is type 1 in race 0, then type
    // 2, and theme race % 4 gives track 1.
    assertEquals(1, Phone.car(race, 1).type);
    finishTournamentRace(race);
    RaceScreen next = (RaceScreen) Phone.current();
    assertEquals(1, Midlet.tournament.race);
    assertEquals(2, Phone.car(next, 1).type);
    assertEquals(1, ( (Level) Phone.get(next, "level")).trackId);

    // Jumping to the last race with 10 points makes evaluate run its final check and return 2, so
    // an Alert appears and the tournament is cleared.
    Midlet.tournament.race = Tournament.RACES - 1;
    Midlet.tournament.playerPoints = 10;
    finishTournamentRace(next);
    Phone.waitFor(() -> Phone.current() instanceof Alert);
    Alert won = (Alert) Phone.current();
    assertNull(Midlet.tournament);
    Field dismiss = Alert.class.getDeclaredField("defaultListener");
    dismiss.setAccessible(true);
    ( (CommandListener) dismiss.get(null)).commandAction(Alert.DISMISS_COMMAND, won);

    RaceScreen third = Phone.startRace(1);
    Phone.waitFor(() -> !third.paused);
    third.keyPressed( -6);
    // Up from the first pause item reaches the leave item; leaving ends the tournament, so
    // Midlet.tournament is null again.
    Phone.press(third, Canvas.UP);
    Phone.press(third, Canvas.FIRE);
    Phone.waitFor(() -> Phone.current() instanceof List);
    assertNull(Midlet.tournament);
  }

  /** Waits for the tournament page after the result, then goes on from it. */
  private static void finishTournamentRace(RaceScreen race) throws Exception {
    Menu menu = (Menu) Phone.get(race, "menu");
    // Node 26 is the tournament page after the result; fire goes to node 27, and fire again leaves
    // this race, either for the next one or for the Alert.
    Phone.waitFor(() -> menu.cursor == 26);
    Phone.press(race, Canvas.FIRE);
    assertEquals(27, menu.cursor);
    Phone.press(race, Canvas.FIRE);
    Phone.waitFor(() -> Phone.current() != race);
  }

  @Test
  public void j09_suspendedRaceWaitsForAKeyAfterResume() throws Exception {
    RaceScreen race = Phone.startRace(0);
    Phone.waitFor(() -> !race.paused);
    MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet());
    // pauseApp only sets Midlet.suspended; while it is set the car stays where it was.
    access.pauseApp();
    Car car = Phone.car(race, 0);
    int y = car.y;
    Thread.sleep(200);
    assertEquals(y, car.y);
    // startApp returns at once because the main list already exists, so the race stays on screen,
    // and the car waits for a key before it moves again.
    access.startApp();
    Thread.sleep(200);
    assertSame(race, Phone.current());
    assertEquals(y, car.y);
    race.keyPressed(race.getKeyCode(Canvas.FIRE));
    Phone.waitFor(() -> car.y != y);
  }

  @Test
  public void j10_exitQuits() throws Exception {
    // Item 3 runs destroyApp and notifyDestroyed, after which the emulator no longer holds a
    // Midlet as its current midlet.
    Phone.choose(3);
    Phone.waitFor(() -> ! (MIDletBridge.getCurrentMIDlet() instanceof Midlet));
  }
}
