import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start: the main screen, single races and the tournament. Car 0 is the player's,
 * car 1 the computer's.
 */
public final class Midlet
    extends MIDlet
    implements CommandListener {
  public static int screenWidth, screenHeight, centerX, centerY, cameraBaseY;
  public static int frameDelay = 50;
  /** 1 to 3: how well the computer's car drives. */
  public static int difficulty = 2;
  public static boolean soundOn = true, suspended, loading;
  public static TextWriter text;
  /** The game's text; lineIndex and stringIndex are where its sections start. */
  public static String[] strings;
  public static int lineIndex = 0, stringIndex = 20, lineGap = 4;
  /** The running tournament, null in a single race. */
  public static Tournament tournament;
  public static Image iconA, iconB, background, hudFrameSource, signSheet;
  private static final Random random = new Random();
  private static final int PLAYER_TYPE = 0;
  private static final byte LEVEL = 1, LAPS = 3;

  public String[] toggleLabels = {
      "ON", "OFF"};
  private final Image[] portraits = new Image[8];
  private List mainScreen;
  private RaceScreen race;

  /**
   * A number between a and b, both included, whichever of the two is larger.
   */
  public static int randomInt(int a, int b) {
    return Math.min(a, b) + random.nextInt(Math.abs(b - a) + 1);
  }

  protected void startApp() {
    if (mainScreen != null) {
      return;
    }
    GameCanvas canvas = new GameCanvas() {
      public void paintScreen(Graphics g) {}
    };
    canvas.setFullScreen(true);
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    cameraBaseY = screenHeight * 3 / 5;
    text = new TextWriter();
    try {
      iconA = Image.createImage("/images/iconA.png");
      iconB = Image.createImage("/images/iconB.png");
      background = Image.createImage("/images/back.png");
      hudFrameSource = Image.createImage("/images/frame.png");
      signSheet = Image.createImage("/images/signs.png");
      for (int i = 0; i < portraits.length; i++) {
        portraits[i] = Image.createImage("/chars/p" + i + ".png");
      }
    }
    catch (IOException e) {
      System.out.println("ERROR: Lost image! " + e);
    }
    mainScreen = new List("RACE", List.IMPLICIT);
    mainScreen.append("Race", null);
    mainScreen.append("Tournament", null);
    mainScreen.append("Difficulty " + difficulty, null);
    mainScreen.append("Exit", null);
    mainScreen.setCommandListener(this);
    Display.getDisplay(this).setCurrent(mainScreen);
  }

  protected void pauseApp() {
    suspended = true;
  }

  protected void destroyApp(boolean unconditional) {
    if (race != null) {
      race.stopThread();
    }
  }

  public void commandAction(Command c, Displayable d) {
    int item = mainScreen.getSelectedIndex();
    if (item == 0) {
      tournament = null;
      startRace();
    }
    else if (item == 1) {
      tournament = new Tournament();
      startRace();
    }
    else if (item == 2) {
      difficulty = difficulty % 3 + 1;
      mainScreen.set(2, "Difficulty " + difficulty, null);
    }
    else {
      destroyApp(true);
      notifyDestroyed();
    }
  }

  /**
   * A single race is against a random type on a random theme, a tournament race against its
   * next opponent on the next theme.
   */
  private void startRace() {
    int opponent = randomInt(0, 7);
    int theme = randomInt(0, 3);
    if (tournament != null) {
      opponent = tournament.opponent(PLAYER_TYPE);
      theme = tournament.race % 4;
    }
    race = new RaceScreen(this, portraits[PLAYER_TYPE], portraits[opponent]);
    race.setupGame(LEVEL, theme, LAPS, PLAYER_TYPE, opponent);
    Display.getDisplay(this).setCurrent(race);
    race.startThread();
  }

  /**
   * Leaves the race for screen 0, 2 or 47 (the main screen; 47 also ends a tournament), 50 (the
   * tournament's next race) or 52 (the tournament is won).
   */
  public void showScreen(byte screen) {
    race.stopThread();
    race.releaseResources();
    if (screen == 50) {
      startRace();
      return;
    }
    Display display = Display.getDisplay(this);
    if (screen == 52) {
      display.setCurrent(new Alert(null, "TOURNAMENT WON", null, AlertType.INFO),
                         mainScreen);
    }
    else {
      display.setCurrent(mainScreen);
    }
    if (screen == 47 || screen == 52) {
      tournament = null;
    }
  }
}
