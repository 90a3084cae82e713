package app.ui.wizard;

import javax.swing.JPanel;

/**
 * A page of a wizard.
 */
public class WizardPage extends JPanel {

  /** Called when the close button is pressed while this page is shown. */
  public void onClose() {}

  /** reset the page to its initial state. */
  public void reset() {}

  /** Validates the page. */
  public void validatePage() throws ValidationException {}

} //-- Class
