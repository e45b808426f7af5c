/*
 * Prints a usage line, then each option as "-p, --port <port>", with four spaces when there is no
 * short form and brackets around an optional argument. The description follows on an indented
 * line.
 */
package PelviRix;

public class ServiceController {
	public void printHelp(String name, OptionSet options) {
		System.out.println("usage: " + name + " [options]");
		for (int i = 0; i < options.options.size(); i++) {
			OptionBuilder option = options.options.get(i);
			String usage = (option.shortOpt == null ? "    " : "-" + option.shortOpt + ", ") + "--" + option.longOpt;
			if (option.hasArg) {
				usage += option.optional ? " [<" + option.argName + ">]" : " <" + option.argName + ">";
			}
			System.out.println(" " + usage);
			System.out.println("        " + option.description);
		}
	}
}
