/*
 * Runs a two-car race on a track that wraps vertically, with car 0 driven by the keys and car 1 by
 * a scoring AI. setupGame loads images, builds an in-game Menu subclass and calls loadLevel to
 * read the map, then leaves the race paused for the start lights. The run loop started by
 * startThread calls updateObjects each frame to age sprites, spawn bonuses, apply input or AI
 * actions, resolve collisions and count laps. paintScreen draws the track, sprites, cars and HUD,
 * or the menu whenever menu.cursor is not 0. Key handlers only set held flags that updateObjects
 * reads, while the paused flag, the camera and the objects sprite pool are shared by all of these
 * paths.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Class control car movements,track and background drawing
 * (direction, drawing of sprites), and menu.
 */
public final class RaceScreen
    extends GameCanvas
    implements Runnable {
  /**
   * Result code from Midlet.tournament.evaluate at the end of a tournament race; the menu's node
   * type 60 maps 0, 1 and 2 to screens 47, 50 and 52.
   */
  private int tourResult;
  /**
   * addScore adds event points for car 0 and for any car contact; at a tournament finish the score
   * gains 10 per human point and drops to 0 when the human earned none.
   */
  public int score;
  private Midlet midlet;
  /**
   * run keeps looping only while this field still holds its own thread, so setting it to null or
   * starting another thread ends the old loop at its next check; volatile makes that write visible
   * to the loop thread.
   */
  private volatile Thread gameThread = null;
  /**
   * stopThread stores startTime as now minus elapsedTime, and startThread turns it back into
   * elapsedTime as now minus startTime, so the pair carries time across a stop and a restart.
   */
  private long startTime;
  private long elapsedTime;

  /**
   * Top-left corner of the view in level pixels; drawing subtracts it from every world position,
   * and updateCamera keeps it inside the level width and wraps it vertically.
   */
  private int cameraX, cameraY;
  /**
   * Set by keyPressed and cleared by keyReleased or clearInput; updateObjects reads them once per
   * frame to pick car 0's single action.
   */
  private boolean leftHeld, rightHeld, nitroHeld, brakeHeld, fireHeld;
  /**
   * While paused is true the run loop skips updateObjects and runs the start lights or the finish
   * screens instead; soundSuspended records that the music was paused so showNotify or the menu
   * can restart it.
   */
  public boolean paused, soundSuspended;
  private Level level;
  public String musicPath;
  private SoundPlayer musicPlayer;
  /**Left and right road bounds*/
  private int startX, goalX;


  /**
   * objects is a pool that obtainSprite reuses by the active flag, so entries are added here but
   * not removed; pendingObjects holds the sprites that finished during one updateObjects pass and
   * is emptied at its end.
   */
  private Vector objects, pendingObjects;
  /**
   * Index 0 is the car driven by the keys, index 1 the car driven by chooseAiAction; the per-car
   * arrays below use the same index.
   */
  private Car[] cars;

  /**Race messages*/
  private String[] messages;
  /**
   * Index in messages of the "<chN>" tag line for each car's type; the lines for that car follow
   * its tag.
   */
  private int[] messageIndexes = new int[2];

  /**
   * Track pixels per progress-bar step, worked out in setupGame so that a whole race moves the
   * marker across the bar.
   */
  private int lapTime;
  private Menu menu;
  /**
   * Frames spent on a finish screen; the run loop settles the result once it passes 60.
   */
  private int frameCounter;
  /**
   * Frames left before updateObjects may spawn the next random bonus.
   */
  private int spawnCooldown = 150;

  /**AI look-ahead width and distance by difficulty*/
  private final int[] probeWidths = new int[] {
      -1, 10, 15, 20};
  /**
   * Index 0 of both tables holds -1 and chooseAiAction indexes them with Midlet.difficulty, so
   * that value is expected to be 1 to 3.
   */
  private final int[] probeDistances = new int[] {
      -1, 30, 45, 60};

  /**
   * Per-probe scores and rectangles for chooseAiAction: index 0 is the left probe, 1 the centre
   * one and 2 the right one; the arrays are refilled on every call.
   */
  private int[] scores = new int[3];
  private int[] hitX = new int[3];
  private int[] hitY = new int[3];
  private int[] hitWidth = new int[3];

  /**
   * While pendingAction is not -1, updateObjects counts actionCountdown down each frame and clears
   * the action when it reaches 0; resuming from the menu clears it at once.
   */
  private byte pendingAction = -1;
  private int actionCountdown;

  /**Graphic interface elements */
  public Image hudLeft, hudRight, hudSprites, hudFrame, damageIcon, progressBar;
  /**
   * Height of the progress bar image, also used as the side of each square car marker cut from it.
   */
  public int progressHeight = 0;

  /**
   * lapsIcons is the digit strip read by drawLapMarks; pointIcon is the arrow drawn by
   * drawOffscreenIndicator.
   */
  public Image lapsIcons, pointIcon;
  /**
   * Anchor of the lap counter, 11 px in from the right edge and 6 px below the top of the right
   * HUD image.
   */
  private int lapsX, lapsY;
  /**
   * Size of the arrow icon; pointOffset is half its width and is subtracted when the arrow is
   * placed.
   */
  public int pointWidth = 0;
  public int pointHeight = 0;
  public int pointOffset = 0;

  /**Cars images */
  public Image[] carImages = {
      null, null};
  /**Animation frames for car images */
  private int[] animFrames = {
      0, 0};
  /**
   * Frames left for each car's portrait frame; when the timer is 0, updateObjects puts animFrames
   * back to frame 0.
   */
  private int[] animTimers = {
      0, 0};
  /**Lap target, laps of cars, finish line crossing and finish line position*/
  private int lapTarget;
  /**
   * Lap count per car, raised in moveCar each time the car passes finishY with its crossed flag
   * set.
   */
  private int[] lapCounts = {
      0, 0};
  /**
   * Set again when the car wraps past the top and cleared when a lap is counted, so one lap counts
   * per loop.
   */
  private boolean[] crossedFlags = {
      true, true};
  /**
   * Pixel row of the finish line, set by loadLevel from tile 12 in the copied top band.
   */
  private int finishY;
  /**Images and dimension of three traffic lights */
  private Image lightsImage;
  /**
   * Defaults only: setupGame replaces them with the lights image size and half the width of the
   * lamp sheet, which drawLights reads as two frames side by side.
   */
  private int lightsWidth = 86, lightsHeight = 32, lightFrameSize = 24;
  private Image lightsSheet;
  /**
   * lightState counts 0 to 3 while the race is held: the run loop raises it every 11 frames, and
   * at 3 it drops both light images and unpauses the race.
   */
  private int lightState = 0, lightTimer = 0;
  /**Object images */
  private Image[] sprites;
  /**Progress bar layout and lap progress of cars*/
  private int progressWidth = 0;
  /**
   * Half of progressWidth, used so the markers start at the left end of the drawn track.
   */
  private int progressMid = 0;
  /**
   * lapsDone counts progress steps of lapTime pixels and doubles as each marker's pixel offset on
   * the bar; lapProgress holds the pixels left in the current step.
   */
  private int[] lapsDone = {
      0, 0};
  private int[] lapProgress = {
      0, 0};

  /**
   * Stores the midlet and the two portrait strips used by drawCarPanel; the race itself is built
   * later by setupGame, and Midlet.loading stays true until then so keyPressed does not clear
   * Midlet.suspended meanwhile.
   */
  public RaceScreen(Midlet midlet, Image carImg1, Image carImg2) {
    this.midlet = midlet;
    Midlet.loading = true;
    setFullScreen(true);
    frameCounter = 0;
    carImages[0] = carImg1;
    carImages[1] = carImg2;

  }

  /**
   * Sets up a race: messages, images, in-game menu, level, camera,
   * progress bar and music.
   */

  public final void setupGame(byte levelName, int levelTheme, byte lapsQty,
                              int playerType, int opponentType) {
    // A redraw is requested before loading starts and again once it ends.
    requestRedraw();
    objects = new Vector();
    pendingObjects = new Vector();
    // Tags are matched before upper-casing; after toUpperCase no line would equal "<ch" + type.
    // messageIndexes[0] follows playerType, the type given to cars[0].
    messages = Collision.readLines("/msg.txt");
    for (int i = 0; i < messages.length; i++) {
      if (messages[i].compareTo("<ch" + playerType + ">") == 0) {
        messageIndexes[0] = i;
      }
      if (messages[i].compareTo("<ch" + opponentType + ">") == 0) {
        messageIndexes[1] = i;
      }
      messages[i] = messages[i].toUpperCase();

    }
    // moveCar compares each car's lap count with this value to end the race.
    lapTarget = lapsQty;
    try {
      // Slots follow drawObjects: 0 and 1 hold the images for the sprites fired by the player's
      // and the opponent's types, 8 the image for kind 8, 11 the track's own object and 14 the
      // pickup sheet; types 2 and 3 get no image in slot 0 or 1, since fireWeapon spawns no sprite
      // for them.
      sprites = new Image[15];
      hudLeft = Image.createImage("/images/Iprib0.png");
      hudRight = Image.createImage("/images/Iprib1.png");
      hudSprites = Image.createImage("/images/IpribInd.png");
      progressBar = Image.createImage("/images/Iprogr.png");
      lapsIcons = Image.createImage("/images/Ilaps.png");
      pointIcon = Image.createImage("/images/Ipoint.png");
      sprites[11] = Image.createImage("/images/" + Level.trackCodes[levelTheme] +
                                      "_obj11.png");
      lightsImage = Image.createImage("/images/svet.png");
      lightsSheet = Image.createImage("/images/lights.png");
      if (playerType != 2 && playerType != 3) {
        sprites[0] = Image.createImage("/images/sp" + playerType + ".png");
      }
      if (opponentType != 2 && opponentType != 3) {
        sprites[1] = Image.createImage("/images/sp" + opponentType + ".png");
      }
      sprites[8] = Image.createImage("/images/sp8.png");

      damageIcon = Image.createImage("/images/Idmg.png");
      // The lap counter sits 11 px in from the right edge.
      lapsX = Midlet.screenWidth - 9 - 2;
      lapsY = Midlet.screenHeight - hudRight.getHeight() + 6;
      progressHeight = progressBar.getHeight();
      pointWidth = pointIcon.getWidth();
      pointHeight = pointIcon.getHeight();
      pointOffset = pointWidth / 2;
      // hudFrame and the sign sheet are taken from Midlet rather than loaded from resources.
      hudFrame = Midlet.hudFrameSource;

      sprites[14] = Midlet.signSheet;
      lightsWidth = lightsImage.getWidth();
      lightsHeight = lightsImage.getHeight();
      // Half the sheet width is one lamp frame, selected by lightState 0 or 1 in drawLights.
      lightFrameSize = lightsSheet.getWidth() / 2;
      // The menu is an anonymous Menu subclass whose overrides read and write this screen's
      // fields, such as paused and soundSuspended; setting its cursor back to 0 returns
      // paintScreen and keyPressed to the race.
      menu = new Menu(this) {
        {
          init(midlet, 0, "/gamemenu.txt", "/gamemenu.str", true);
        }

        // Follows Midlet.soundOn rather than flipping a state: with sound on it restarts
        // musicPath, otherwise it pauses the player.
        public final void togglePause() {
          if (Midlet.soundOn) {
            System.out.println("resumed");
            musicPlayer.play(musicPath);
            soundSuspended = false;
          }
          else {
            musicPlayer.pause();
            System.out.println("paused");
            soundSuspended = true;
          }

        }

        // Node type 50 resumes the race: held keys and the pending action are cleared so stale
        // input does not act, and cursor 0 shows the race again; types 112 to 115 jump to the
        // fixed nodes 7, 12, 17 and 15.
        public final void selectNode() {
          if (nodeTypes[cursor] == 50) {
            paused = false;
            clearInput();
            clearPendingAction();
            menu.cursor = 0;
          }
          else if (nodeTypes[cursor] == 112) {
            goTo(7);
          }
          else if (nodeTypes[cursor] == 113) {
            goTo(12);
          }
          else if (nodeTypes[cursor] == 114) {
            goTo(17);
          }
          else if (nodeTypes[cursor] == 115) {
            goTo(15);
          }

          else if (nodeTypes[parents[cursor]] == 61) {
            // Any child of a type 61 node moves on to the next node index; this test comes before
            // the type 60 check, so a type 60 child of such a node also just advances.
            goTo(++cursor);
          }
          else if (nodeTypes[cursor] == 60) {
            // next stays 0 for any tourResult other than 0, 1 or 2, so showScreen then gets screen
            // 0.
            int next = 0;
            System.out.println("tourResult=" + tourResult);
            switch (tourResult) {
              case 0:
                next = 47;
                break;
              case 1:
                next = 50;
                break;
              case 2:
                next = 52;
                break;

            }
            midlet.showScreen( (byte) next);
          }
          else {
            System.out.println("Unknown node type:" + nodeTypes[cursor]);
          }
        }

        // Painting depends on the parent node's type: under node 1 the sibling list is drawn, type
        // 117 draws a title, 55 to 57 a result icon and label, 61 the option page, and anything
        // else only prints debug output.
        public final void paintNode(Graphics g) {
          byte n = nodeTypes[parents[cursor]];
          if (parents[cursor] == 1) {
            paintChildren(g);
            return;
          }
          if (n == 117) {
            paintTitle(g);
            return;
          }
          if (n == 55 || n == 56 || n == 57) {
            // Type 55 uses iconA and types 56 and 57 use iconB, centred horizontally with its
            // bottom 9 px above the screen centre; the label is drawn even when either icon is
            // missing.
            if (Midlet.iconA != null && Midlet.iconB != null) {
              g.drawImage(n == 55 ? Midlet.iconA :
                          Midlet.iconB,
                          Midlet.centerX -
                          (n == 55 ? Midlet.iconA :
                           Midlet.iconB).getWidth() / 2,
                          Midlet.centerY - 9 -
                          (n == 55 ?
                           Midlet.iconA : Midlet.iconB).getHeight(), 0);
            }
            Midlet.text.draw(g, labelIndices[cursor], Midlet.centerX,
                             Midlet.centerY, 1, false);
            return;
          }
          if (n == 61) {
            paintOptions(g);
            return;
          }
          System.out.println("cur:" + cursor);
          System.out.println("node type:" + nodeTypes[cursor]);
          System.out.println("parent node type:" + nodeTypes[parents[cursor]]);
        }

        private void paintOptions(Graphics g) {
          // Option rows are spaced by twice 9 px plus a text line; the five separators sit one
          // text line above each row, 126 px wide around the centre, and the tournament arrows sit
          // 5 px inside their ends.
          int yOffset = menuY + 9;
          Midlet.text.draw(g,
                           Midlet.strings[Midlet.lineIndex + 12],
                           Midlet.centerX, yOffset, 1, false);
          int offset = yOffset + (9 + Midlet.text.lineHeight) * 2;
          g.setColor(90, 130, 175);
          for (int i = 0; i < 5; i++) {
            int y = offset + i * (9 + Midlet.text.lineHeight) * 2;
            g.drawLine(Midlet.centerX - 63,
                       y - Midlet.text.lineHeight,
                       Midlet.centerX + 63 - 1,
                       y - Midlet.text.lineHeight);

          }
          Midlet.text.draw(g, Midlet.tournament.leftArrow,
                           Midlet.centerX - 63 + 5,
                           offset, 0, false);
          Midlet.text.draw(g, Midlet.tournament.rightArrow,
                           Midlet.centerX + 63 - 5,
                           offset, 2, false);
          // The current item is drawn one row above menuY plus scrollOffset.
          drawItem(g, itemX,
                   menuY + scrollOffset - itemHeight - Midlet.lineGap, cursor);

        }

        private void paintChildren(Graphics g) {
          // The list starts one row higher for each indentOf step of the parent, so deeper menus
          // begin further up.
          int yOffset = menuY + scrollOffset -
              (itemHeight + Midlet.lineGap) * indentOf(parents[cursor]);

          for (int i = 1; i <= nodeCount; i++) {
            if (parents[i] == parents[cursor] && !isHidden(i)) {
              String stateLabel = null;
              // Node type 11 shows an on or off label chosen by Midlet.soundOn beside its text.
              if (nodeTypes[i] == 11) {
                if (Midlet.soundOn) {
                  stateLabel = midlet.toggleLabels[onIndex];
                }
                else {
                  stateLabel = midlet.toggleLabels[offIndex];
                }
              }
              drawItem(g, itemX, yOffset, i, stateLabel);
              yOffset += itemHeight + Midlet.lineGap;
            }
          }
        }

        // Empty; this menu does no per-tick work.
        public final void onTick(int time) {

        }

        // scrollOffset is set in rows by context: 5 under node 1, 4 under a type 117 node, 9 when
        // node is type 60 or a child of a type 61 node, and 3 under type 55 or 56. Only the third
        // case moves the cursor to node and calls layout, and the first two test the current
        // cursor's parent rather than node's.
        public final void moveCursor(int node) {
          if (parents[cursor] == 1) {
            scrollOffset = 5 * (itemHeight + Midlet.lineGap);
          } else
          if (nodeTypes[parents[cursor]] == 117) {
            scrollOffset = 4 * (itemHeight + Midlet.lineGap);
          } else
          if (nodeTypes[node] == 60 ||
              nodeTypes[parents[node]] == 61) {
            cursor = node;
            scrollOffset = 9 * (itemHeight + Midlet.lineGap);
            layout();
          }else
          if (nodeTypes[parents[cursor]] == 55 ||
              nodeTypes[parents[cursor]] == 56) {
            scrollOffset = 3 * (itemHeight + Midlet.lineGap);
          }
        }
      };
    }
    catch (Exception e) {
      System.out.println("ERROR: Lost image!");
      e.printStackTrace();
    }
    // loadLevel creates the cars and the level, so it has to run before updateCamera.
    loadLevel(levelName, levelTheme, playerType, opponentType);
    // The camera snaps to car 0, then moves 20 px right and 20 px up; during the start lights
    // updateCamera eases it back 1 px per frame on each axis, so the offset closes in 20 of the 33
    // frames the lights take.
    updateCamera(cars[0], false, false);
    cameraX += 20;
    cameraY -= 20;
    // Holding the race paused sends the run loop into its start lights branch instead of
    // updateObjects.
    paused = true;
    // Race length is laps times the loop length heightPx minus 216. With 3 laps, heightPx 1216 and
    // a bar 120 px wide and 10 tall, progressWidth is 100 and lapTime is 3000 / 90 = 33, so a
    // marker moves one pixel per 33 px travelled and about 90 px over the race.
    long distance = lapsQty * (level.heightPx - 216);
    progressWidth = progressBar.getWidth() - progressHeight * 2;
    progressMid = progressWidth / 2;
    lapTime = (int) (distance / (progressWidth - progressHeight));
    // A random draw picks one of two music tracks.
    if (Midlet.randomInt(0, 10) > 5) {
      musicPath = "/sounds/mus1";
    }
    else {
      musicPath = "/sounds/mus2";
    }
    // The player is created only here, after loadLevel has already tried to pause it.
    musicPlayer = new SoundPlayer();
    if (Midlet.soundOn) {
      musicPlayer.play(musicPath);
      soundSuspended = false;
    }
    else {
      soundSuspended = true;
    }
    // Clearing loading lets a later key press end Midlet.suspended.
    Midlet.loading = false;
    requestRedraw();
  }

  /**
   * Releases level, menu, cars and images.
   */

  public final void releaseResources() {
    // All steps share one try with an empty catch, so if any of them throws, for example
    // level.release when level is already null, the fields after it stay set; System.gc is then
    // asked to reclaim the dropped images.
    try {
      level.release();
      level = null;
      menu = null;
      hudLeft = null;
      hudRight = null;
      hudSprites = null;
      lapsIcons = null;
      progressBar = null;
      pointIcon = null;
      carImages[0] = null;
      carImages[1] = null;
      for (int i = 0; i < sprites.length; i++) {
        sprites[i] = null;
      }
      lightsImage = null;
      lightsSheet = null;
      cars[0] = null;
      cars[1] = null;
      cars = null;
      damageIcon = null;
      System.gc();
    }
    catch(Exception e) {

    }
  }

  /**
   * Each call starts a new thread; a previous loop stops at its next check because gameThread no
   * longer points to it. Both thread methods synchronize on this, the same monitor run waits on.
   */
  public final synchronized void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
    elapsedTime = System.currentTimeMillis() - startTime;
  }

  /**
   * Clearing gameThread ends the loop within one frame; an error from pausing the music, such as
   * before setupGame has created the player, is ignored.
   */
  public final synchronized void stopThread() {
    startTime = System.currentTimeMillis() - elapsedTime;
    gameThread = null;
    try {
      musicPlayer.pause();
    }
    catch(Exception e) {}
  }

  /**
   * Game loop: updates the race, the start lights and the finish screens,
   * and keeps the frame rate.
   */

  public final void run() {
    Thread curThread = Thread.currentThread();
    try {
      long oldTime, time;
      // The identity test, not a flag, decides whether this thread is still the game thread.
      while (curThread == gameThread) {
        oldTime = System.currentTimeMillis();
        //paint/tick
        if (!Midlet.suspended) {
          if (isShown() && !paused) {
            updateObjects();
            requestRedraw();
          }
          else {
            // Start lights: lightTimer counts frames and every 11th raises lightState, so the
            // three steps take 33 frames, while the camera eases toward car 0 on both axes.
            if (lightState < 3 && !Midlet.suspended) {
              lightTimer++;
              if (lightTimer > 10) {
                lightState++;
                lightTimer = 0;
                if (lightState >= 3) {
                  lightsImage = null;
                  lightsSheet = null;
                  paused = false;
                }
              }
              updateCamera(cars[0], true, true);
              requestRedraw();
            }
            else if (menu.cursor != 0) {

              // On a finish screen (node types 55 to 57) frameCounter runs: frames 1 to 19 still
              // call updateObjects so the cars roll on, and from frame 61 the result is settled.
              if (menu.nodeTypes[menu.cursor] == 55 ||
                  menu.nodeTypes[menu.cursor] == 56 ||
                  menu.nodeTypes[menu.cursor] == 57) {
                frameCounter++;
                if (frameCounter > 60) {
                  // Without a tournament the game goes to screen 2.
                  if (Midlet.tournament == null) {
                    midlet.showScreen((byte) 2);
                  }
                  else {
                    // Type 55 gives the human 3 and the AI 1 if car 1 is not out; types 56 and 57
                    // give 1 to the human and 3 to the AI, each only if that car is not out. On
                    // type 56 with car 0 out and car 1 racing, the human gets 0, so score becomes
                    // 0, and the AI gets 3.
                    int humanPoints = 0, autoPoints = 0;
                    if (menu.nodeTypes[menu.cursor] == 55) {
                      humanPoints = 3;
                      if (cars[1].stall != 2) {
                        autoPoints = 1;
                      }
                    }
                    else {
                      if (cars[0].stall != 2) {
                        humanPoints = 1;
                      }
                      if (cars[1].stall != 2) {
                        autoPoints = 3;
                      }
                    }
                    score += humanPoints * 10;
                    if (humanPoints == 0) {
                      score = 0;
                    }
                    tourResult = Midlet.tournament.evaluate(cars[1].type,
                        score,
                        humanPoints, autoPoints);
                    // After evaluation the tournament is reset and the menu moves to node 26.
                    Midlet.tournament.reset();
                    menu.moveCursor(26);
                  }
                }
                else if (frameCounter < 20) {
                  updateObjects();
                }
              }
              requestRedraw();
            }
          }
        }
        //sleep/wake
        if ( (time = System.currentTimeMillis() - oldTime) < Midlet.
            frameDelay) {
          synchronized (this) {
            wait(Midlet.frameDelay - time);
          }
        }
        else {
          Thread.yield();
        }
      }
    }
    catch (Exception e) {
      // Any exception, including an interrupt during wait, is printed and ends the loop.
      System.out.println("exception in run: " + e);
      e.printStackTrace();
    }
  }

  /**
   * Returns car 1's type once car 1 has finished with stall 1, otherwise car 0's type.
   */
  public final int getActiveCarType() {
    if (cars[1].stall == 1) {
      return cars[1].type;
    }
    return cars[0].type;
  }

  private void addScore(int delta) {
    score = score + delta;
  }

  /**
   * frame selects a 28 px column in the car's portrait strip for drawCarPanel, held for duration
   * frames of updateObjects.
   */
  private void setAnim(int id, int frame, int duration) {
    animFrames[id] = frame;
    animTimers[id] = duration;
  }

  /**
   * Returns the first inactive sprite or appends a new one, so the pool only grows; every caller
   * in this class calls reset on the result straight away.
   */
  private Sprite obtainSprite() {
    for (int i = 0; i < objects.size(); i++) {
      Sprite s = (Sprite) objects.elementAt(i);
      if (s.active == false) {
        return s;
      }
    }
    Sprite newSprite = new Sprite(0, 0, 0, 0, 0, 0);
    objects.addElement(newSprite);
    return newSprite;
  }

  /**
   * Map codes become kind 14 plus the code, placed at column and row times 18 px. Codes 3 and 4
   * become the upgrade kinds 17 plus car 0's or car 1's type, and code 5 becomes kind 30; so code
   * 0 gives kind 14 and, with car 0 of type 2, code 3 gives kind 19.
   */
  private void spawnObject(int column, int row, int code) {
    int type = code;
    if (type == 3)
      type = cars[0].type + 3;
    else if (type == 4)
      type = cars[1].type + 3;
    else if (type == 5)
      type = 16;
    obtainSprite().reset(column * 18, row * 18, 14 + type, -1, 0, -1);
  }

  /**
   * Updates sprites, spawns random bonuses, moves and steers the cars
   * and checks the end of the race.
   */

  private void updateObjects() {
    // Nothing moves while the midlet is suspended.
    if (Midlet.suspended) {
      return;
    }
    for (int i = 0; i < objects.size(); i++) {
      Sprite s = (Sprite) objects.elementAt(i);
      if (s.active == true) {
        // A finished kind 8 owned by 10 turns into a pickup, a finished kind 8 owned by 11 or 12
        // turns into a kind 4 sprite owned by car 0 or 1, and any other finished sprite waits in
        // pendingObjects.
        if (s.isDone()) {
          if (s.kind == 8 && s.owner == 10) {
            // The draw maps 17 to car 0's upgrade kind, 18 to car 1's (17 plus its type) and 19 to
            // kind 30; while either car's health is below 500 the bonus becomes kind 14 whatever
            // was drawn.
            int newKind = Midlet.randomInt(14, 19);
            if (newKind == 17) {
              newKind = newKind + cars[0].type;
            }
            else if (newKind == 18) {
              newKind = newKind + cars[1].type - 1;
            }
            else if (newKind == 19) {
              newKind = 30;
            }
            if (cars[0].health < 500 || cars[1].health < 500) {
              newKind = 14;
            }
            s.reset(s.x + 5, s.y + 5, newKind, -1, 0, -1);
            System.out.println("spawn " + newKind);
          }
          else if (s.kind == 8 && (s.owner == 11 || s.owner == 12)) {
            s.reset(s.x + 4, s.y + 4, 4, s.owner - 11, 0, 30);
          }
          else {
            pendingObjects.addElement(s);
          }
        }
      }
      // With phase 0 and flag 1, kind 11 switches to phase 1 once it is more than half its width
      // past the right edge; in any other state it returns to phase 0 once more than half its
      // width past the left edge, and both switches clear flag.
      if (s.kind == 11) {
        if (s.phase == 0 && s.flag == 1) {
          if (s.x > level.widthPx - GameConstants.widths[11] / 2) {
            s.phase = 1;
            s.flag = 0;
          }
        }
        else if (s.x < -GameConstants.widths[11] / 2) {
          s.phase = 0;
          s.flag = 0;
        }
      }
      // Kind 12 rises 4 px per frame from car 0's centre, e.g. 40 px above it after 10 frames.
      if (s.kind == 12) {
        s.phase = s.phase + 4;
        s.y = cars[0].y + cars[0].height / 2 - s.phase;
      }
      // Sprites above the top reappear one loop length lower, the same shift moveCar gives the
      // cars.
      if (s.y < 0) {
        s.y = s.y + (level.heightPx - 216);
      }
    }
    // Finished kind 1 and kind 5 sprites leave a kind 8 sprite at the same spot with the same
    // owner; since obtainSprite may append to objects, this runs after the scan so the scanned
    // list stays fixed.
    for (int i = 0; i < pendingObjects.size(); i++) {
      Sprite s = (Sprite) pendingObjects.elementAt(i);
      if (s.kind == 1 || s.kind == 5) {
        obtainSprite().reset(s.x, s.y, 8, s.owner, 0, 5);
      }
    }
    pendingObjects.removeAllElements();

    // A random bonus appears within the road bounds every 151 frames, since the counter runs down
    // from 150 and the spawn happens on the frame that finds 0; while the pool holds 50 entries,
    // active or not, the counter stays at 0 and the spawn is retried each frame.
    if (spawnCooldown == 0) {
      if (objects.size() < 50) {
        obtainSprite().reset(Midlet.randomInt(startX, goalX),
                             Midlet.randomInt(0, level.heightPx),
                             8, 10, 0, 5);
        spawnCooldown = 150;
      }
    }
    else {
      spawnCooldown--;
    }
    for (int i = 0; i < cars.length; i++) {
      if (animTimers[i] > 0) {
        animTimers[i]--;
      }
      else {
        animFrames[i] = 0;
      }
      Car car = cars[i];
      int action = -1;
      // Car 0 gets one action per frame, by priority: left, right, fire, nitro, brake.
      if (i == 0) {
        if (leftHeld) {
          action = 2;
        }
        else if (rightHeld) {
          action = 3;
        }
        else if (fireHeld) {
          action = 1;
        }
        else if (nitroHeld) {
          action = 0;
        }
        else if (brakeHeld) {
          action = 4;
        }
      }
      else {
        // The AI chooses only while the race runs, so during the finish frames it rolls on with
        // action -1.
        if (!paused) {
          action = chooseAiAction(i);
        }
      }
      setCarState(i, action);
      // vspeed is negative when moving up the track; while a car steers faster than 6, its speed
      // eases by 1 per frame, e.g. from -10 to -9.
      if (car.thrust != 0 && car.vspeed < -6) {
        car.vspeed += 1;
      }
      // State 2, and state 5 for type 2, ignore tiles and terrain objects.
      if (! (car.type == 2 && car.state == 5) &&
          car.state != 2) {
        checkTileEffect(car);
      }
      handleObjectCollisions(i);
      if (! (car.type == 2 && car.state == 5) &&
          car.state != 2) {
        handleTerrain(i);
      }
      // A type 4 car in state 5 drops a kind 4 sprite every frame at a random x across its width
      // widened by hitInset on both sides, half way down its body.
      if (car.type == 4 && car.state == 5) {
        obtainSprite().reset(Midlet.randomInt(car.x - car.hitInset,
            car.x + car.width + car.hitInset),
                             car.y + car.height / 2, car.type, i, 0,
                             30);
      }
      // After Car.update the speed is capped at -15, the range the HUD speed gauge assumes.
      car.update();
      if (car.vspeed < -15) {
        car.vspeed = -15;
      }
      moveCar(i);
      // stall 0 is racing, 1 finished, 2 out. Only car 0 going out stops the race: node 22 if car
      // 1 is still in, node 24 if both are out.
      if ( (car.health <= 0 || car.fuel <= 0) && car.stall == 0) {
        car.stall = 2;
        if (i == 0) {
          if (cars[1].stall != 2) {
            paused = true;
            menu.goTo(22);
            setAnim(0, 2, 20);
            setAnim(1, 1, 20);
          }
          else {
            paused = true;
            menu.goTo(24);
            setAnim(0, 2, 20);
            setAnim(1, 2, 20);
          }
        }
      }
    }
    // Car contact is checked once per frame, after both cars have moved.
    checkCarCollision();
    if (!paused) {
      // The camera follows only while racing, eased on x and exact on y.
      updateCamera(cars[0], true, false);
    }
    if (pendingAction != -1) {
      actionCountdown--;
      if (actionCountdown == 0) {
        clearPendingAction();
      }
    }
  }

  private void setCarState(int id, int action) {
    Car car = cars[id];
    // A car in state 2 with stateTimer 0, or a type 2 car in state 5, takes no input.
    if (car.state == 2 && car.stateTimer == 0
        || car.state == 5 && car.type == 2) {
      return;
    }
    if (action == 0 && car.state != 5) {
      // Action 0 needs ammo and cooldown 0, and in state 4 also boosting false; 20 frames of cooldown
      // follow.
      if (car.ammo > 0 && (car.state != 4 || !car.boosting) &&
          car.cooldown == 0) {
        car.impulse(30, true);
        setAnim(id, 1, 25);
        if (id == 0) {
          addScore(3);
        }
        car.cooldown = 20;
      }
    }
    // accelY is rewritten every frame: minus forwardAccel normally, minus the type's brakes value
    // in state 4, and plus forwardAccel when braking with action 4.
    if (car.state != 4) {
      car.accelY = -GameConstants.forwardAccel[car.type];
    }
    else {
      car.accelY = -GameConstants.brakes[car.type];
    }
    if (action == 4) {
      car.accelY = GameConstants.forwardAccel[car.type];
    }
    // In state 6, input applies only on frames where the random draw is below 2.
    if (car.state != 6 || Midlet.randomInt(0, 10) < 2) {
      // Steering sets thrust and, if the car is not already sliding that way, a side speed of a
      // third of vspeed, e.g. 4 px for vspeed -12; with no steering, velX is zeroed and so is
      // thrust outside state 6. When state 6 skips this block, velX keeps its last value.
      if (action == 2) {
        car.thrust = -GameConstants.forwardAccel[car.type];
        if (car.velX >= 0) {
          car.velX = -Math.abs(car.vspeed / 3);
        }
      }
      else if (action != 3) {
        if (car.state != 6) {
          car.thrust = 0;
        }
        car.velX = 0;
      }
      if (action == 3) {
        car.thrust = GameConstants.forwardAccel[car.type];
        if (car.velX <= 0) {
          car.velX = Math.abs(car.vspeed / 3);
        }
      }
    }

    // Firing needs startHonk to return true; car 0 earns 5 per shot.
    if (action == 1 && car.startHonk()) {
      fireWeapon(id);
      if (id == 0) {
        addScore(5);
      }
    }
  }

  private void checkTileEffect(Car car) {

    // Reads the tile under the car's hitInset column and 5 px below its top, e.g. x 40, hitInset
    // 10 and y 95 give column 2 and row 5; stored values are one above the tested codes, so stored
    // 1 or 6 to 11 slow the car by 10.
    int tile = level.tiles[ (car.x + car.hitInset) / 18][ (car.y + 5) / 18] -
               1;
    if (tile == 0 || (tile >= 5 && tile < 11)) {
      car.slow(10);
    }
  }

  private int chooseAiAction(int id) {
    Car car = cars[id];
    // Weights are indexed by terrain object kind: kinds 0 and 4 cost 8, kind 1 costs 6, kinds 5
    // and 6 cost 10, while kind 2 adds 4 and kind 3 adds 2.
    int[] actionWeights = new int[] {
        -8, -6, 4, 2, -8, -10, -10, 0,
        0, 0, 0, 0, 0, 0, 0, 0};
    for (int i = 0; i < 3; i++) {
      scores[i] = 0;
    }
    // Each probe is reference px tall and sits reference px ahead. The side probes are
    // probeWidths wide and 5 px clear of the car; the centre one is the car's width. At
    // difficulty 2 that is 15 px wide and 45 px ahead.
    int reference = probeDistances[Midlet.difficulty];
    hitWidth[0] = probeWidths[Midlet.difficulty];
    hitWidth[1] = car.width;
    hitWidth[2] = probeWidths[Midlet.difficulty];
    hitX[0] = car.x - hitWidth[0] - 5;
    hitX[1] = car.x - 2;
    hitX[2] = car.x + car.width + 5;
    hitY[0] = car.y + 5 - reference;
    hitY[1] = car.y - reference;
    hitY[2] = car.y + 5 - reference;
    boolean danger = false;
    // Each terrain object adds its kind's weight to every probe it touches; objects in the bottom
    // band are also tried one loop length higher, since probes near the top reach past the wrap.
    for (int i = 0; i < level.objectCount; i++) {
      byte kind = level.objType[i];
      int x = level.objX[i];
      int y = level.objY[i];
      for (int j = 0; j < 3; j++) {
        boolean hit = false;
        if (Collision.overlaps(x, y, level.objW[kind], level.objH[kind],
                               hitX[j], hitY[j], hitWidth[j], reference)) {
          hit = true;
        }
        else {
          if (y > level.heightPx - 216) {
            if (Collision.
                overlaps(x, y - (level.heightPx - 216), level.objW[kind],
                         level.objH[kind], hitX[j], hitY[j], hitWidth[j],
                         reference)) {
              hit = true;
            }
          }
        }
        if (hit) {
          // Kind 3 in the centre probe sets danger for the action-0 choice below.
          if (j == 1 && kind == 3) {
            danger = true;
          }
          scores[j] = scores[j] + actionWeights[kind];
        }
      }
    }
    // A probe reaching left of startX or right of goalX loses 4, one touching only the 50 px
    // strips outside the level loses 8, and a probe clear of both gains 1.
    for (int j = 0; j < 3; j++) {
      if (Collision.overlaps(0, 0, startX, level.heightPx, hitX[j], hitY[j],
                             hitWidth[j], reference)
          || Collision.overlaps(goalX, 0, level.widthPx - goalX,
                                level.heightPx, hitX[j], hitY[j],
                                hitWidth[j], reference)
          ) {
        scores[j] = scores[j] - 4;
      }
      else if (Collision.overlaps( -50, 0, 50, level.heightPx, hitX[j], hitY[j],
                                  hitWidth[j], reference) ||
               Collision.overlaps(level.widthPx, 0, 50, level.heightPx,
                                  hitX[j], hitY[j], hitWidth[j], reference)) {
        scores[j] = scores[j] - 8;
      }
      else {
        scores[j] = scores[j] + 1;
      }
    }
    // From difficulty 2, each pickup sprite (kind 14 or more) touching a probe adds 10, and a
    // health pickup adds 10 more while the car's health is below 500.
    if (Midlet.difficulty >= 2) {
      for (int i = 0; i < objects.size(); i++) {
        Sprite s = (Sprite) objects.elementAt(i);
        if (s.kind >= 14) {
          for (int j = 0; j < 3; j++) {
            if (Collision.overlaps(s.x, s.y, s.width(),
                                   s.height(), hitX[j], hitY[j],
                                   hitWidth[j], reference)) {
              scores[j] = scores[j] + 10;
              if (car.health < 500 && s.kind == 14) {
                scores[j] = scores[j] + 10;
              }
            }
          }
        }
      }
    }
    // With two cars this is simply the other car.
    Car human = cars[ (id + 1) % 2];
    // At difficulty 3, the other car behind on the left or ahead on the right favours the right
    // probe by 2; otherwise behind on the right or ahead on the left favours the left probe, using
    // 50 by 36 px boxes.
    if (Midlet.difficulty == 3) {
      if ((Collision.overlaps(human, car.x - 30, car.y + car.height, 50, 36)
           || Collision.
           overlaps(human, car.x + car.width - 2, car.y - 36, 50, 36))) {
        scores[2] = scores[2] + 2;
      }
      else if ((Collision.
                overlaps(human, car.x + car.width - 2, car.y + car.height, 50,
                         36)
                || Collision.overlaps(human, car.x - 30, car.y - 36, 50, 36))) {
        scores[0] = scores[0] + 2;
      }
    }

    // The highest score wins and, because the test is >=, a tie goes to the higher index: scores
    // 1, 1, 1 pick route 2 and steer right, so going straight needs the centre to beat the right
    // probe strictly.
    int route = 0;
    for (int i = 0; i < 3; i++) {
      if (scores[i] >= scores[route]) {
        route = i;
      }
    }
    // Route 0 maps to action 2 (steer left) and route 2 to action 3 (steer right), as setCarState
    // reads them.
    if (route == 0) {
      return 2;
    }
    if (route == 2) {
      return 3;
    }
    // Going straight with kind 3 ahead and ammo left, action 0 is used unless in state 4.
    if (car.ammo > 0 && danger && car.state != 4) {
      return 0;
    }
    // From difficulty 2, a car with upgrades fires (action 1) when the other car is in its type's
    // attack zone, with a chance set by attackChances.
    if (car.upgrades > 0 && Midlet.difficulty >= 2) {
      boolean attack = false;
      // Attack zones by type: 0 and 4 look behind over three fired-sprite widths, 1, 5 and 7 look
      // 36 to 108 px ahead, 2 and 3 from 144 px ahead to 72 px below the car's top or fire when
      // the centre score is below -12, and 6 looks behind within its own width.
      if (car.type == 0 || car.type == 4) {
        if (Collision.overlaps(human, car.x - GameConstants.widths[0],
                               car.y + car.height + 10,
                               GameConstants.widths[0] * 3, 72)) {
          attack = true;
        }
      }
      else if (car.type == 1 || car.type == 5 ||
               car.type == 7) {
        if (Collision.
            overlaps(human, car.x - 5, car.y - 108, car.width + 10, 72)) {
          attack = true;
        }
      }
      else if (car.type == 2 || car.type == 3) {
        if (Collision.
            overlaps(human, car.x - 5, car.y - 144, car.width + 10, 216) ||
            scores[1] < -12) {
          attack = true;
        }
      }
      else if (car.type == 6) {
        if (Collision.overlaps(human, car.x, car.y + car.height + 10,
                               car.width, 72)) {
          attack = true;
        }
      }
      if (attack && Midlet.randomInt(0, 10) < GameConstants.attackChances[Midlet.difficulty]) {
        return 1;
      }
    }
    // scores[1] == 1 means a clear road ahead; action 0 is then used at random, by nitroChances.
    if (car.ammo > 0 && scores[1] == 1 &&
        Midlet.randomInt(0, 10) < GameConstants.nitroChances[Midlet.difficulty]) {
      return 0;
    }
    return -1;
  }

  /**
   * Spawns sprites of kind equal to the car type and owned by id, so they never touch the shooter;
   * transverseX centres one of the type's width on the car's hitInset column. Type 3 bumps itself
   * by 50 instead, and types 2 and 4 spawn nothing here.
   */
  private void fireWeapon(int id) {
    Car car = cars[id];
    int transverseX = car.x + car.hitInset - GameConstants.widths[car.type] / 2;
    // Type 0 places its sprite beside the car on the side the other car is fully on, or under the
    // middle when they overlap sideways, and passes 1 for the right side.
    if (car.type == 0) {
      boolean direction = false;
      int opponent = (id + 1) % 2;
      int x;
      if (cars[opponent].x + cars[opponent].width < car.x) {
        x = car.x - GameConstants.widths[car.type];
      }
      else if (cars[opponent].x > car.x + cars[id].width) {
        x = car.x + cars[id].width;
        direction = true;
      }
      else {
        x = car.x + (car.width - GameConstants.widths[car.type]) / 2;
      }
      obtainSprite().reset(x, car.y + car.height * 2 / 3,
                           car.type, id, direction ? 1 : 0, 30);
    }
    else if (car.type == 1) {
      obtainSprite().reset(transverseX, car.y, car.type,
                           id, 0, 30);
    }
    else if (car.type == 5) {
      obtainSprite().reset(transverseX, car.y - GameConstants.heights[car.type]
                           / 2, car.type, id, 0, 30);
    }
    else if (car.type != 2) {
      if (car.type == 3) {
        car.bump(50);
      }
      else if (car.type == 6) {
        obtainSprite().reset(transverseX, car.y + car.height / 2, car.type, id, 0,
                             500);
      }
      else if (car.type == 7) {
        obtainSprite().reset(car.x, car.y - GameConstants.heights[car.type] / 2,
                             car.type, id, 0, 30);
        obtainSprite().reset(car.x + car.width - GameConstants.widths[car.type],
                             car.y - GameConstants.heights[car.type] / 2, car.type,
                             id, 0, 30);
      }
    }
    setAnim(id, 1, 30);
  }

  /**
   * x moves by velX on every call, but y only while vspeed is not positive, so a positive vspeed
   * never moves the car down; lapProgress drops by the same amount, and each time it reaches 0 or
   * below lapsDone gains 1 and lapTime is added back. Since lapProgress starts at 0, the first
   * call already counts a step.
   */
  private void moveCar(int id) {
    Car car = cars[id];
    car.x += car.velX;
    if (car.vspeed <= 0) {
      car.y += car.vspeed;
      lapProgress[id] += car.vspeed;
      if (lapProgress[id] <= 0) {
        lapsDone[id]++;
        lapProgress[id] += lapTime;
      }
    }
    // The side walls are 3 px in from each level edge, and touching one also cancels thrust.
    if (car.x < 3) {
      car.x = 3;
      car.thrust = 0;
    }
    else if (car.x > level.widthPx - car.width - 3) {
      car.x = level.widthPx - car.width - 3;
      car.thrust = 0;
    }
    // Both flags start true, so the first pass above finishY counts a lap. After that a lap counts
    // only once a wrap past the top has set the flag again.
    if (crossedFlags[id] && car.y < finishY) {
      lapCounts[id]++;
      crossedFlags[id] = false;
      // Only car 0 finishing stops the race: node 20 if car 1 has not finished, node 22 if it has.
      // Car 1 finishing alone only sets its stall to 1.
      if (lapCounts[id] == lapTarget) {
        car.stall = 1;
        if (id == 0) {
          if (cars[1].stall != 1) {
            paused = true;
            menu.goTo(20);
            setAnim(0, 1, 20);
            setAnim(1, 2, 20);
          }
          else if (cars[1].stall == 1) {
            paused = true;
            menu.goTo(22);
            setAnim(1, 1, 20);
            setAnim(0, 2, 20);
          }
        }
      }
      else {
        // The lap text joins the line after the car's tag, messages[1], the next lap number,
        // messages[2] and the target, so after lap 1 of 3 it carries 2 and 3.
        String message = messages[messageIndexes[id] + 1]
            + " " + messages[1] + " " + (lapCounts[id] + 1)
            + " " + messages[2] + " " + lapTarget;
        setAnim(id, 1, 25);
      }
    }
    // Wrapping after the finish test means a car is always tested against finishY before it wraps.
    if (car.y < 0) {
      car.y = car.y + (level.heightPx - 216);
      crossedFlags[id] = true;
    }
  }

  /**
   * Handles contact between a car and the sprites of the field:
   * shots, mines, obstacles and bonuses.
   */

  private void handleObjectCollisions(int id) {
    Car car = cars[id];
    if (car.state == 2) {
      return;
    }
    for (int j = 0; j < objects.size(); j++) {
      Sprite s = (Sprite) objects.elementAt(j);
      // Sprites owned by this car are skipped, so a car is never hit by what it fired or dropped.
      if (s.active == true && s.owner != id) {
        boolean collision = false;
        if (Collision.
            overlaps(s.x, s.y, s.width(), s.height(),
                     car.x,
                     car.y, car.width, car.height)) {
          collision = true;
        }
        // A sprite in the bottom band is tried again one loop length higher, against the car's top
        // third only.
        if (s.y > level.heightPx - 216) {
          if ( (Collision.overlaps(s.x, s.y - (level.heightPx - 216), s.width(),
                                   s.height(),
                                   car.x,
                                   car.y, car.width, car.height / 3))) {
            collision = true;
          }
        }
        if (collision) {
          // Kinds 0, 1, 4, 5 and 6 stay active after a hit; only kind 7 and a pickup that changed
          // something are switched off at the end.
          if (s.kind == 0) {
            car.bumpBy(6, false);
            setAnim(id, 2, 5);
          }
          else if (s.kind == 1) {
            // Kind 1 sticks to the car at its hitInset column, three quarters down; the first
            // frame arms it with timer 20 and animates its owner, and later frames take 1 fuel and
            // a bump of 2 each.
            s.x = car.x + car.hitInset - GameConstants.widths[s.kind] / 2;
            s.y = car.y + car.height * 3 / 4;
            if (s.flag != 1) {
              s.flag = 1;
              s.timer = 20;
              setAnim(s.owner, 1, 5);
            }
            else {
              car.fuel -= 1;
              car.bumpBy(2, false);
              setAnim(id, 2, 4);
            }
          }
          else if (s.kind == 5) {
            // Kind 5 turns into kind 8 at once, throws thrust to a random value within plus or
            // minus the type's brakes, and deals 15 damage.
            s.reset(s.x, s.y, 8, s.owner, 0, 5);
            car.thrust = Midlet.randomInt( -GameConstants.brakes[car.type],
                                      GameConstants.brakes[car.type]);
            car.takeDamage(15);
          }
          else if (s.kind == 4) {
            // Kind 4 gains 20 frames on its timer at first touch, then slows any car that touches
            // it.
            if (s.flag == 0) {
              s.flag = 1;
              s.timer = s.timer + 20;
            }
            else {
              car.slowBy(10, true);
            }
          }
          else if (s.kind == 6) {
            if (car.type == 6 && s.owner == id) {
              s.active = false;
              if (car.upgrades < 3) {
                car.upgrades = car.upgrades + 1;
              }
            }
            else {
              // Other cars take 5 damage and a bump of 10 unless they are in state 3.
              if (car.state != 3) {
                car.takeDamage(5);
                car.bumpBy(10, true);
              }
            }
          }
          else {
            if (s.kind == 7) {
              // Kind 7 damages, slows and bumps the car, then leaves a kind 8 sprite at a random
              // point inside the car's area.
              car.takeDamage(5);
              car.slowBy(5, true);
              car.bumpBy(5, true);
              obtainSprite().reset(Midlet.randomInt(car.x, car.x + car.width -
                                                  GameConstants.widths[8]),
                                   Midlet.randomInt(car.y, car.y + car.height -
                                                  GameConstants.heights[8]), 8, s.owner,
                                   0, 5);
            }
            else {
              // Kind 11 stays in the field. With trackId 0 it only slows the car; otherwise it
              // pushes the car 8 px away from its centre. Kinds 8 to 13 other than 11 are ignored.
              if (s.kind == 11) {
                if (level.trackId == 0) {
                  car.takeDamage(1);
                  car.slowBy(5, true);
                }
                else {
                  if (car.state != 3) {
                    car.takeDamage(5);
                    car.bumpBy(5, true);
                    if (car.x + car.hitInset < s.x + GameConstants.widths[s.kind] / 2) {
                      car.velX = -8;
                    }
                    else {
                      car.velX = 8;
                    }
                  }
                }
                setAnim(id, 2, 10);
                continue;
              }
              // Kinds below 14 not handled above are left alone and stay active.
              if (s.kind < 14) {
                continue;
              }
              boolean change = false;
              // Pickups fill up to caps: health +200 to 1000, ammo +2 to 6 and fuel +20 to 100; a
              // pickup that would change nothing stays on the road.
              if (s.kind == 14) {
                if (car.health < 1000) {
                  car.health = car.health + 200;
                  if (car.health > 1000) {
                    car.health = 1000;
                  }
                  change = true;
                }
              }
              else if (s.kind == 15) {
                if (car.ammo < 6) {
                  car.ammo = car.ammo + 2;
                  if (car.ammo > 6) {
                    car.ammo = 6;
                  }
                  change = true;
                }
              }
              else if (s.kind == 16) {
                if (car.fuel < 100) {
                  car.fuel = car.fuel + 20;
                  if (car.fuel > 100) {
                    car.fuel = 100;
                  }
                  change = true;
                }
              }
              else if (s.kind == 30) {
                // Armor goes up by 20, capped at 100 and then at the car's fuel; e.g. armor 90
                // with fuel 95 goes to 110, then 100, then 95.
                car.armor = car.armor + 20;
                if (car.armor > 100) {
                  car.armor = 100;
                }
                if (car.armor > car.fuel) {
                  car.armor = car.fuel;
                }
                change = true;
              }
              else {
                // Remaining kinds are upgrades taken only by the type whose kind is 17 plus its
                // type, up to 3 upgrades.
                if (car.upgrades < 3 && s.kind - 14 - 3 == car.type) {
                  car.upgrades = car.upgrades + 1;
                  if (id == 0) {
                    addScore(3);
                  }
                  change = true;
                }
              }
              if (!change) {
                continue;
              }
              // Car 0 earns 4 per pickup, so 7 in all for an upgrade.
              if (id == 0) {
                addScore(4);
              }
              setAnim(id, 1, 20);
              // sIndex picks the pickup's name string, with kind 30 using index 11.
              int sIndex = s.kind - 14;
              if (s.kind == 30) {
                sIndex = 11;
              }
              if (id == 0) {
                String pickupMessage = Midlet.strings[Midlet.stringIndex - 1]
                    +
                    Midlet.strings[Midlet.stringIndex + sIndex];
              }
            }
            s.active = false;
          }
        }
      }
    }
  }

  /**
   * Only the top third of the car is tested, and objects in the bottom band are also tried one
   * loop higher. side is 0 for a head-on hit, and -1 or 1 when the car's left or right quarter
   * reaches past the object's side.
   */
  private void handleTerrain(int id) {
    Car car = cars[id];
    if (car.state == 2) {
      return;
    }

    for (int i = 0; i < level.objectCount; i++) {
      byte kind = level.objType[i];
      int x = level.objX[i];
      int y = level.objY[i];
      boolean hit = false;
      if (Collision.overlaps(x, y, level.objW[kind], level.objH[kind],
                             car.x, car.y, car.width, car.height / 3)) {
        hit = true;
      }
      else if (y > level.heightPx - 216) {
        if (Collision.
            overlaps(x, y - (level.heightPx - 216), level.objW[kind],
                     level.objH[kind], car.x,
                     car.y, car.width, car.height / 3)) {
          hit = true;
        }
      }

      if (hit) {
        int side = 0;
        // E.g. with x 100 and width 20 the quarter is 5: side is -1 when the object starts right
        // of 105 and 1 when it ends left of 115.
        if (car.x + car.width / 4 < x) {
          side = -1;
        }
        else if (car.x + car.width - car.width / 4 > x + level.objW[kind]) {
          side = 1;
        }
        // Kind 0 always slows by 2; head-on it bumps by 4, while a glancing hit bumps by 1 only
        // above speed 5 and nudges velX by 1, up for side -1 and down for side 1.
        if (kind == 0) {
          if (side == 0) {
            car.bumpBy(4, false);
          }
          else {
            if (car.vspeed < -5) {
              car.bumpBy(1, false);
            }
            if (side == -1) {
              car.velX = car.velX + 1;
            }
            else {
              car.velX = car.velX - 1;
            }
          }
          car.slow(2);
          setAnim(id, 2, 5);
        }
        else if (kind == 1) {
          if (side == 0) {
            car.slowBy(25, true);
          }
          else {
            if (Midlet.randomInt(0, 10) > 5) {
              car.slowBy(25, true);
            }
            if (side == -1) {
              car.velX = car.velX + 1;
            }
            else {
              car.velX = car.velX - 1;
            }
          }
          setAnim(id, 2, 25);
        }
        else if (kind == 2) {
          // Kind 2 gives an impulse of 20, and car 0 earns 4 unless it is in state 4.
          car.impulse(20, false);
          setAnim(id, 1, 20);
          if (id == 0 && car.state != 4) {
            addScore(4);
          }
        }
        else if (kind == 3) {
          // Kind 3 acts only while the car's centre is above the object's bottom edge; the bump is
          // vspeed times 3 halved head-on and vspeed on a glance, so vspeed -10 gives bump(15) or
          // bump(10), and car 0 earns 5.
          if (car.y + car.height / 2 < (y + level.objH[kind])) {
            if (side == 0) {
              car.bump(-
                       (car.vspeed * 3) / 2);
            }
            else {
              car.bump(-car.vspeed);
            }
            if (id == 0) {
              addScore(5);
            }
            setAnim(id, 1, 10);
          }
        }
        else if (kind == 4) {
          // Kind 4 head-on puts the car brakes px below the object and turns its drive around. A
          // glancing hit pushes the car 6 px sideways, but not when it is already 18 px past that
          // road bound. Fuel drops by 1 a frame unless the car is skidding.
          if (side == 0) {
            car.vspeed += GameConstants.brakes[car.type];
            car.accelY = GameConstants.brakes[car.type];
            car.y = y + level.objH[kind] + GameConstants.brakes[car.type];
          }
          else {
            car.accelY = car.accelY + GameConstants.forwardAccel[car.type];
            if (car.x + car.hitInset < x + level.objW[kind] / 2) {
              if (car.x > startX - 18) {
                car.velX -= 6;
              }
            }
            else {
              if (car.x + car.width < goalX + 18) {
                car.velX += 6;
              }
            }
          }
          if (!car.skidding) {
            car.fuel -= 1;
            car.slow(5);
          }
          setAnim(id, 2, 2);
        }
        else if (kind == 5 || kind == 6) {
          // Kinds 5 and 6 throw the car 8 px away from the object's centre unless it is in state 3.
          // The head-on damage is kind + 5, e.g. 10 for kind 5.
          if (car.state != 3) {
            if (side == 0) {
              if (!car.skidding) {
                car.bumpBy(18, true);
              }
              car.takeDamage(kind + 5);
            }
            else {
              if (!car.skidding) {
                car.bumpBy(14, true);
              }
              car.takeDamage(kind);
            }
            car.slow( -1);
            setAnim(id, 2, 10);
            if (car.x + car.hitInset < x + level.objW[kind] / 2) {
              car.velX = -8;
            }
            else {
              car.velX = 8;
            }
          }
        }
      }
    }
  }

  /**
   * Cars collide only when both are in state 2 or neither is. On contact they are pushed 8 px apart
   * sideways and 4 in speed. A type 2 car in state 5 takes no damage and the other takes 8. Car 0
   * scores 2 whoever caused it.
   */
  private void checkCarCollision() {
    Car car0 = cars[0];
    Car car1 = cars[1];
    if (! ( (car0.state != 2 && car1.state != 2) ||
           (car0.state == 2 && car1.state == 2))) {
      return;
    }
    if (Collision.overlaps(car0.x, car0.y, car0.width, car0.height,
                           car1.x, car1.y, car1.width, car1.height)) {
      // The car whose hitInset column is further left is pushed left; the car whose centre is
      // higher gains 4 forward speed (vspeed -4) and the lower one loses 4.
      if (car0.x + car0.hitInset < car1.x + car1.hitInset) {
        car0.velX = -8;
        car1.velX = 8;
      }
      else {
        car0.velX = 8;
        car1.velX = -8;
      }
      if (car0.y + car0.height / 2 < car1.y + car1.height / 2) {
        car0.vspeed -= 4;
        car1.vspeed += 4;
      }
      else {
        car0.vspeed += 4;
        car1.vspeed -= 4;
      }
      int damage0 = 4;
      int damage1 = 4;
      if (car0.type == 2 && car0.state == 5) {
        damage0 = 0;
        damage1 = 8;
      }
      else if (car1.type == 2 && car1.state == 5) {
        damage0 = 8;
        damage1 = 0;
      }
      addScore(2);
      car0.takeDamage(damage0);
      car0.slowBy(3, false);
      car0.slow(5);
      car1.takeDamage(damage1);
      car1.slowBy(3, false);
      car1.slow(5);
      setAnim(0, 2, 5);
      setAnim(1, 2, 5);
    }
  }

  private void updateCamera(Car car, boolean limitX, boolean limitY) {
    // The target keeps the car centred horizontally and Midlet.cameraBaseY px below the top. With
    // limitX the camera moves by the car's side speed, at least 1, while more than 20 px off, then
    // 1 px per call; e.g. 30 px off with velX -4 it moves 4. With limitY it moves 1 px per call;
    // otherwise each axis jumps to the target.
    int targetX = car.x - (Midlet.screenWidth - car.width) / 2;
    int targetY = car.y - Midlet.cameraBaseY;
    if (limitX) {
      if (Math.abs(cameraX - targetX) > 20) {
        if (cameraX < targetX) {
          cameraX = cameraX + Math.max(Math.abs(car.velX), 1);
        }
        else if (cameraX > targetX) {
          cameraX = cameraX - Math.max(Math.abs(car.velX), 1);
        }
      }
      else {
        if (cameraX < targetX) {
          cameraX = cameraX + 1;
        }
        else if (cameraX > targetX) {
          cameraX = cameraX - 1;
        }
      }
    }
    else {
      cameraX = targetX;
    }
    if (limitY) {
      if (cameraY < targetY) {
        cameraY = cameraY + 1;
      }
      else if (cameraY > targetY) {
        cameraY = cameraY - 1;
      }
    }
    else {
      cameraY = targetY;
    }
    //clamps horizontal
    if (cameraX < 0) {
      cameraX = 0;
    }
    else if (cameraX > level.widthPx - Midlet.screenWidth) {
      cameraX = level.widthPx - Midlet.screenWidth;
    }
    //clamps vertical
    if (cameraY > (level.heightPx - Midlet.screenHeight)) {
      cameraY = level.heightPx - Midlet.screenHeight;
    }
    //wraps vertical
    if (cameraY < (216 - Midlet.screenHeight)) {
      cameraY = cameraY + (level.heightPx - 216);
      level.initialized = false;
    }
  }

  public final void paintScreen(Graphics g) {
    // Before setupGame or after releaseResources nothing is drawn.
    if (level == null) {
      return;
    }
    // Cursor 0 means the race is shown; any other cursor draws the menu over Midlet.background.
    if (menu.cursor == 0) {
      level.draw(g, cameraX, cameraY);
      drawObjects(g, false);
      int idxA = 0;
      // A car in state 2 is painted last, above the foreground sprites; otherwise both cars sit
      // under them, car 0 first.
      if (cars[0].state == 2) {
        idxA = 1;
      }
      cars[idxA].draw(g, cameraX, cameraY);
      int idxB = (idxA + 1) % 2;
      if (cars[idxB].state == 2) {
        drawObjects(g, true);
        cars[idxB].draw(g, cameraX, cameraY);
      }
      else {
        cars[idxB].draw(g, cameraX, cameraY);
        drawObjects(g, true);
      }
      // The HUD is drawn after the scene so it covers it.
      drawHud(g, 0);
      drawOffscreenIndicator(g);
    }
    else {
      if (Midlet.background != null) {
        g.drawImage(Midlet.background, 0, 0, 0);
      }
      menu.paintMenu(g);
    }
  }

  /**
   * foreground selects one of two layers so paintScreen can place the cars between them.
   */
  private void drawObjects(Graphics g, boolean foreground) {
    for (int i = 0; i < objects.size(); i++) {
      Sprite s = (Sprite) objects.elementAt(i);
      if (s.active == true && s.foreground == foreground) {
        int transform = 0;
        // drawRegion transform 2 mirrors the sprite when phase is non-zero.
        if (s.phase == 0) {
          transform = 0;
        }
        else {
          transform = 2;
        }
        // Image slot: kinds below 8 are fired sprites, using slot 0 when the kind equals car 0's
        // type and slot 1 otherwise; kinds 14 and up share slot 14, and 8 to 13 use their own
        // slot; the source frame lies s.frame widths into the strip.
        int idx = 0;
        if (s.kind < 8) {
          if (s.kind == cars[0].type) {
            idx = 0;
          }
          else {
            idx = 1;
          }
        }
        else if (s.kind >= 14) {
          idx = 14;
        }
        else {
          idx = s.kind;
        }
        if ( (Collision.
              overlaps(s.x, s.y, s.width(), s.height(), cameraX, cameraY,
                       Midlet.screenWidth, Midlet.screenHeight))) {
          g.drawRegion(sprites[idx], s.frame * s.width(), 0,
                       s.width(), s.height(),
                       transform, s.x - cameraX, s.y - cameraY,
                       0);

        }
        else if (s.y < 216) {
          g.drawRegion(sprites[idx], s.frame * s.width(), 0,
                       s.width(), s.height(),
                       transform, s.x - cameraX, s.y - cameraY + (level.heightPx - 216),
                       0);
        }
        else if (s.y > level.heightPx - 216) {
          g.drawRegion(sprites[idx], s.frame * s.width(), 0,
                       s.width(), s.height(),
                       transform, s.x - cameraX, s.y - cameraY -
                       (level.heightPx - 216),
                       0);
        }

      }

    }
  }

  /**
   * Draws the status panel: health, upgrades, ammo and speed of the car,
   * panels of both cars, progress bar, lap counter and start lights.
   */

  private void drawHud(Graphics g, int id) {
    g.drawImage(hudLeft, 0, Midlet.screenHeight - hudLeft.getHeight(),
                0);
    g.drawImage(hudRight, Midlet.screenWidth - hudRight.getWidth(),
                Midlet.screenHeight - hudRight.getHeight(),
                0);

    // Health gauge: 24 times the missing health over 1000 rows are cut from the top, e.g. health
    // 750 hides 6 of 24 rows.
    int height = 24 * (1000 - cars[id].health) / 1000;
    g.drawRegion(hudSprites, 0, height, 22, 24 - height,
                 0, Midlet.screenWidth - 26,
                 Midlet.screenHeight - 27 + height, 0);
    if (cars[id].upgrades > 0) {
      // Upgrade and ammo bars take their heights from GameConstants.lapMarks and sectorMarks,
      // indexed by the count minus 1.
      int uh = GameConstants.lapMarks[cars[id].upgrades - 1];
      g.drawRegion(hudSprites, 34, 24 - uh, 12, uh,
                   0, Midlet.screenWidth - 35,
                   Midlet.screenHeight - 27 + 24 - uh, 0);
    }
    if (cars[id].ammo > 0) {
      int ah = GameConstants.sectorMarks[cars[id].ammo - 1];
      g.drawRegion(hudSprites, 22, 24 - ah, 12, ah,
                   0, 23,
                   Midlet.screenHeight - 27 + 24 - ah, 0);
    }
    // This writes to the car itself, so drawing resets any positive vspeed to 0.
    if (cars[id].vspeed > 0) {
      cars[id].vspeed = 0;
    }
    // Speed gauge: sh rows are hidden, so vspeed -15 shows all 24, 0 shows none and -5 shows 8.
    int sh = 24 * (15 + cars[id].vspeed) / 15;
    g.drawRegion(hudSprites, 0, 24 + sh, 22, 24 - sh,
                 0, 4, Midlet.screenHeight - 27 + sh, 0);

    drawCarPanel(g, 0);
    drawCarPanel(g, 1);
    drawProgressBar(g);
    drawLapMarks(g);
    if (lightState < 3) {
      drawLights(g);
    }
  }

  private void drawLapMarks(Graphics g) {
    // Once car 0 finishes, the shown lap is held at lapTarget minus 1.
    int done = lapCounts[0];
    if (done == lapTarget) {
      done = done - 1;
    }
    // Laps done use 6 px wide digit frames and the target 5 px frames, with the fixed frame at x
    // 45 drawn between them; e.g. 2 of 3 cuts frame x 12 and frame x 10.
    g.drawRegion(lapsIcons, 0, 0, 18, 6,
                 0, lapsX - 9, lapsY, 0);
    g.drawRegion(lapsIcons, 6 * (done), 6, 6, 8,
                 0, lapsX - 2 - 6, lapsY + 6 + 1, 0);
    g.drawRegion(lapsIcons, 5 * (lapTarget - 1), 14, 5, 6,
                 0, lapsX + 2 + 4, lapsY + 6 + (8 - 6),
                 0);
    g.drawRegion(lapsIcons, 9 * 5, 14, 5, 6,
                 0, lapsX - 2 + 2, lapsY + 6 + (8 - 6),
                 0);
  }

  /**Draws the start lights*/

  private void drawLights(Graphics g) {
    // The housing is centred; lightState 0 or 1 draws three lamps of that frame 27 px apart from 4
    // px inside it, and state 2 shows the housing alone.
    int x = (Midlet.screenWidth - lightsWidth) / 2;
    int y = (Midlet.screenHeight - lightsHeight) / 2;
    g.drawRegion(lightsImage, 0, 0, lightsWidth, lightsHeight, 0, x, y,
                 0);
    if (lightState != 2) {
      for (int i = 0; i < 3; i++) {
        g.drawRegion(lightsSheet, lightState * lightFrameSize, 0,
                     lightFrameSize, lightFrameSize,
                     0,
                     4 + x, 4 + y, 0);
        x += 27;
      }
    }
  }

  /**Draws an arrow pointing to the opponent when it is off screen */
  private void drawOffscreenIndicator(Graphics g) {
    // Car 1 counts as visible at its position or one loop length lower.
    if (Collision.
        overlaps(cars[1], cameraX, cameraY, Midlet.screenWidth,
                 Midlet.screenHeight)
        ||
        Collision.
        overlaps(cars[1].x, cars[1].y + (level.heightPx - 216), cars[1].width,
                 cars[1].height, cameraX, cameraY, Midlet.screenWidth,
                 Midlet.screenHeight)) {
      return;
    }
    // The arrow's x follows car 1, clamped to the screen width.
    int arrowX = cars[1].x - cameraX;
    if (arrowX < 0) {
      arrowX = 0;
    }
    else if (arrowX > Midlet.screenWidth) {
      arrowX = Midlet.screenWidth;
    }
    // When car 1 has fewer progress steps than car 0 the arrow goes at the bottom edge, turned by
    // drawRegion transform 3, a 180 degree rotation; otherwise it goes at the top, dropped below
    // the HUD frame when it falls under either corner panel.
    if (lapsDone[1] < lapsDone[0]) {
      g.drawRegion(pointIcon, 0, 0,
                   pointWidth, pointHeight, 3,
                   arrowX - pointOffset -
                   pointWidth / 2, Midlet.screenHeight - pointHeight,
                   0);
      return;
    }
    int arrowY = 0;
    if (arrowX < hudFrame.getWidth() ||
        arrowX > Midlet.screenWidth - hudFrame.getWidth()) {
      arrowY = hudFrame.getHeight();
    }
    g.drawImage(pointIcon,
                arrowX -
                pointOffset - pointIcon.getWidth() / 2, arrowY,
                0);
  }

  private void drawProgressBar(Graphics g) {
    // The track is cut from after the two marker squares; car 1's marker uses the second square
    // and car 0's the first, drawn last so it sits on top, and each starts at the track's left end
    // plus its lapsDone.
    g.drawRegion(progressBar, progressHeight * 2, 0,
                 progressWidth, progressHeight, 0,
                 Midlet.centerX - progressBar.getWidth() / 2 +
                 progressHeight,
                 Midlet.screenHeight - progressHeight, 0);
    g.drawRegion(progressBar, progressHeight, 0,
                 progressHeight,
                 progressHeight, 0, Midlet.centerX - progressMid +
                 lapsDone[1],
                 Midlet.screenHeight - progressHeight, 0);
    g.drawRegion(progressBar, 0, 0, progressHeight,
                 progressHeight, 0,
                 Midlet.centerX - progressMid + lapsDone[0],
                 Midlet.screenHeight - progressHeight, 0);
  }

  private void drawCarPanel(Graphics g, int id) {
    byte[] panelDx = new byte[] {
        0, 0, 0, -1, -1, 1, -1, 1, 1, 1,
        -1, 0, 1, 1, 0, 1};
    byte[] panelDy = new byte[] {
        -1, -1, 1, 0, 0, 1, -1, 0, 0, -1,
        0, 0, -1, -1, 1, 1};
    // panelDx and panelDy shake the portrait by the car's skidFrame, so it must be 0..15. Car 1's
    // panel sits at the right edge with its frame mirrored (transform 2).
    int x = 3 + panelDx[cars[id].skidFrame];
    // Car 0's panel sits at the left edge with its bars at x 34; car 1's bars go to screenWidth
    // minus 38.
    int hudX = 0;
    int barX = 34;
    int transform = 0;
    if (id == 1) {
      x = Midlet.screenWidth - x;
      hudX = Midlet.screenWidth;
      barX = Midlet.screenWidth - barX - 4;
      transform = 2;
    }
    if (id == 1) {
      g.drawRegion(carImages[id], animFrames[id] * 28, 0, 28, 28,
                   0, x - 28, 3 + panelDy[cars[id].skidFrame],
                   0);
      // In state 3 the damage icon blinks, showing on every third frame value.
      if (cars[id].state == 3 && cars[id].skidFrame % 3 == 0) {
        g.drawImage(damageIcon, x - damageIcon.getWidth(), 3,
                    0);
      }
      g.drawRegion(hudFrame, 0, 0, 42, 33, transform, hudX - 42, 0,
                   0);

    }
    else {
      g.drawRegion(carImages[id], animFrames[id] * 28, 0, 28, 28,
                   0, x, 3 + panelDy[cars[id].skidFrame],
                   0);
      if (cars[id].state == 3 && cars[id].skidFrame % 3 == 0) {
        g.drawImage(damageIcon, x, 3, 0);
      }
      g.drawRegion(hudFrame, 0, 0, 42, 33, transform, hudX, 0,
                   0);

    }
    // Bars are 23 px at 100, e.g. fuel 50 gives 11 px; the armor bar is drawn over the same column
    // afterwards from another source column.
    int fuelDisplay = cars[id].fuel * 23 / 100;
    if (fuelDisplay > 0) {
      g.drawRegion(hudSprites, 46, 23 - fuelDisplay, 4, fuelDisplay, 0,
                   barX, 5 + (23 - fuelDisplay), 0);
    }
    if (cars[id].armor > 0) {
      int nitroActual = cars[id].armor * 23 / 100;
      g.drawRegion(hudSprites, 50, 23 - nitroActual, 4, nitroActual, 0,
                   barX, 5 + (23 - nitroActual), 0);
    }
  }

  /**
   * Pause of the game and keyboard control for car and menu.
   */

  public final void keyPressed(int key) {
    // While suspended, a key ends the suspension unless loading is still true, and is consumed
    // either way.
    if (Midlet.suspended) {
      if (!Midlet.loading) {
        Midlet.suspended = false;
      }
      return;
    }
    int ourKey = KeyMapper.toAction(key, this);

    // An open menu receives every key; while paused any other key is ignored.
    if (menu.cursor != 0) {
      menu.handleKey(ourKey, key);
      return;
    }
    else if (paused) {
      return;
    }
    else if (ourKey == KeyMapper.right) {
      rightHeld = true;
      return;
    }
    else if (ourKey == KeyMapper.left) {
      leftHeld = true;
      return;
    }
    else if (key == KEY_NUM1) {
      return;
    }
    else if (key == KEY_NUM3) {
      return;
    }
    else if (ourKey == KeyMapper.up) {
      nitroHeld = true;
      return;
    }
    else if (ourKey == KeyMapper.down) {
      brakeHeld = true;
      return;
    }
    else if (ourKey == KeyMapper.fire) {
      fireHeld = true;
      return;
    }
    else if (ourKey == KeyMapper.softLeft || ourKey == KeyMapper.softRight) {
      // Soft keys toggle pause only after the start lights; pausing opens node 2, and unpausing
      // returns to node 0 unless a result node of type 55 to 57 is showing.
      if (lightState > 2) {
        paused = !paused;
        if (paused) {
          menu.goTo(2);
        }
        else if (menu.nodeTypes[menu.cursor] != 55 &&
                 menu.nodeTypes[menu.cursor] != 56 &&
                 menu.nodeTypes[menu.cursor] != 57) {
          menu.goTo(0);
          clearPendingAction();
        }
        requestRedraw();
      }
    }
  }

  public final void keyReleased(int key) {
    if (Midlet.suspended || paused) {
      return;
    }
    // Releases are matched with getGameAction and number keys rather than through KeyMapper; while
    // paused they are ignored and clearInput resets the flags on resume instead.
    if (getGameAction(key) == LEFT || key == KEY_NUM4) {
      leftHeld = false;
      return;
    }
    else if (getGameAction(key) == RIGHT || key == KEY_NUM6) {
      rightHeld = false;
      return;
    }
    else if (key == KEY_NUM1) {
      return;
    }
    else if (key == KEY_NUM3) {
      return;
    }
    else if (getGameAction(key) == UP || key == KEY_NUM2) {
      nitroHeld = false;
      return;
    }
    else if (getGameAction(key) == DOWN || key == KEY_NUM8) {
      brakeHeld = false;
      return;
    }
    else if (getGameAction(key) == FIRE || key == KEY_NUM5) {
      fireHeld = false;
      return;
    }
  }

  private void clearInput() {
    rightHeld = false;
    leftHeld = false;
    nitroHeld = false;
    brakeHeld = false;
    fireHeld = false;
  }

  /**
   * Hiding pauses the music when sound is on and pauses the race; after the lights it also opens
   * node 2, and the try absorbs the case of a menu not yet built.
   */
  public final void hideNotify() {
    if (Midlet.soundOn) {
      if (musicPlayer != null) {
        try {
          musicPlayer.pause();
        }
        catch (Exception e) {

        }

      }
      soundSuspended = true;
    }
    paused = true;
    try {
      if (lightState > 2) {
        menu.goTo(2);
        requestRedraw();
      }
    }
    catch (Exception e) {

    }
  }

  public final void showNotify() {
    // Before setupGame has built the menu nothing happens.
    if (menu == null) {
      return;
    }
    // paused follows whether the menu is open, but stays true while the lights run, since run
    // counts the lights only while paused or hidden.
    if (menu.cursor == 0) {
      paused = false;
    }
    else {
      paused = true;
    }
    requestRedraw();
    clearInput();

    if (lightState < 3) {
      paused = true;
    }
    // Music restarts only if it was suspended and sound is on.
    if (soundSuspended && Midlet.soundOn) {
      soundSuspended = false;
      musicPlayer.play(musicPath);
    }

  }

  private void clearPendingAction() {
    pendingAction = -1;
  }

  /**
   * Loads a level map: size, theme, cars, tiles, field objects and sprites.
   */
  private void loadLevel(int name, int levelTheme, int playerType, int opponentType) {
    // On the call from setupGame neither the player nor the level exists yet, so these calls throw
    // and are ignored.
    try {
      soundSuspended = true;
      musicPlayer.pause();
    }
    catch (Exception e) {}
    try {
      level.release();
      level = null;
    }
    catch (Exception e) {
    }
    cars = new Car[2];
    // The map is read as ints in order: columns, rows, theme, car 0 x and y, car 1 x and y, the
    // tile rows, a terrain object count with its entries, then a sprite object count with its
    // entries.
    LevelReader input = new LevelReader("/maps/level" + name + ".mug");
    try {
      int columns = input.readInt();
      int fieldRows = input.readInt();
      int theme = input.readInt();
      // A theme other than -1 from setupGame overrides the map's own.
      if (levelTheme != -1) {
        theme = levelTheme;
      }
      // The level gets 12 extra rows on top, so every y read from the map is shifted down by 12.
      level = new Level(columns, fieldRows + 12, name, theme);
      int x = input.readInt();
      int y = input.readInt();
      cars[0] = new Car(level, playerType, x, y + 12);
      x = input.readInt();
      y = input.readInt();
      cars[1] = new Car(level, opponentType, x, y + 12);
      for (int j = 12; j < level.rows; j++) {
        for (int i = 0; i < level.cols; i++) {
          level.tiles[i][j] = (byte) input.readInt();
          // Tile 13 sets the left road bound at its column's left edge and 14 the right bound at
          // its column's right edge; e.g. 13 in column 3 gives startX 54 and 14 in column 10 gives
          // goalX 198, and later matches overwrite earlier ones.
          if (level.tiles[i][j] == 13) {
            startX = i * 18;
          }
          if (level.tiles[i][j] == 14) {
            goalX = (i + 1) * 18;
          }
        }
      }
      // the first 12 rows repeat the last ones so the track wraps vertically
      for (int j = 0; j < 12; j++) {
        for (int i = 0; i < level.cols; i++) {
          level.tiles[i][j] = level.tiles[i][level.rows - 12 + j];
          // finishY, the line moveCar counts laps at, is taken only from the copied band, so tile
          // 12 must lie in the map's last 12 rows.
          if (level.tiles[i][j] == 12) {
            finishY = j * 18;
          }
        }
      }
      // objectCount is read before allocateObjects, and setObject then stores each entry with its
      // type minus 1.
      level.objectCount = input.readInt();
      level.allocateObjects();
      for (int i = 0; i < level.objectCount; i++) {
        x = input.readInt();
        y = input.readInt();
        int type = input.readInt() - 1;
        level.setObject(i, type, x, y + 12);
      }
      // This local count shadows the objects field, which obtainSprite still uses.
      int objects = input.readInt();
      for (int i = 0; i < objects; i++) {
        x = input.readInt();
        y = input.readInt();
        int type = input.readInt() - 1;
        int dir;
        int posX;
        // Type 6 becomes a kind 11 sprite starting half its width beyond a randomly chosen side,
        // passing that side as its phase, at y (row + 12) times 18 px; other types go through
        // spawnObject in tile units.
        if (type == 6) {
          dir = Midlet.randomInt(0, 1);
          if (dir == 0) {
            posX = -GameConstants.widths[11] / 2;
          }
          else {
            posX = level.widthPx + GameConstants.widths[11] / 2;
          }
          obtainSprite().reset(posX, (y + 12) * 18, 11, -1, dir, -1);
        }
        else {
          spawnObject(x, y + 12, type);
        }
      }
      input.close();
    }
    catch (Exception e) {
      // A read error is only printed, the reader is closed, and the level stays as far as it got.
      System.out.println("MAP_ERROR:" + e.toString());
      try {
        input.close();
      }
      catch (Exception ex) {}
    }
  }

}
