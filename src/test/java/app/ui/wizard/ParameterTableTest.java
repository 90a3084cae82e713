/*
 * Checks that ParameterTable keeps a row whose value is null and counts it, rather than dropping
 * it.
 */
package app.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParameterTableTest {

  @Test
  void aRowWithoutAValueIsShown() {
    ParameterTable table = new ParameterTable(new Object[][] { { "Default Gateway", null } },
        new Object[] { "Parameter", "Value" });
    assertEquals(1, table.getRowCount());
  }
}
