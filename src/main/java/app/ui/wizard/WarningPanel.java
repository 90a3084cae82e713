package app.ui.wizard;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Panel for a warning message.
 *
 */
public class WarningPanel extends JPanel {
  /** Constructor */
  public WarningPanel(String text) {
    this(text,null);
  }

  /** Constructor with an icon */
  public WarningPanel(String text,Icon icon) {
    JLabel warningText = new JLabel(text,JLabel.CENTER);
    warningText.setForeground(Color.red);
    if (icon == null) {
      // Without an icon the look-and-feel warning icon is used, drawn once on each side of the
      // text.
      icon = (Icon)UIManager.get("OptionPane.warningIcon");
    }
  
    //-- add images to dialog:
    add(new JLabel(icon));
    add(warningText);
    add(new JLabel(icon));
  }
}
