/*
 * Drives NetworkSettingsPanel through its radio buttons and labelled fields. It checks the
 * validation messages and the text and 4-byte values the getters return in static and DHCP modes.
 * A fresh panel is built for each test.
 */
package app.ui.wizard;

import static app.TestSupport.click;
import static app.TestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NetworkSettingsPanelTest {

  private final NetworkSettingsPanel panel = new NetworkSettingsPanel("networkSpecCard");

  @Test
  void aStaticSetupNeedsAnIpAddressAndAMaskThatResolves() throws Exception {
    click(panel, "Use Static IP");
    // In static mode an empty IP field fails first, on the address.
    ValidationException e = assertThrows(ValidationException.class, panel::validatePage);
    assertEquals("You must specify a valid IP address.", e.getMessage());

    field(panel, "IP Address:").setText("192.168.1.50");
    // 256 is outside an octet's range, so the mask is refused even though the address is valid.
    field(panel, "Subnet Mask:").setText("255.255.255.256");
    e = assertThrows(ValidationException.class, panel::validatePage);
    assertEquals("You must specify a valid subnet mask.", e.getMessage());

    field(panel, "Subnet Mask:").setText("255.255.255.0");
    // Valid values must pass without throwing.
    panel.validatePage();
  }

  @Test
  void settingsCountOnlyInStaticMode() throws Exception {
    click(panel, "Use Static IP");
    field(panel, "IP Address:").setText("192.168.1.50");
    field(panel, "HTTP Proxy Port:").setText("0x1F90");

    assertEquals("192.168.1.50", panel.getIpAddressText());
    assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, 50 }, panel.getIpAddressBytes());
    // The hex port text comes back in decimal, since 0x1F90 is 8080, and its bytes come back as
    // four big-endian bytes.
    assertEquals("8080", panel.getProxyPortText());
    assertArrayEquals(new byte[] { 0, 0, 0x1F, (byte) 0x90 }, panel.getProxyPortBytes());
    // In static mode an unset broadcast is all zeros.
    assertArrayEquals(new byte[4], panel.getBroadcastBytes());

    // After switching to DHCP the getters stop returning the typed values: the IP text falls back
    // to DEFAULT_ADDRESS, its bytes to zeros, and the proxy port to null, while the broadcast
    // becomes all ones.
    click(panel, "Use DHCP");
    assertEquals(NetworkSettingsPanel.DEFAULT_ADDRESS, panel.getIpAddressText());
    assertArrayEquals(new byte[4], panel.getIpAddressBytes());
    assertNull(panel.getProxyPortText());
    assertArrayEquals(new byte[] { -1, -1, -1, -1 }, panel.getBroadcastBytes());
  }
}
