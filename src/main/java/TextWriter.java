import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Writes the game's text in the phone's own font.
 */
public final class TextWriter {
  private static final int[] ANCHORS = {
      Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                         Font.SIZE_SMALL);
  public final int lineHeight = font.getHeight();

  /**
   * anchor 0, 1 and 2 put x at the left, the centre or the right of the text, and y is its top.
   * A marked text is drawn in the cursor's colour.
   */
  public void draw(Graphics g, String text, int x, int y, int anchor,
                   boolean marked) {
    g.setFont(font);
    g.setColor(marked ? 0xFFD040 : 0xFFFFFF);
    g.drawString(text, x, y, Graphics.TOP | ANCHORS[anchor]);
  }

  /**
   * Draws line number line of Midlet.strings.
   */
  public void draw(Graphics g, int line, int x, int y, int anchor,
                   boolean marked) {
    draw(g, Midlet.strings[line], x, y, anchor, marked);
  }
}
