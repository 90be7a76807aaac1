/*
 * Checks the class-path and loader helpers against real files: update jars ordered latest first,
 * native libraries looked up across lib paths, self-first packages read from config, and server
 * type detection. Each loader test builds its own BootstrapClassLoader whose parent is this test's
 * loader. Files go into a TemporaryFolder that JUnit deletes after each test.
 */
package coldfusion.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapClassLoaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final ClassLoader parent = getClass().getClassLoader();

  @Test
  public void latestUpdateJarComesFirst() throws IOException {
    File updates = tmp.newFolder("updates");
    File first = new File(updates, "hf-1.jar");
    File second = new File(updates, "hf-2.jar");
    first.createNewFile();
    second.createNewFile();
    // The text file checks that non-jar files are left out.
    new File(updates, "readme.txt").createNewFile();
    List classpath = new ArrayList();
    ClassloaderHelper.addUpdatesToClassPath(updates, classpath);
    assertEquals(Arrays.asList(second.toURI().toURL(), first.toURI().toURL()), classpath);
  }

  @Test
  public void nativeLibraryIsTheFirstFoundInLibPaths() throws IOException {
    // Gives the platform's file name, for example libcfx.so on Linux or cfx.dll on Windows.
    String lib = System.mapLibraryName("cfx");
    File empty = tmp.newFolder("empty");
    File found = new File(tmp.newFolder("found"), lib);
    found.createNewFile();
    new File(tmp.newFolder("later"), lib).createNewFile();
    // The first entry holds no library and the third holds a second copy, so the test expects the
    // middle entry's file, not the later one.
    Vector libPaths = new Vector(Arrays.asList(empty.getPath(), found.getParent(), tmp.getRoot() + "/later"));
    BootstrapClassLoader loader = new BootstrapClassLoader(new URL[0], parent, new Properties(), libPaths, null);
    assertEquals(found.getAbsolutePath(), loader.findLibrary("cfx"));
    // An unknown name is expected to give null rather than an exception.
    assertNull(loader.findLibrary("missing"));
  }

  @Test
  public void selfFirstPrefixLoadsFromBootstrapLoader() throws Exception {
    // A relative path, resolved against the working directory of the test run.
    URL[] classes = { new File("target/classes").toURI().toURL() };
    Properties config = new Properties();
    // The entries are separated by a comma and a space. StructWrapper is expected from the
    // bootstrap loader through the coldfusion.runtime.Struct prefix, while the unlisted
    // ArrayWrapper comes from the parent.
    config.setProperty("classloader.selffirst.packages", "coldfusion.runtime.Struct, coldfusion.bootstrap.BootstrapClassLoaderTest");
    BootstrapClassLoader loader = new BootstrapClassLoader(classes, parent, config, new Vector(), null);
    assertSame(loader, loader.loadClass("coldfusion.runtime.StructWrapper").getClassLoader());
    assertSame(parent, loader.loadClass("coldfusion.runtime.ArrayWrapper").getClassLoader());
    // Even though it is listed, the test class is expected from the parent, since the loader's
    // only URL is target/classes.
    assertSame(parent, loader.loadClass(getClass().getName()).getClassLoader());

    // Without the property, the parent is asked first and so supplies StructWrapper.
    BootstrapClassLoader parentFirst = new BootstrapClassLoader(classes, parent, new Properties(), new Vector(), null);
    assertSame(parent, parentFirst.loadClass("coldfusion.runtime.StructWrapper").getClassLoader());
  }

  @Test
  public void appServerTypeAndVersionFromServerInfo() {
    // Each row holds the server info string, the expected type name and the expected major
    // version.
    String[][] cases = {
      { "Apache Tomcat/9.0.98", "tomcat", "9" },
      { "WebLogic Server 14.1.1.0.0 Thu Mar 26 03:15:09 GMT 2020", "weblogic", "14" },
      { "IBM WebSphere Application Server/9.0", "websphere", "9" },
      { "WebSphere Application Server/4.0", "websphere4", "4" },
      { "WildFly Full/26.1.3.Final", "jboss", "26" },
      { "Undertow - 2.2.19.Final", "undertow", "2" },
    };
    for (String[] c : cases) {
      AppServerUtils.determineAppServerType(c[0]);
      assertEquals(c[0], c[1], AppServerUtils.getAppServerTypeName());
      assertEquals(c[0], Integer.parseInt(c[2]), AppServerUtils.getAppServerVersion());
    }
    // A server info string that matches none of the rows is expected to give DEFAULT.
    AppServerUtils.determineAppServerType("jetty/9.4.58.v20250814");
    assertEquals(AppServerUtils.DEFAULT, AppServerUtils.getAppServerType());
  }
}
