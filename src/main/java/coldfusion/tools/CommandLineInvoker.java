/*
 * Starts a named tool in its own class loader. The first argument names a class in the
 * coldfusion.tools package, and every other argument is passed on to that class's static main.
 * Class-path URLs come from the comma-separated coldfusion.classPath system property, and lib
 * paths and iText jars come from coldfusion.libPath. Both feed a BootstrapClassLoader, which
 * becomes the thread's context loader before the tool class is loaded and invoked by reflection.
 */
package coldfusion.tools;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.bootstrap.ClassloaderHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command Line Invoker, can be invoked from commandline to execute all tools/
 * cli command
 */
public class CommandLineInvoker {

	public static void main(String[] args) throws IOException {

		if (args.length < 1) {
			System.out
					.println("CommandLineInvoker must have at least one arg, which is the name of the class to invoke");
			return;
		}
		String classNameToInvoke = args[0];
		// For args {"Foo", "a", "b"}, invokeArgs becomes {"a", "b"} and the class loaded is
		// coldfusion.tools.Foo.
		String[] invokeArgs = new String[args.length - 1];
		System.arraycopy(args, 1, invokeArgs, 0, args.length - 1);
		ClassLoader bootstrap;
		List classpath = new Vector();
		String standAloneClassPath = System.getProperty("coldfusion.classPath");
		if (standAloneClassPath != null) {
			StringTokenizer tokenizer = new StringTokenizer(
					standAloneClassPath, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken();
				tok = ClassloaderHelper.removeQuotes(tok);
				File classPathFile = new File(tok);
				// An entry ending in "/updates" is handed whole to ClassloaderHelper, so neither
				// branch below applies to it.
				if (tok.endsWith("/updates")) {
					ClassloaderHelper.addUpdatesToClassPath(classPathFile,
							classpath);
				} else {
					// A directory contributes only the jars found in it, not itself; any other
					// entry is added as a URL without checking that it exists.
					if (classPathFile.isDirectory()) {
						classpath.addAll(ClassloaderHelper
								.getJarsInDir(classPathFile));
					} else {
						classpath.add(classPathFile.toURL());
					}
				}
			}
		}
		URL[] classpathURLs = new URL[classpath.size()];
		for (int i = 0; i < classpathURLs.length; i++) {
			classpathURLs[i] = (URL) classpath.get(i);
		}
		String standAloneLibPath = System.getProperty("coldfusion.libPath");
		Vector libPaths = new Vector();
		// Stays null when coldfusion.libPath is unset, and is passed to the loader as null.
		List<URL> iTextURLs = null;
		if (standAloneLibPath != null) {
			iTextURLs = new ArrayList<URL>();
			StringTokenizer tokenizer = new StringTokenizer(
					standAloneLibPath, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken();
				tok = ClassloaderHelper.removeQuotes(tok);
				libPaths.add(tok);
				iTextURLs.addAll(ClassloaderHelper.getITextJars(tok));
			}
		}
		bootstrap = new BootstrapClassLoader(classpathURLs, CommandLineInvoker.class
				.getClassLoader(), new Properties(), libPaths, iTextURLs);
		Thread.currentThread().setContextClassLoader(bootstrap);
		try {
			Class compClz = bootstrap.loadClass("coldfusion.tools."
					+ classNameToInvoke);
			// The wrapping Object array makes invokeArgs a single String[] argument rather than
			// spreading it as varargs.
			Method mainMeth = compClz.getMethod("main", new Class[] { args
					.getClass() });

			// Invoke main method
			mainMeth.invoke(null, new Object[] { invokeArgs });

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
