/*
 * Shows label and value rows as a read-only, unselectable table whose columns are widened to fit
 * their contents, and can wrap it in a scroll pane sized for at most six rows. The model reads
 * straight from the rows and headers arrays it is given, so later changes to those arrays show
 * through. Each cell is measured with the same renderer that draws it.
 */
package app.ui.wizard;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 A table of parameters.
 */
public class ParameterTable extends JTable {
    public ParameterTable(final Object[][] rows, final Object[] headers) {
        TableModel model = new AbstractTableModel() {
            public int getColumnCount() {
                return headers.length;
            }

            public String getColumnName(int col) {
                // Headers may be any objects; the toString of each one becomes the column title.
                return headers[col].toString();
            }

            public int getRowCount() {
                return rows.length;
            }

            public Object getValueAt(int row, int col) {
                return rows[row][col];
            }

            public boolean isCellEditable(int row, int col) {
                // Every cell is read-only, and all selection is turned off below.
                return false;
            }
        };

        // Configure the table.
        super.setModel(model);
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);

        JTableHeader header = getTableHeader();

        header.setReorderingAllowed(false);
        header.setResizingAllowed(false);

        TableCellRenderer renderer = TooltipCellRenderer.getInstance();
        Enumeration iter = getColumnModel().getColumns();

        while (iter.hasMoreElements()) {
            TableColumn column = (TableColumn) iter.nextElement();

            column.setCellRenderer(renderer);

            // Auto-size to the contents so we don't have embarrassing clipping.
            int rowCount = model.getRowCount();
            int col = column.getModelIndex();
            // The width starts from the column's preferred width and only grows, so a column never
            // ends up narrower than that.
            int width = column.getPreferredWidth();

            // Limit the width taken from any single cell.
            final int MAX_WIDTH = 300;

            for (int row = 0; row < rowCount; row++) {
                // Question the cell that is to be dealt with.
                Component comp = renderer.getTableCellRendererComponent(this, getValueAt(row, col),
                                                                        false, false, row, col);

                // A single cell can demand at most 300 pixels. With a starting width of 75 and
                // cells preferring 120 and 450, the column ends at 300.
                width = Math.max(width, Math.min(comp.getPreferredSize().width, MAX_WIDTH));
            }

            column.setPreferredWidth(width);
        }
    }

    /**
     Create a convenience scrollpane containing a table of the given object rows
     under the given column headers. These objects should be only Strings or
     Numbers supported by JTable to ensure proper rendering.
     */
    public static JScrollPane createScrollTable(Object[][] rows, Object[] headers) {
        JTable table = new ParameterTable(rows, headers);
        JScrollPane pane = new JScrollPane(table);
        Dimension size = table.getTableHeader().getPreferredSize();

        // Compute number of rows to display.
        final int MAX_ROWS = 6;

        // The height covers the header plus up to six rows. With 3 rows, a row height of 16 and a
        // margin of 1, the pane is the header height plus 54 pixels. Further rows scroll, and an
        // empty table shows only the header.
        int rowHeight = table.getRowHeight() + (2 * table.getRowMargin());
        int dataRows = table.getRowCount();
        int rowCount = Math.min(dataRows, MAX_ROWS);

        size = new Dimension(size.width, size.height + (rowCount * rowHeight));
        pane.setPreferredSize(size);
        // The same size is set as the minimum, so the pane is not laid out shorter than that.
        pane.setMinimumSize(size);

        return pane;
    }
}
