package app.ui.wizard;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer that shows the contents of the cell as a tooltip.
 */
class TooltipCellRenderer extends DefaultTableCellRenderer {
  /**
   * One renderer is shared by every table that asks for it; the lazy creation is unsynchronized,
   * so it is only meant for use on one thread.
   */
  private static TooltipCellRenderer instance = null;
  
  /** Constructor */
  private TooltipCellRenderer() {
  }
  
  /** The singleton instance */
  public static TooltipCellRenderer getInstance() {
    if (instance == null) {
      instance = new TooltipCellRenderer();
    }
    return instance;
  }
  
  /** Renders the cell without selection or focus and sets its value as tooltip. */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Selection and focus are forced to false so the cell never draws highlighted.
    Component c = super.getTableCellRendererComponent(table, value, false, false, row, column);
    
    if (c instanceof JComponent) {
      // Reads the model value again through the table; a null cell has no tooltip.
      String tip = Objects.toString(table.getValueAt(row,column), null);
      ((JComponent)c).setToolTipText(tip);
    }
    
    return c;
  }

} //-- Class
