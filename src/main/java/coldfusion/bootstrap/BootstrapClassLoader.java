/*
 * Sets up bootstrap class and native-library lookup. The constructor builds the jar search path
 * and parses the self-first prefixes, which loadClass uses to choose its lookup order. findLibrary
 * resolves native names against libPaths. A static holder shares one loader once setInstance is
 * called; before that, instance() returns null.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Class loader over the engine's jars, then the iText jars. A class whose name
 * starts with one of the comma-separated prefixes of classloader.selffirst.packages
 * is looked up here before the parent; every other class parent-first.
 */
public class BootstrapClassLoader extends URLClassLoader {
  private static volatile BootstrapClassLoader instance;

  /**
   * Each element must be a String directory path, because findLibrary casts it.
   */
  private final Vector libPaths;
  private final List<String> selfFirstPackages = new ArrayList<String>();

  public BootstrapClassLoader(URL[] classpath, ClassLoader parent, Properties config, Vector libPaths, List<URL> iTextURLs) {
    super(classpath, parent);
    if (iTextURLs != null) {
      for (URL url : iTextURLs) {
        addURL(url);
      }
    }
    this.libPaths = libPaths;
    // Trimmed, non-blank prefixes are kept, so " com.a, ,org.b" yields "com.a" and "org.b". The
    // empty default makes every class parent-first.
    for (String prefix : config.getProperty("classloader.selffirst.packages", "").split(",")) {
      if (prefix.trim().length() > 0) {
        selfFirstPackages.add(prefix.trim());
      }
    }
  }

  public static BootstrapClassLoader instance() {
    return instance;
  }

  public static void setInstance(BootstrapClassLoader loader) {
    instance = loader;
  }

  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!isSelfFirst(name)) {
      return super.loadClass(name, resolve);
    }
    // The per-name lock stops two threads from defining the same class twice.
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) { // not one of ours: ask the parent
          return super.loadClass(name, resolve);
        }
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  private boolean isSelfFirst(String name) {
    for (String prefix : selfFirstPackages) {
      // This is a plain string prefix test, so "com.a" also matches "com.ab.X".
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  protected String findLibrary(String name) {
    // The name is mapped to the platform file name, for example "foo" becomes "libfoo.so" on
    // Linux.
    String fileName = System.mapLibraryName(name);
    for (Object dir : libPaths) {
      File lib = new File((String) dir, fileName);
      if (lib.isFile()) {
        return lib.getAbsolutePath();
      }
    }
    // Returning null lets the runtime fall back to its default library search.
    return null;
  }
}
