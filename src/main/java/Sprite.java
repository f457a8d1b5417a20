/**
 * A pooled field object of RaceScreen. Kinds 0 to 7 are the weapons of the car types, 8 is the
 * short-lived box, 11 the object crossing the road, 12 is moved by RaceScreen, and 14 and up
 * (with 30 for nitro) are pickups, drawn from one sheet by frame.
 */
public final class Sprite {
  /** Pickup cells are 20 px: a box of 30 px turns into one 5 px in from its corner. */
  private static final int PICKUP_SIZE = 20;

  public boolean active, foreground;
  public int x, y, kind, owner, phase, flag, timer, frame;

  public Sprite(int x, int y, int kind, int owner, int phase, int timer) {
    reset(x, y, kind, owner, phase, timer);
  }

  /**
   * phase mirrors the sprite when non-zero and, for kind 11, gives its direction (0 = right).
   * A timer of -1 never runs out.
   */
  public void reset(int x, int y, int kind, int owner, int phase, int timer) {
    this.x = x;
    this.y = y;
    this.kind = kind;
    this.owner = owner;
    this.phase = phase;
    this.timer = timer;
    flag = 0;
    active = true;
    frame = 0;
    if (kind == 30) {
      frame = 11;
    }
    else if (kind >= 14) {
      frame = kind - 14;
    }
    // What lies on the road is drawn under the cars, what flies over them.
    foreground = kind != 0 && kind != 4 && kind < 14;
  }

  /**
   * Moves the sprite one frame. Shots 1, 5 and 7 fly ahead faster than any car, kind 6 flies
   * ahead for 10 frames and then comes back, kind 11 crosses the road. Returns true once the
   * timer has run out, and the sprite is then retired.
   */
  public boolean isDone() {
    if (kind == 1 || kind == 5 || kind == 7) {
      y -= 20;
    }
    else if (kind == 6) {
      y += timer > 490 ? -12 : 12;
    }
    else if (kind == 11) {
      x += phase == 0 ? 2 : -2;
      flag = 1;
    }
    if (timer == -1 || --timer > 0) {
      return false;
    }
    active = false;
    return true;
  }

  public int width() {
    return kind < 14 ? GameConstants.widths[kind] : PICKUP_SIZE;
  }

  public int height() {
    return kind < 14 ? GameConstants.heights[kind] : PICKUP_SIZE;
  }
}
