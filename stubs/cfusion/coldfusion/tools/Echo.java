/*
 * Stand-in for a ColdFusion engine tool run by CLIInvoker and
 * CommandLineInvoker: prints its arguments and the class of the loader that
 * loaded it.
 */
package coldfusion.tools;

public class Echo {
	public static void main(String[] args) {
		System.out.println("Echo: " + String.join(" ", args) + " (loaded by "
				+ Echo.class.getClassLoader().getClass().getName() + ")");
	}
}
