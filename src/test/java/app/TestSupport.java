package app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tini.loader.stream.ByteDecoder;
import app.ui.comm.Crc16;
import app.ui.comm.Scrambler;
import tini.loader.DataBlock;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Image records, package files and a hand on the wizards' windows, for the tests.
 */
public final class TestSupport {

  /** The board behind the javax.comm stand-in. */
  public static final String PORT = "/dev/ttyS0";

  /** The messages of the option panes answered so far, each answered with OK. */
  public static final List<String> DIALOGS = Collections.synchronizedList(new ArrayList<>());

  /** Option panes seen showing; each is answered the next time round, once it has settled. */
  private static final Set<JOptionPane> SEEN = new HashSet<>();

  static {
    Thread answerer = new Thread(() -> {
      while (true) {
        try {
          SwingUtilities.invokeAndWait(TestSupport::answerDialogs);
          Thread.sleep(50);
        } catch (Exception e) {
          // keep watching
        }
      }
    });
    answerer.setDaemon(true);
    answerer.start();
  }

  private TestSupport() {
  }

  private static void answerDialogs() {
    for (Window window : Window.getWindows()) {
      JOptionPane pane = window instanceof JDialog && window.isShowing()
          ? find((JDialog) window, JOptionPane.class, p -> true) : null;
      if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE
          && !SEEN.add(pane)) {
        Object message = pane.getMessage();
        if (message instanceof Object[]) {
          message = ((Object[]) message)[0];
        }
        DIALOGS.add(message instanceof JLabel ? ((JLabel) message).getText() : String.valueOf(message));
        pane.setValue(JOptionPane.OK_OPTION);
      }
    }
  }

  public static byte[] random(int length, long seed) {
    byte[] bytes = new byte[length];
    new Random(seed).nextBytes(bytes);
    return bytes;
  }

  public static DataBlock block(int page, int type, byte[] data) {
    DataBlock block = new DataBlock();
    block.setPage(page);
    block.setType(type);
    System.arraycopy(data, 0, block.getData(), 0, data.length);
    block.setSize(data.length);
    return block;
  }

  /** A one-byte verify record: the bank's CRC as its type. */
  public static DataBlock verify(int page, int crc) {
    DataBlock block = new DataBlock();
    block.setPage(page);
    block.setType(crc);
    return block;
  }

  /** The CRC of a flash bank that a zap erased to 0xFF and the given records were written to. */
  public static int flashCrc(DataBlock... blocks) {
    byte[] bank = new byte[0x10000];
    Arrays.fill(bank, (byte) 0xFF);
    for (DataBlock block : blocks) {
      System.arraycopy(block.getData(), 0, bank, block.getType(), block.getSize());
    }
    return Crc16.crc16(bank);
  }

  public static byte[] records(DataBlock... blocks) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (DataBlock block : blocks) {
      block.write(out);
    }
    return out.toByteArray();
  }

  public static String file(byte[] content) throws IOException {
    File file = File.createTempFile("tini", ".bin");
    file.deleteOnExit();
    Files.write(file.toPath(), content);
    return file.getPath();
  }

  /** The inflated part of a package: its header for the firmware version, then the records. */
  public static byte[] packageBody(int recordCount, int version, byte[] records) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataBlock.writeShort(body, recordCount);
    DataBlock.writeShort(body, version);
    body.write(0);
    DataBlock.writeShort(body, 0);
    body.write(255);
    DataBlock.writeShort(body, 0x4040);
    body.write(records);
    return body.toByteArray();
  }

  /** A package file: the RAM size in KiB, then the body deflated and scrambled for the seed. */
  public static byte[] packageFile(int ramKiB, int seed, byte[] body) throws IOException {
    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(9, true))) {
      out.write(body);
    }
    ByteArrayOutputStream pkg = new ByteArrayOutputStream();
    DataBlock.writeShort(pkg, ramKiB);
    Scrambler keys = new Scrambler(seed) {
      public int transform(int in) {
        return nextByte();
      }
    };
    for (byte plain : deflated.toByteArray()) {
      int key = keys.transform(0);
      ByteDecoder decoder = new ByteDecoder(0) {
        protected int nextByte() {
          return key;
        }
      };
      int scrambled = 0;
      while ((decoder.transform(scrambled) & 0xFF) != (plain & 0xFF)) {
        assertTrue(++scrambled < 256, "no byte decodes to " + plain);
      }
      pkg.write(scrambled);
    }
    return pkg.toByteArray();
  }

  public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && test.test(type.cast(c))) {
        return type.cast(c);
      }
      T found = c instanceof Container ? find((Container) c, type, test) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Clicks the button with the given text, as a user would, on the event thread. */
  public static void click(Container root, String text) throws Exception {
    AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
    SwingUtilities.invokeAndWait(button::doClick);
  }

  /** The text field beside the given label. */
  public static JTextField field(Container root, String label) {
    JLabel found = find(root, JLabel.class, l -> label.equals(l.getText()));
    Container parent = found.getParent();
    return (JTextField) parent.getComponent(parent.getComponentZOrder(found) + 1);
  }

  public static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out; dialogs: " + DIALOGS);
      Thread.sleep(50);
    }
  }
}
