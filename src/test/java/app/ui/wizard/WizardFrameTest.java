/*
 * Checks WizardFrame's paging after the shown page is removed: three named pages are added, the
 * first is removed, and Next must then show the third.
 */
package app.ui.wizard;

import static app.TestSupport.click;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WizardFrameTest {

  @Test
  void nextAfterRemovingTheShownPageGoesToThePageBehindIt() throws Exception {
    WizardFrame frame = new WizardFrame("wizard");
    WizardPage[] pages = new WizardPage[3];
    for (int i = 0; i < pages.length; i++) {
      pages[i] = new WizardPage();
      pages[i].setName("page" + i);
      frame.addPage(pages[i]);
    }
    try {
      frame.removePage(pages[0]);
      click(frame, "Next >");
      assertTrue(pages[2].isVisible());
    } finally {
      // The frame is disposed on the event thread in finally, so a failed assertion still closes
      // the window.
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }
}
