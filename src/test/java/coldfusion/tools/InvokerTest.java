/*
 * Runs the main methods of CLIInvoker and CommandLineInvoker with standard output captured. It
 * expects the Echo tool to run through a BootstrapClassLoader, whether the class path is a folder
 * or a jar, or when Echo is reachable only through an itext folder under the lib path. After each
 * test, the context loader and both properties are put back, because the tests change them and the
 * invokers leave the context loader changed.
 */
package coldfusion.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InvokerTest {

	private interface Main {
		/**
		 * Lets both static main methods be passed as method references that may throw IOException.
		 */
		void main(String[] args) throws IOException;
	}

	private static final String ECHO = "Echo: hello world (loaded by coldfusion.bootstrap.BootstrapClassLoader)\n";

	/* target/stubs, where the build compiles the engine stand-ins; target/stubs.jar holds the same */
	private static final String STUBS = System.getProperty("coldfusion.classPath");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when JUnit creates the test instance, before each test runs, so restore can put it
	 * back.
	 */
	private final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

	@After
	public void restore() {
		Thread.currentThread().setContextClassLoader(contextLoader);
		System.setProperty("coldfusion.classPath", STUBS);
		System.clearProperty("coldfusion.libPath");
	}

	private static String run(Main main, String... args) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.main(args);
		} finally {
			System.setOut(out);
		}
		// Platform line separators become "\n" so that output matches the expected strings on any
		// system.
		return buf.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	public void cliInvokerRunsToolThroughBootstrapLoaderSetAsInstance() throws IOException {
		assertEquals(ECHO, run(CLIInvoker::main, "Echo", "hello", "world"));
		// The invoker is expected to leave the published instance as the thread's context loader.
		assertSame(BootstrapClassLoader.instance(), Thread.currentThread().getContextClassLoader());
	}

	@Test
	public void commandLineInvokerRunsToolFromJarThroughBootstrapLoader() throws IOException {
		// The same classes, read from the jar beside the folder.
		System.setProperty("coldfusion.classPath", STUBS + ".jar");
		assertEquals(ECHO, run(CommandLineInvoker::main, "Echo", "hello", "world"));
		assertEquals(BootstrapClassLoader.class, Thread.currentThread().getContextClassLoader().getClass());
	}

	@Test
	public void iTextJarsUnderLibPathAreSearched() throws IOException {
		// The jar sits one folder below itext, so it is found only through the recursive search.
		File fonts = tmp.newFolder("itext", "fonts");
		Files.copy(new File(STUBS + ".jar").toPath(), new File(fonts, "echo.jar").toPath());
		// With no class path set, only the itext jars can supply the tool class.
		System.clearProperty("coldfusion.classPath");
		System.setProperty("coldfusion.libPath", tmp.getRoot().getPath());
		assertEquals(ECHO, run(CommandLineInvoker::main, "Echo", "hello", "world"));
		/* several entries, quoted or not: the itext folder under the second one */
		System.setProperty("coldfusion.libPath", "\"" + tmp.newFolder("native") + "\"," + tmp.getRoot());
		assertEquals(ECHO, run(CommandLineInvoker::main, "Echo", "hello", "world"));
		assertEquals(ECHO, run(CLIInvoker::main, "Echo", "hello", "world"));
	}

	@Test
	public void noArgumentPrintsUsage() throws IOException {
		// Both invokers are expected to print this same message when called with no arguments.
		String usage = "CommandLineInvoker must have at least one arg, which is the name of the class to invoke\n";
		assertEquals(usage, run(CLIInvoker::main));
		assertEquals(usage, run(CommandLineInvoker::main));
	}
}
