import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas of the game screens: painting is handed on to the subclass's paintScreen.
 */
public abstract class GameCanvas
    extends Canvas {

  public final void setFullScreen(boolean fullScreen) {
    setFullScreenMode(fullScreen);
  }

  public final void requestRedraw() {
    repaint();
  }

  protected final void paint(Graphics g) {
    paintScreen(g);
  }

  public abstract void paintScreen(Graphics g);
}
