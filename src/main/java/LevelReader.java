import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whitespace-separated numbers of a map or menu resource, one readInt a number.
 */
public final class LevelReader {
  private final InputStream in;

  public LevelReader(String path) {
    in = LevelReader.class.getResourceAsStream(path);
  }

  public int readInt() throws IOException {
    int c = in.read();
    while (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
      c = in.read();
    }
    if (c == -1) {
      throw new EOFException();
    }
    int n = 0;
    while (c >= '0' && c <= '9') {
      n = n * 10 + c - '0';
      c = in.read();
    }
    return n;
  }

  public void close() throws IOException {
    in.close();
  }
}
