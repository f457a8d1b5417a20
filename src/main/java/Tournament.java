/**
 * A tournament: one race against each other car type in turn, each on the next theme.
 */
public final class Tournament {
  public static final int RACES = 7;

  public String leftArrow = "<", rightArrow = ">";
  /** Races run before the current one. */
  public int race;
  public int playerPoints;
  private final int[] points = new int[8];

  /**
   * Adds the points of a race. Returns 0 when the player is out: no points in this race, or
   * fewer points than an opponent after the last race; 1 while races remain; 2 when the player
   * has won.
   */
  public int evaluate(int opponentType, int score, int playerPoints,
                      int opponentPoints) {
    this.playerPoints += playerPoints;
    points[opponentType] += opponentPoints;
    if (playerPoints == 0) {
      return 0;
    }
    if (race < RACES - 1) {
      return 1;
    }
    for (int i = 0; i < points.length; i++) {
      if (points[i] > this.playerPoints) {
        return 0;
      }
    }
    return 2;
  }

  /**
   * Readies the next race.
   */
  public void reset() {
    race++;
  }

  /**
   * The opponent of the current race: the types after the player's, in turn.
   */
  public int opponent(int playerType) {
    return (playerType + 1 + race) % 8;
  }
}
