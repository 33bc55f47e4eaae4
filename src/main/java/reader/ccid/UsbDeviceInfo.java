/*
 * Scans the Linux sysfs USB device directory for the first entry whose hexadecimal idVendor and
 * idProduct match the given numbers, and copies that entry's attribute files into the public
 * string fields. readFileText turns a missing file, a directory or a read error into an empty
 * string, so a missing optional attribute leaves its field empty instead of failing.
 */
package reader.ccid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class UsbDeviceInfo {
  public String devicePath, vendorId, productId, devNum, busNum, deviceClass;
  public String deviceSubClass, deviceProtocol, maxPower;
  public String product, manufacturer, serial, speed, version;

  /**
   * Reads the whole file in 1024-character pieces and returns it trimmed, which drops the trailing
   * newline sysfs files end with.
   */
  private static String readFileText(final String fileName) {
    File file = new File(fileName);
    if (!file.exists()) {
      return "";
    }

    if (file.isDirectory()) {
      return "";
    }

    StringBuffer stringBuffer = new StringBuffer(1000);
    BufferedReader reader;
    try {
      reader = new BufferedReader(new FileReader(fileName));
      char[] buffer = new char[1024];
      while (true) {
        int len = reader.read(buffer);
        if (len == -1) {
          break;
        }
        stringBuffer.append(String.valueOf(buffer, 0, len));
        buffer = new char[1024];
      }
      reader.close();
    } catch (final IOException e) {
      return "";
    }

    String text = stringBuffer.toString();
    if (text == null) {
      text = "";
    }
    return text.trim();
  }

  /**
   * Returns true on the first match. Entries are visited in listFiles order, which the platform
   * does not guarantee to be sorted.
   */
  public final boolean findDevice(int vid, int pid) {
    try {
      File usbDevicePath = new File("/sys/bus/usb/devices/");
      if (!usbDevicePath.isDirectory()) {
        return false;
      }

      for (File device : usbDevicePath.listFiles()) {
        /* Skip . and .. entries */
        if (".".equals(device.getName())) {
          continue;
        } else if ("..".equals(device.getName())) {
          continue;
        }
        String deviceFilename = device.getAbsolutePath() + File.separator;
        // Set before the match test, so after a failed search these fields hold whatever entry was
        // read last.
        this.devicePath = deviceFilename;

        this.vendorId = readFileText(deviceFilename + "idVendor");
        this.productId = readFileText(deviceFilename + "idProduct");

        if (this.vendorId == "" || this.productId == "") {
          continue;
        }

        // Example: the text 08e6 parses as 0x08E6. Text that is not hex throws
        // NumberFormatException, which the outer catch turns into false for the whole scan.
        if (Integer.parseInt(this.vendorId, 16) != vid
            || Integer.parseInt(this.productId, 16) != pid) {
          continue;
        }
        this.busNum = readFileText(deviceFilename + "busnum");
        this.deviceClass = readFileText(deviceFilename + "bDeviceClass");
        this.devNum = readFileText(deviceFilename + "devnum");
        this.deviceProtocol = readFileText(deviceFilename + "bDeviceProtocol");
        this.deviceSubClass = readFileText(deviceFilename + "bDeviceSubClass");
        this.maxPower = readFileText(deviceFilename + "bMaxPower");

        this.product = readFileText(deviceFilename + "product");
        this.manufacturer = readFileText(deviceFilename + "manufacturer");
        this.serial = readFileText(deviceFilename + "serial");
        this.speed = readFileText(deviceFilename + "speed");
        this.version = readFileText(deviceFilename + "version");

        return true;
      }
    } catch (final Exception e) {
    }
    return false;
  }
}
