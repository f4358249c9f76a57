package hr.garrolin.roomlab;

/**
 * Texts for QR codes that a phone's camera acts on.
 */
final class QrPayloads {
  private QrPayloads() {}

  /** The Wi-Fi network QR text: WIFI:T:…;S:…;P:…;H:true;; */
  static String wifi(String ssid, String password, String security, boolean hidden) {
    boolean open = password.isEmpty();
    return "WIFI:T:" + (open ? "nopass" : escape(security)) + ";S:" + escape(ssid) + ";" + (open ? "" : "P:" + escape(password) + ";") + (hidden ? "H:true;" : "") + ";";
  }

  private static String escape(String value) { return value.replaceAll("([\\\\;,:\"])", "\\\\$1"); }
}
