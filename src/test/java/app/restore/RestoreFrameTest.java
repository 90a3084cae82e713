/*
 * Drives the restore wizard through its buttons. A backup file named by the FILENAME_PROPERTY
 * system property is loaded onto the board behind PORT, and a fresh TiniConnection then reads CRCs
 * back to see what landed. TestSupport's watcher thread answers each option pane with OK and
 * collects its message in DIALOGS. Those messages are how each test sees success, refusal or
 * cancellation. DIALOGS is cleared before each test; the property and the frame are cleaned up
 * after it.
 */
package app.restore;

import static app.TestSupport.DIALOGS;
import static app.TestSupport.PORT;
import static app.TestSupport.await;
import static app.TestSupport.block;
import static app.TestSupport.click;
import static app.TestSupport.file;
import static app.TestSupport.flashCrc;
import static app.TestSupport.random;
import static app.TestSupport.records;
import static app.TestSupport.verify;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tini.loader.TiniConnection;
import app.ui.comm.Crc16;
import tini.loader.DataBlock;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestoreFrameTest {

  private RestoreFrame frame;

  @BeforeEach
  void clearDialogs() {
    DIALOGS.clear();
  }

  @AfterEach
  void close() throws Exception {
    System.clearProperty(RestoreFrame.FILENAME_PROPERTY);
    SwingUtilities.invokeAndWait(frame::dispose);
  }

  @Test
  void restoresABackupFile() throws Exception {
    // Two bank-1 flash records, a bank-0x18 RAM record, and a verify record whose type is the CRC
    // that the whole flash bank should have after a zap and these two writes, so the restore's own
    // bank check passes.
    DataBlock low = block(1, 0x200, random(300, 7));
    DataBlock high = block(1, 0x8000, random(40, 8));
    byte[] ram = random(500, 9);
    System.setProperty(RestoreFrame.FILENAME_PROPERTY, file(records(low, high,
        block(0x18, 0x1000, ram), verify(1, flashCrc(low, high)))));

    frame = new RestoreFrame(RestoreFrame.TITLE_PREFIX);
    // The first two clicks pass the wizard's pages, and Finish starts the load. await polls for up
    // to 30 seconds for the success message and the return to the splash card.
    click(frame, "Next >");
    click(frame, "Next >");
    click(frame, "Finish");
    await(() -> DIALOGS.contains("TINI Backup File successfully restored.") && frame.splashCard.isShowing());

    // The connection is opened only after the wizard is done, because the port takes one owner at
    // a time; disconnect in finally frees it for the next test.
    TiniConnection tini = new TiniConnection(PORT, 115200);
    try {
      // checksum(1) covers all 64 KiB of the bank, so any stray byte anywhere in bank 1 would also
      // break the match.
      assertEquals(flashCrc(low, high), tini.checksum(1));
      assertEquals(Crc16.crc16(ram), tini.computeCrc(0x18, 0x1000, ram.length));
    } finally {
      tini.disconnect(false);
    }
  }

  @Test
  void nextIsRefusedUntilTheFileExists() throws Exception {
    // With no file property set, the second Next is refused with a message and the file page
    // stays. DIALOGS index 0 is the first pane answered in this test.
    frame = new RestoreFrame(RestoreFrame.TITLE_PREFIX);
    click(frame, "Next >");
    click(frame, "Next >");
    assertEquals("You must specify a filename.", DIALOGS.get(0));
    assertTrue(frame.fileSelectionCard.isShowing());

    // A name that points nowhere is refused, and the message quotes the name.
    frame.fileSelectionCard.setFileName("/no/such/file");
    click(frame, "Next >");
    assertEquals("File '/no/such/file' does not exist.", DIALOGS.get(1));
    assertTrue(frame.fileSelectionCard.isShowing());
  }

  @Test
  void cancelStopsTheLoadAndGoesBackToTheLastPage() throws Exception {
    // One 100-byte record for RAM bank 0x1D. Cancel is clicked right after Finish, while the load
    // is still under way.
    byte[] data = random(100, 10);
    System.setProperty(RestoreFrame.FILENAME_PROPERTY, file(records(block(0x1D, 0, data))));

    frame = new RestoreFrame(RestoreFrame.TITLE_PREFIX);
    click(frame, "Next >");
    click(frame, "Next >");
    click(frame, "Finish");
    click(frame, "Cancel");
    await(() -> DIALOGS.contains("Canceled at user request.") && frame.commSpecCard.isShowing());

    TiniConnection tini = new TiniConnection(PORT, 115200);
    try {
      // The board keeps its memory across connections, so this would fail if the whole record had
      // reached bank 0x1D.
      assertTrue(Crc16.crc16(data) != tini.computeCrc(0x1D, 0, data.length));
    } finally {
      tini.disconnect(false);
    }
  }
}
