/*
 * Plain JUnit tests, without Robolectric, of the Wi-Fi QR text and the server URL rules.
 */
package hr.garrolin.roomlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RulesTest {
  @Test public void wifiQrEscapesSpecialCharactersAndMarksOpenAndHiddenNetworks() {
    // Backslash, semicolon, comma, colon and double quote each get a backslash. The Java literal
    // doubles every backslash once more.
    assertEquals("WIFI:T:WPA;S:Bar\\;Caf\\,e;P:p\\\\a\\:ss\\\";;", QrPayloads.wifi("Bar;Caf,e", "p\\a:ss\"", "WPA", false));
    // An empty password yields nopass and no P: field, even though WPA is passed.
    assertEquals("WIFI:T:nopass;S:Lobby;H:true;;", QrPayloads.wifi("Lobby", "", "WPA", true));
  }

  @Test public void serverUrlAcceptsHttpAndHttpsWithAHostOnly() throws Exception {
    assertEquals("https://hotel-screen.example", Api.serverUrl("  https://hotel-screen.example//  "));
    assertEquals("http://192.168.1.20:8080", Api.serverUrl("http://192.168.1.20:8080"));
    // Each input must throw: empty, no scheme, wrong scheme, no host, space in host.
    for (String bad : new String[]{"", "hotel-screen.example", "ftp://hotel-screen.example", "https://", "https://bad host"}) {
      try { Api.serverUrl(bad); fail("accepted " + bad); } catch (Exception expected) {}
    }
  }
}
