/*
 * Sorts the servlet container into one of the integer type codes by looking for known substrings
 * in its server info string, and pulls out a major version where the string carries one. The type
 * and version live in static fields shared by the whole class, so determineAppServerType must run
 * before the getters mean anything; until then they return DEFAULT and -1. The substring checks
 * run in a fixed order and the first match wins. Branches that neither parse nor fix a version
 * leave the stored version as it was.
 */
package coldfusion.bootstrap;

public class AppServerUtils {

  public final static int DEFAULT = 0;
  public final static int JRUN = 1;
  public final static int WEBSPHERE = 2;
  public final static int WEBLOGIC = 3;
  public final static int SUNONE = 4;
  public final static int TOMCAT = 5;
  public final static int IPLANET = 6;
  public final static int WEBSPHERE4 = 7;
  public final static int INTERSTAGE = 8;
  public final static int ORACLEAS = 9;
  public final static int JBOSS = 10;
  public final static int GLASSFISH = 11;
  public final static int UNDERTOW = 12;

  private static int appServerType = DEFAULT;
  private static int version = -1;

  /**
   * Indexed by the type code, so entry order must match the constants 0 through 12; adding a type
   * means adding its name at the same position.
   */
  private static final String[] AppServerTypeNames = { "default", "jrun", "websphere", "weblogic", "sunone", "tomcat"
    , "iws6", "websphere4", "interstage", "oracle", "jboss", "glassfish", "undertow" };

  private static void setAppServerType(int type) {
    appServerType = type;
  }

  public static int getAppServerType() {
    return appServerType;
  }

  public static String getAppServerTypeName() {
    // The index stays in range because setAppServerType is private and only ever called with the
    // constants above.
    return AppServerTypeNames[appServerType];
  }

  public static void determineAppServerType(String serverinfo) {
    // Order matters: the WebSphere 4 check must stay ahead of the general WebSphere check, or
    // "WebSphere Application Server/4.0" would be classed as WEBSPHERE.
    if (serverinfo.indexOf("Sun ONE") != -1) {
      setAppServerType(SUNONE);
    } else if (serverinfo.indexOf("WebLogic") != -1) {
      setAppServerType(WEBLOGIC);
      // major version is the text between "WebLogic Server " and the first '.'
      String v = serverinfo.substring("WebLogic Server ".length(), serverinfo.indexOf('.'));
      // For "WebLogic Server 8.1" the substring runs from index 16 up to the first '.', giving
      // "8". A non-numeric result is ignored and leaves the version unchanged.
      try {
        version = Integer.parseInt(v);
      } catch (NumberFormatException nfe) {
      }
    } else if (serverinfo.indexOf("WebSphere Application Server/4.") != -1) {
      setAppServerType(WEBSPHERE4);
      version = 4;
    } else if (serverinfo.indexOf("WebSphere") != -1) {
      setAppServerType(WEBSPHERE);
      // The version is the text after the first '/' up to the next '.', so "WebSphere/6.1" gives
      // 6. A slash at index 0, or no slash at all, skips parsing.
      int i = serverinfo.indexOf('/');
      if (i > 0) {
        try {
          String v = serverinfo.substring(i + 1);
          int j = v.indexOf('.');
          if (j != -1) {
            v = v.substring(0, j);
          }
          version = Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
        }
      }
    } else if (serverinfo.indexOf("JRun") != -1) {
      setAppServerType(JRUN);
      version = 4;
    } else if (serverinfo.indexOf("iPlanet-WebServer-Enterprise/6.0") != -1) {
      setAppServerType(IPLANET);
      version = 6;
    } else if (serverinfo.indexOf("Tomcat") != -1) {
      setAppServerType(TOMCAT);
      int i = serverinfo.indexOf('/');
      if (i > 0) {
        try {
          String v = serverinfo.substring(i + 1);
          int j = v.indexOf('.');
          if (j != -1) {
            v = v.substring(0, j);
          }
          version = Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
        }
      }
    } else if (serverinfo.indexOf("JBoss") != -1 || serverinfo.indexOf("WildFly") != -1) {
      setAppServerType(JBOSS);
      int i = serverinfo.indexOf('/');
      if (i > 0) {
        try {
          String v = serverinfo.substring(i + 1);
          int j = v.indexOf('.');
          if (j != -1) {
            v = v.substring(0, j);
          }
          version = Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
        }
      }
    } else if (serverinfo.indexOf("GlassFish") != -1) {
      setAppServerType(GLASSFISH);
    } else if (serverinfo.indexOf("INTERSTAGE") != -1) {
      setAppServerType(INTERSTAGE);
    } else if (serverinfo.indexOf("Oracle") != -1) {
      setAppServerType(ORACLEAS);
    } else if (serverinfo.indexOf("Undertow") != -1) {
      setAppServerType(UNDERTOW);
      // Undertow strings are split at '-' rather than '/', and the piece is trimmed before
      // parsing. For example, "Undertow - 2.2" becomes " 2.2", then " 2", then 2.
      int i = serverinfo.indexOf('-');
      if (i > 0) {
        try {
          String v = serverinfo.substring(i + 1);
          int j = v.indexOf('.');
          if (j != -1) {
            v = v.substring(0, j);
            v = v.trim();
          } else {
            v = v.trim();
          }
          version = Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
        }
      }
    } else {
      // Any string that matches none of the patterns above falls back to DEFAULT.
      setAppServerType(DEFAULT);
    }
  }

  public static int getAppServerVersion() {
    return version;
  }
}
