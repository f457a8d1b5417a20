import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A menu tree. The tree file holds the node count, then for each node from 0 its type, its
 * parent and the line of its label in the strings file, which becomes Midlet.strings. Node 0 is
 * the root, and a cursor of 0 shows no menu.
 */
public abstract class Menu {
  public int cursor, nodeCount;
  public byte[] nodeTypes;
  public int[] parents, labelIndices;
  public int menuY, scrollOffset, itemHeight, itemX;
  /** Entries of Midlet.toggleLabels for a switch that is on or off. */
  public int onIndex = 0, offIndex = 1;
  private final GameCanvas canvas;
  private boolean wrap;

  public Menu(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * Loads the tree and its strings and opens node cursor; with wrap, up and down go round the
   * ends of a list.
   */
  public final void init(Midlet midlet, int cursor, String treePath,
                         String stringsPath, boolean wrap) {
    this.wrap = wrap;
    Midlet.strings = Collision.readLines(stringsPath);
    LevelReader input = new LevelReader(treePath);
    try {
      nodeCount = input.readInt() - 1;
      nodeTypes = new byte[nodeCount + 1];
      parents = new int[nodeCount + 1];
      labelIndices = new int[nodeCount + 1];
      for (int i = 0; i <= nodeCount; i++) {
        nodeTypes[i] = (byte) input.readInt();
        parents[i] = input.readInt();
        labelIndices[i] = input.readInt();
      }
      input.close();
    }
    catch (IOException e) {
      System.out.println("MENU_ERROR:" + e);
    }
    layout();
    goTo(cursor);
  }

  public final void goTo(int node) {
    cursor = node;
    moveCursor(node);
  }

  /**
   * Up and down move among the visible siblings of the cursor; fire or a soft key selects it.
   */
  public final void handleKey(int action, int key) {
    if (action == KeyMapper.up || action == KeyMapper.down) {
      int step = action == KeyMapper.up ? -1 : 1;
      for (int n = cursor + step; n != cursor; n += step) {
        if (n < 1 || n > nodeCount) {
          if (!wrap) {
            break;
          }
          n = n < 1 ? nodeCount + 1 : 0;
        }
        else if (parents[n] == parents[cursor] && !isHidden(n)) {
          cursor = n;
          moveCursor(n);
          break;
        }
      }
    }
    else if (action == KeyMapper.fire || action == KeyMapper.softLeft ||
             action == KeyMapper.softRight) {
      if (nodeTypes[cursor] == 11) {
        Midlet.soundOn = !Midlet.soundOn;
        togglePause();
      }
      else {
        selectNode();
      }
    }
    canvas.requestRedraw();
  }

  /**
   * An item with an empty label is neither shown nor reached.
   */
  public final boolean isHidden(int node) {
    return Midlet.strings[labelIndices[node]].length() == 0;
  }

  /**
   * The depth of node in the tree: 0 for the root.
   */
  public final int indentOf(int node) {
    int depth = 0;
    for (; node != 0; node = parents[node]) {
      depth++;
    }
    return depth;
  }

  /**
   * Items are centred, one text line and Midlet.lineGap apart, from the top of the screen.
   */
  public final void layout() {
    itemHeight = Midlet.text.lineHeight;
    itemX = Midlet.centerX;
    menuY = Midlet.lineGap;
  }

  public final void paintMenu(Graphics g) {
    paintNode(g);
  }

  /**
   * The parent's label as the title, then the visible siblings of the cursor.
   */
  public final void paintTitle(Graphics g) {
    Midlet.text.draw(g, labelIndices[parents[cursor]], itemX, menuY, 1, false);
    int y = menuY + scrollOffset;
    for (int i = 1; i <= nodeCount; i++) {
      if (parents[i] == parents[cursor] && !isHidden(i)) {
        drawItem(g, itemX, y, i);
        y += itemHeight + Midlet.lineGap;
      }
    }
  }

  public final void drawItem(Graphics g, int x, int y, int node) {
    Midlet.text.draw(g, labelIndices[node], x, y, 1, node == cursor);
  }

  /**
   * The label followed by suffix, such as the state of a switch.
   */
  public final void drawItem(Graphics g, int x, int y, int node, String suffix) {
    if (suffix == null) {
      drawItem(g, x, y, node);
      return;
    }
    Midlet.text.draw(g, Midlet.strings[labelIndices[node]] + " " + suffix, x, y,
                     1, node == cursor);
  }

  public abstract void togglePause();

  public abstract void selectNode();

  public abstract void paintNode(Graphics g);

  /**
   * Called once the cursor has moved to node, for the subclass to place the page.
   */
  public abstract void moveCursor(int node);
}
