import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Rectangle tests and the reading of text resources.
 */
public final class Collision {

  /**
   * True when the two rectangles share at least one pixel; touching edges do not count.
   */
  public static boolean overlaps(int x, int y, int w, int h,
                                 int x2, int y2, int w2, int h2) {
    return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
  }

  public static boolean overlaps(Car car, int x, int y, int w, int h) {
    return overlaps(car.x, car.y, car.width, car.height, x, y, w, h);
  }

  /**
   * The lines of a UTF-8 resource, without their line ends; a missing resource has none.
   */
  public static String[] readLines(String path) {
    Vector lines = new Vector();
    try {
      InputStream in = Collision.class.getResourceAsStream(path);
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      while ( (c = reader.read()) != -1) {
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        else if (c != '\r') {
          line.append( (char) c);
        }
      }
      if (line.length() > 0) {
        lines.addElement(line.toString());
      }
      reader.close();
    }
    catch (Exception e) {
      System.out.println("read error " + path + ": " + e);
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
