package app.ui.comm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.comm.CommPortIdentifier;

/**
 * Utility method verify the communications driver.
 */
public class CommDriverLoader {
  /** The path to javax.comm.properties. */
  public static final String LIB_PATH = new StringBuffer()
                                              .append(System.getProperty("java.home"))
                                              .append(System.getProperty("file.separator"))
                                              .append("lib")
                                              .append(System.getProperty("file.separator"))
                                              .toString();
  /** Private Constructor */
  private CommDriverLoader() {
  }

  /**
   * Makes sure the javax.comm packages can be found and that the native
   * drivers work correctly.
   *
   * @exception CommDriverException thrown when there is a problem.
   */
  public static void verifyCommDriver() throws CommDriverException {
    //-- the serial port class:
    try {
      // Checked first so a missing comm.jar is reported before the properties file is read.
      Class.forName("javax.comm.CommPort");
    } catch (ClassNotFoundException e) {
      throw new CommDriverException(new String[]{
        "Class javax.comm.CommPort cannot be found.",
        "Check that comm.jar is in your CLASSPATH."
      });
    }

    //-- load the LIB_PATH/javax.comm.properties file to get the driver name,and let's see if we can find the class itself
    Properties properties = new Properties();
    // The placeholder only matters for messages; a class-not-found error shows the name actually
    // read.
    String drivername = "<no class>";
    try {
      FileInputStream in = new FileInputStream(new StringBuffer(LIB_PATH)
                                                  .append("javax.comm.properties")
                                                  .toString());
      try {
        properties.load(in);
      } finally {
        in.close();
      }
      // getProperty returns null when Driver is absent, and Class.forName(null) then throws the
      // NullPointerException reported below.
      drivername = properties.getProperty("Driver");
      Class.forName(drivername);
    } catch (FileNotFoundException fnfe) {
      throw new CommDriverException(new String[]{
        new StringBuffer("javax.comm.properties not found in ")
            .append(LIB_PATH)
            .append(".")
            .toString()
      });
    } catch (IOException ioe) {
      throw new CommDriverException(new String[]{
        new StringBuffer("Error reading ")
            .append(LIB_PATH)
            .append("javax.comm.properties.")
            .toString(),ioe.getMessage()
      });
    } catch (NullPointerException npe) {
      throw new CommDriverException(new String[]{
        new StringBuffer(LIB_PATH)
                .append("javax.comm.properties")
                .toString(),
        "does not specify a \"Driver\" property."
      });
    } catch (ClassNotFoundException cnfe) {
      throw new CommDriverException(new String[]{
        "Platform specific CommDriver class",drivername,"cannot be found."
      });
    }

    //-- So far,so good,look for the ports.  If port enumeration returns empty,it's likely that the native libraries couldn't be loaded:
    boolean zeroPorts = true;
    // Only the presence of one port is tested; the loop stops at the first element.
    Enumeration e = CommPortIdentifier.getPortIdentifiers();
    while (e.hasMoreElements()) {
      zeroPorts = false;
      break;
    }
    // An empty enumeration is treated as a failed native library load, not as a machine without
    // ports.
    if (zeroPorts) {
      throw new CommDriverException(new String[]{
        "No ports were found.",
        "This is most likely due to a missing (or not found) native library."
      });
    }
  }

  /**
   * Thrown when the communications driver cannot be verified.
   *
   */
  public static class CommDriverException extends Exception {
    /** messages */
    private String[] messages;
    
    /** Constructor */
    public CommDriverException(String[] messages) {
      // The array is kept as given; each entry is one line of the report.
      this.messages = messages;
    }
    
    /** Returns the messages */
    public String[] getMessages() {
      return messages;
    }

  } //-- Class

} //-- CommDriverLoader
