package coldfusion.tools;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.bootstrap.ClassloaderHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command Line Invoker, can be invoked from command line to execute all tools/
 * cli command. This is the entry point from where tools are called via command line
 */
public class CLIInvoker {

	/* Classloader config loaded from tomcat.properties */
	private static Properties prop;

	/**
	 * The first argument is a class simple name looked up under coldfusion.tools. The remaining
	 * arguments are passed on to that class's main.
	 */
	public static void main(String[] args) throws IOException {

		if (args.length < 1) {
			System.out
					.println("CommandLineInvoker must have at least one arg, which is the name of the class to invoke");
			return;
		}
		String classNameToInvoke = args[0];
		// With exactly one argument this is an empty array, never null, for the invoked main.
		String[] invokeArgs = new String[args.length - 1];
		System.arraycopy(args, 1, invokeArgs, 0, args.length - 1);
		ClassLoader bootstrap;
		/* Build classloader from the coldfusion.classPath system property */
		List classpath = new Vector();
		String standAloneClassPath = System.getProperty("coldfusion.classPath");
		if (standAloneClassPath != null) {
			StringTokenizer tokenizer = new StringTokenizer(
					standAloneClassPath, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken();
				tok = ClassloaderHelper.removeQuotes(tok);
				File classPathFile = new File(tok);
				// Entries that do not exist on disk are skipped without any message.
				if (classPathFile.exists()) {
					// Only a forward-slash "/updates" suffix matches. Such entries are expanded by
					// the helper, and the directory itself is not added.
					if (tok.endsWith("/updates")) {
						ClassloaderHelper.addUpdatesToClassPath(classPathFile,
								classpath);
					} else {
						if (classPathFile.isDirectory()) {
							// A directory's jars are added before the directory URL, so they come
							// first in lookup order.
							classpath.addAll(ClassloaderHelper
									.getJarsInDir(classPathFile));
						}
						try {
							classpath.add(classPathFile.toURL());
						} catch (MalformedURLException murl) {
							System.err.println(murl.getMessage() + ": url="
									+ murl);
						}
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
		// Stays null when coldfusion.libPath is unset, and the loader then receives null.
		List<URL> iTextURLs = null;
		if (standAloneLibPath != null) {
			iTextURLs = new ArrayList<URL>();
			StringTokenizer tokenizer = new StringTokenizer(
					standAloneLibPath, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken();
				tok = ClassloaderHelper.removeQuotes(tok);
				libPaths.add(tok);
				/* itext jars are taken from the itext folder under each lib path entry */
				iTextURLs.addAll(ClassloaderHelper.getITextJars(tok));
			}
		}
		/* Set classloader config */
		setClassloaderConfig();
		// setClassloaderConfig must run before this, since prop is passed here.
		bootstrap = new BootstrapClassLoader(classpathURLs, CLIInvoker.class
				.getClassLoader(), prop, libPaths, iTextURLs);
		/* Set context classloader and bootstrap instance for further use */
		Thread.currentThread().setContextClassLoader(bootstrap);
		BootstrapClassLoader.setInstance((BootstrapClassLoader) bootstrap);
		try {
			Class compClz = bootstrap.loadClass("coldfusion.tools."
					+ classNameToInvoke);
			// args.getClass() is String[].class, so the target must declare a public static
			// main(String[]).
			Method mainMeth = compClz
					.getMethod("main", new Class[] { args.getClass() });

			// Invoke main method
			mainMeth.invoke(null, new Object[] { invokeArgs });

		} catch (Exception ex) {
			// Load and invoke failures are only printed, and main still returns normally.
			ex.printStackTrace();
		}
	}

	/**
	 * To set CF classloader config from tomcat.properties
	 */
	private static void setClassloaderConfig() {
		ClassLoader cl = CLIInvoker.class.getClassLoader();
		String propFileName = "tomcat.properties";
		prop = new Properties();
		InputStream propsFileStream = null;
		try {
			// This is null when tomcat.properties is not on the classpath. load then throws, the
			// error is printed and prop stays empty.
			propsFileStream = cl.getResourceAsStream(propFileName);
			prop.load(propsFileStream);
			propsFileStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (propsFileStream != null) {
				try {
					propsFileStream.close();
				} catch (Throwable e1) {

				}
			}
		}

	}
}
