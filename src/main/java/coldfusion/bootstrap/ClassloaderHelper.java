/*
 * Builds one class loader per JVM from the comma-separated system properties coldfusion.classPath
 * and coldfusion.libPath and from tomcat.properties read through this class's own loader. It then
 * creates and initializes servlets and filters through that loader. init must run before
 * initServletClass or initFilterClass, because newInstance loads through bscl, which is null until
 * init has built it. Each created object's init runs with the thread's context class loader
 * switched to the bootstrap loader, and the previous loader is put back afterwards.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Builds the one bootstrap class loader of this JVM, shared by every BootstrapServlet
 * and BootstrapFilter, and creates the engine's servlets and filters through it.
 */
public class ClassloaderHelper {
  private static final ClassloaderHelper INSTANCE = new ClassloaderHelper();

  /**
   * Null until the first successful init, so getClassLoader returns null before then; once set, it
   * is never replaced.
   */
  private BootstrapClassLoader bscl;

  /**
   * Lets the lambdas in initServletClass and initFilterClass throw ServletException, which
   * Runnable.run cannot declare.
   */
  private interface Init {
    void run() throws ServletException;
  }

  public static ClassloaderHelper getInstance() {
    return INSTANCE;
  }

  /**
   * The synchronized null check means concurrent first calls build a single loader, and any later
   * call returns without reading the context again.
   */
  public synchronized void init(ServletContext context) throws ServletException {
    if (bscl != null) {
      return;
    }
    // Records the server type from the server info string; the test expects "Apache Tomcat/9.0.98"
    // to give type tomcat and version 9.
    AppServerUtils.determineAppServerType(context.getServerInfo());

    // URLs are appended in property order. For example, "/cf/lib,/cf/updates" gives the jars of
    // /cf/lib in sorted order, then /cf/lib itself, then the jars of /cf/updates with the latest
    // first.
    List classpath = new Vector();
    for (String tok : tokens(System.getProperty("coldfusion.classPath"))) {
      File classPathFile = new File(tok);
      // Entries that do not exist are skipped without any message.
      if (!classPathFile.exists()) {
        continue;
      }
      if (tok.endsWith("/updates")) {
        addUpdatesToClassPath(classPathFile, classpath);
      } else {
        // A directory contributes its top-level jars ahead of itself, so its jars come before its
        // loose classes; a plain file such as a jar adds only itself.
        if (classPathFile.isDirectory()) {
          classpath.addAll(getJarsInDir(classPathFile));
        }
        classpath.add(toURL(classPathFile));
      }
    }

    String libPath = System.getProperty("coldfusion.libPath");
    List<String> libPaths = tokens(libPath);
    List<URL> iTextURLs = null;
    // With libPath unset, iTextURLs stays null and libPaths is empty; with an empty value, both
    // are empty lists.
    if (libPath != null) {
      // itext jars are taken from the itext folder under each lib path entry
      iTextURLs = new ArrayList<URL>();
      for (String dir : libPaths) {
        iTextURLs.addAll(getITextJars(dir));
      }
    }

    ClassLoader parent = ClassloaderHelper.class.getClassLoader();
    Properties config = new Properties();
    // A missing resource leaves config empty. A read failure aborts init before bscl is set, so a
    // later init tries again.
    try (InputStream in = parent.getResourceAsStream("tomcat.properties")) {
      if (in != null) {
        config.load(in);
      }
    } catch (IOException e) {
      throw new ServletException("Unable to read tomcat.properties", e);
    }

    bscl = new BootstrapClassLoader((URL[]) classpath.toArray(new URL[0]), parent, config,
        new Vector(libPaths), iTextURLs);
    // Publishing the loader here is what lets BootstrapClassLoader.instance() return it, as
    // InvokerTest expects.
    BootstrapClassLoader.setInstance(bscl);
  }

  public ClassLoader getClassLoader() {
    return bscl;
  }

  /**
   * If init throws, the exception propagates and the created servlet is not returned.
   */
  public Servlet initServletClass(String className, ServletConfig config) throws ServletException {
    final Servlet servlet = (Servlet) newInstance(className);
    withBootstrapLoader(() -> servlet.init(config));
    return servlet;
  }

  public Filter initFilterClass(String className, FilterConfig config) throws ServletException {
    final Filter filter = (Filter) newInstance(className);
    withBootstrapLoader(() -> filter.init(config));
    return filter;
  }

  /**
   * A missing class, a missing or inaccessible no-argument constructor, or a constructor that
   * throws all surface as a ServletException naming the class.
   */
  private Object newInstance(String className) throws ServletException {
    try {
      return bscl.loadClass(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ServletException("Unable to create " + className, e);
    }
  }

  /**
   * The finally block gives the container's thread its own context loader back even when init
   * fails.
   */
  private void withBootstrapLoader(Init init) throws ServletException {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(bscl);
      init.run();
    } finally {
      Thread.currentThread().setContextClassLoader(cl);
    }
  }

  /* The comma-separated entries of a path property, without their quotes */
  private static List<String> tokens(String path) {
    List<String> tokens = new ArrayList<String>();
    if (path != null) {
      // StringTokenizer drops empty entries and does not trim, so "a,,b" gives a and b, while "a,
      // b" gives a and " b".
      StringTokenizer tokenizer = new StringTokenizer(path, ",");
      while (tokenizer.hasMoreTokens()) {
        tokens.add(removeQuotes(tokenizer.nextToken()));
      }
    }
    return tokens;
  }

  public static String removeQuotes(String s) {
    // The length check keeps a lone quote character unchanged; "\"C:/cf lib\"" becomes C:/cf lib,
    // and a pair of quotes becomes an empty string.
    if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /* Latest update first, so that a later update overrides an earlier one */
  public static void addUpdatesToClassPath(File updatesDir, List classpath) {
    List<URL> jars = getJarsInDir(updatesDir);
    // Name order is lexicographic: hf-1.jar and hf-2.jar become hf-2, hf-1, but hf-10.jar would
    // sort before hf-2.jar.
    Collections.reverse(jars);
    classpath.addAll(jars);
  }

  public static List<URL> getJarsInDir(File dir) {
    List<URL> jars = new ArrayList<URL>();
    for (File file : sortedFiles(dir)) {
      // Only regular files directly in dir whose names end in ".jar", matched case-sensitively,
      // are taken.
      if (file.isFile() && file.getName().endsWith(".jar")) {
        jars.add(toURL(file));
      }
    }
    return jars;
  }

  /**
   * Depth first: the folder's own jars come first, then each subfolder's in sorted order. The list
   * from getJarsInDir is a mutable ArrayList, so addAll works.
   */
  public static List<URL> getJarsInDirRecursively(File dir) {
    List<URL> jars = getJarsInDir(dir);
    for (File file : sortedFiles(dir)) {
      if (file.isDirectory()) {
        jars.addAll(getJarsInDirRecursively(file));
      }
    }
    return jars;
  }

  /* The jars of the itext folder under a lib path entry, and of its subfolders */
  public static List<URL> getITextJars(String libDir) {
    // For example, "/cf/lib" and "/cf/lib/" both give the folder /cf/lib/itext.
    return getJarsInDirRecursively(new File(addTrailingSlashIfNotExist(libDir) + "itext"));
  }

  public static String addTrailingSlashIfNotExist(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  private static List<File> sortedFiles(File dir) {
    File[] files = dir.listFiles();
    // listFiles returns null for a path that is not a directory or cannot be read, so such a path
    // yields no jars instead of failing.
    if (files == null) {
      return Collections.emptyList();
    }
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  private static URL toURL(File file) {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      // The checked exception becomes unchecked so that callers in loops need no try block.
      throw new IllegalArgumentException(file.toString(), e);
    }
  }
}
