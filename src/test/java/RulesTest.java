/*
 * Unit tests for car physics, rectangle overlap, resource line reading, sprite timers and motion,
 * tournament outcomes and menu navigation. The phone setup and one shared Level are built once
 * before any test runs. Each test makes its own cars, sprites, tournaments or menus. The menu test
 * logs the overridden callbacks into a buffer, so the order of navigation calls can be checked.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: Car's tick, Collision, Sprite, Tournament and Menu navigation.
 */
public class RulesTest {
  /**
   * Built once in startPhone and passed to every Car the tests create.
   */
  private static Level level;

  @BeforeClass
  public static void startPhone() throws Exception {
    // Runs before the Level is constructed, so the Level and every later Car are made after the
    // phone setup.
    Phone.midlet();
    level = new Level(12, 52, 1, 0);
  }

  @Test
  public void drivingDrainsHealthAFrameAndDamageCostsFuel() {
    Car car = new Car(level, 0, 4, 40);
    // Twenty forward-accelerated frames take health from 1000 to 981, so one of the twenty updates
    // costs no health.
    for (int i = 0; i < 20; i++) {
      car.accelY = -GameConstants.forwardAccel[car.type];
      car.update();
    }
    assertEquals(1, car.state);
    assertEquals(1000 - 19, car.health);
    // A hit of 10 on a type 0 car moves state to 3 and leaves fuel at 90. On a type 5 car the same
    // hit leaves armor at 94 and fuel at 97.
    car.takeDamage(10);
    assertEquals(3, car.state);
    assertEquals(90, car.fuel);
    Car armored = new Car(level, 5, 4, 40);
    armored.takeDamage(10);
    assertEquals(94, armored.armor);
    assertEquals(97, armored.fuel);
  }

  @Test
  public void aStalledCarComesToRestAndOnlyABypassingBumpStopsIt() {
    Car car = new Car(level, 0, 4, 40);
    car.vspeed = -3;
    // A bump with false leaves vspeed at -3. Only the call with true zeroes it.
    car.bumpBy(5, false);
    assertEquals( -3, car.vspeed);
    car.bumpBy(5, true);
    assertEquals(0, car.vspeed);
    // With stall set, forty forward-accelerated frames still bring a vspeed of -9 down to 0.
    car.vspeed = -9;
    car.stall = 1;
    for (int i = 0; i < 40; i++) {
      car.accelY = -GameConstants.forwardAccel[car.type];
      car.update();
    }
    assertEquals(0, car.vspeed);
  }

  @Test
  public void nitroNeedsAmmoAndWeaponsWaitForTheirTimer() {
    Car car = new Car(level, 0, 4, 40);
    // With no ammo, impulse(30, true) does not reach state 4, but impulse(20, false) does.
    car.ammo = 0;
    car.impulse(30, true);
    assertFalse(car.state == 4);
    car.impulse(20, false);
    assertEquals(4, car.state);
    // A second honk fails right away but succeeds after ten updates. Clearing stateTimer allows
    // one more honk, then the next one fails, and upgrades stays 0.
    assertTrue(car.startHonk());
    assertFalse(car.startHonk());
    for (int i = 0; i < 10; i++) {
      car.update();
    }
    assertTrue(car.startHonk());
    car.stateTimer = 0;
    assertTrue(car.startHonk());
    car.stateTimer = 0;
    assertFalse(car.startHonk());
    assertEquals(0, car.upgrades);
  }

  @Test
  public void aSkidOfMinusOneLastsUntilTheDamageEnds() {
    Car car = new Car(level, 0, 4, 40);
    // A slow of -1 keeps the car skidding through fifty frames. takeDamage(0) followed by ten
    // updates ends the skid.
    car.slow( -1);
    for (int i = 0; i < 50; i++) {
      car.accelY = -GameConstants.forwardAccel[car.type];
      car.update();
    }
    assertTrue(car.skidding);
    car.takeDamage(0);
    for (int i = 0; i < 10; i++) {
      car.update();
    }
    assertFalse(car.skidding);
  }

  @Test
  public void rectanglesOverlapOnlyWhenTheyShareAPixel() {
    // A rectangle starting at x=10 only touches one spanning 0..9, so the far edge is exclusive.
    // At 9,9 they share one pixel.
    assertFalse(Collision.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
    assertFalse(Collision.overlaps(0, 0, 10, 10, 0, 10, 10, 10));
    assertTrue(Collision.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
    assertTrue(Collision.overlaps(0, 0, 30, 30, 10, 10, 2, 2));
    assertTrue(Collision.overlaps( -50, 0, 50, 100, -1, 5, 4, 4));
    Car car = new Car(level, 0, 4, 40);
    // The last column of the car, at x + width - 1, still overlaps. The column at x + width does
    // not.
    assertTrue(Collision.overlaps(car, car.x + car.width - 1, car.y, 5, 5));
    assertFalse(Collision.overlaps(car, car.x + car.width, car.y, 5, 5));
  }

  @Test
  public void readLinesGivesTheLinesOfAResourceAndNoneOfAMissingOne() {
    // The first line of msg.txt is empty. A missing resource gives an empty array rather than
    // null.
    String[] lines = Collision.readLines("/msg.txt");
    assertEquals("", lines[0]);
    assertEquals("lap", lines[1]);
    assertEquals("<ch0>", lines[3]);
    assertEquals(0, Collision.readLines("/missing.txt").length);
  }

  @Test
  public void aSpriteRunsOutItsTimerUnlessItIsMinusOne() {
    // With a last argument of 2, the first isDone returns false and the second returns true and
    // deactivates the sprite.
    Sprite box = new Sprite(0, 0, 8, 10, 0, 2);
    assertFalse(box.isDone());
    assertTrue(box.isDone());
    assertFalse(box.active);
    Sprite pickup = new Sprite(0, 0, 15, -1, 0, -1);
    for (int i = 0; i < 1000; i++) {
      assertFalse(pickup.isDone());
    }
    assertTrue(pickup.active);
  }

  @Test
  public void shotsFlyBoomerangsReturnAndPickupsUseTheirCell() {
    // One isDone moves a type 1 sprite from y 500 to 480, while a type 0 sprite stays put and is
    // drawn in the background.
    Sprite shot = new Sprite(0, 500, 1, 0, 0, 30);
    shot.isDone();
    assertEquals(480, shot.y);
    Sprite mine = new Sprite(0, 500, 0, 0, 0, 30);
    mine.isDone();
    assertEquals(500, mine.y);
    assertFalse(mine.foreground);
    assertTrue(shot.foreground);
    // After twenty steps a type 6 sprite is back at its starting y of 500.
    Sprite boomerang = new Sprite(0, 500, 6, 0, 0, 500);
    for (int i = 0; i < 20; i++) {
      boomerang.isDone();
    }
    assertEquals(500, boomerang.y);
    assertEquals(11, new Sprite(0, 0, 30, -1, 0, -1).frame);
    Sprite upgrade = new Sprite(0, 0, 17 + 2, -1, 0, -1);
    assertEquals(5, upgrade.frame);
    assertEquals(20, upgrade.width());
    assertEquals(GameConstants.widths[8], box().width());
    assertEquals(GameConstants.heights[8], box().height());
  }

  /**
   * Builds a fresh sprite on each call, so the two size checks never share state.
   */
  private static Sprite box() {
    return new Sprite(0, 0, 8, 10, 0, 5);
  }

  @Test
  public void tournamentIsLostWonOrGoesOn() {
    Tournament tournament = new Tournament();
    // The first race against opponent 1 evaluates to 1. After reset the opponent is 2 and that
    // race evaluates to 0.
    assertEquals(1, tournament.opponent(0));
    assertEquals(1, tournament.evaluate(1, 30, 3, 1));
    tournament.reset();
    assertEquals(2, tournament.opponent(0));
    assertEquals(0, tournament.evaluate(2, 0, 0, 3));

    Tournament last = new Tournament();
    // On the final race the same result as before evaluates to 2, while a weaker one evaluates to
    // 0.
    last.race = Tournament.RACES - 1;
    assertEquals(2, last.evaluate(7, 30, 3, 1));
    Tournament behind = new Tournament();
    behind.race = Tournament.RACES - 1;
    assertEquals(0, behind.evaluate(7, 10, 1, 3));
  }

  @Test
  public void menuMovesAmongVisibleSiblingsAndSelects() {
    final StringBuffer calls = new StringBuffer();
    GameCanvas canvas = new GameCanvas() {
      public void paintScreen(Graphics g) {}
    };
    Menu menu = new Menu(canvas) {
      public void togglePause() {
        calls.append("toggle ");
      }

      public void selectNode() {
        calls.append("select" + cursor + " ");
      }

      public void paintNode(Graphics g) {}

      public void moveCursor(int node) {
        calls.append("move" + node + " ");
      }
    };
    // init logs move2. The four downs then log 3, 4, 5 and 9, so the fourth down jumps from 5 to
    // 9.
    menu.init(null, 2, "/gamemenu.txt", "/gamemenu.str", true);
    menu.handleKey(KeyMapper.down, 0);
    menu.handleKey(KeyMapper.down, 0);
    menu.handleKey(KeyMapper.down, 0);
    menu.handleKey(KeyMapper.down, 0);
    assertEquals(9, menu.cursor);
    // Up from node 2 lands on 13, and up from node 6 lands on 28.
    menu.goTo(2);
    menu.handleKey(KeyMapper.up, 0);
    assertEquals(13, menu.cursor);
    menu.goTo(6);
    menu.handleKey(KeyMapper.up, 0);
    assertEquals(28, menu.cursor);
    assertEquals(2, menu.indentOf(7));

    // Fire on node 3 flips Midlet.soundOn and calls togglePause. softLeft flips it back and calls
    // togglePause again.
    boolean sound = Midlet.soundOn;
    menu.goTo(3);
    menu.handleKey(KeyMapper.fire, 0);
    assertEquals(!sound, Midlet.soundOn);
    menu.handleKey(KeyMapper.softLeft, 0);
    assertEquals(sound, Midlet.soundOn);
    menu.goTo(2);
    // softRight on node 2 calls selectNode with the cursor at 2.
    menu.handleKey(KeyMapper.softRight, 0);
    assertEquals("move2 move3 move4 move5 move9 move2 move13 move6 move28 move3 toggle toggle "
                 + "move2 select2 ", calls.toString());

    // After init with false, up from node 2 leaves the cursor at 2.
    menu.init(null, 2, "/gamemenu.txt", "/gamemenu.str", false);
    menu.handleKey(KeyMapper.up, 0);
    assertEquals(2, menu.cursor);
  }
}
