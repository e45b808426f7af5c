/*
 * Turns an argument array into a CommandLine. Each token must be an option written as --name,
 * --name=value or -name; bare values and a lone dash are rejected. An option that takes an
 * argument and has no =value consumes the next token. If its argument is optional and the next
 * token starts with a dash, it consumes nothing and is stored as empty.
 */
package PelviRix;

public class CommandLineParser {
	public CommandLine parse(OptionSet options, String[] args) throws ConfigException {
		CommandLine cmd = new CommandLine(options);
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			String value = null;
			String name;
			if (arg.startsWith("--")) {
				name = arg.substring(2);
				int eq = name.indexOf('=');
				if (eq >= 0) {
					value = name.substring(eq + 1);
					name = name.substring(0, eq);
				}
			} else if (arg.startsWith("-") && arg.length() > 1) {
				name = arg.substring(1);
			} else {
				throw new ConfigException(StringUtil.nameOf(this), "Unexpected argument: " + arg);
			}
			OptionBuilder option = options.find(name);
			if (option == null) {
				throw new ConfigException(StringUtil.nameOf(this), "Unrecognized option: " + arg);
			}
			if (option.hasArg && value == null) {
				// For example, if v has an optional argument, -v -x stores v with an empty value
				// and then parses -x as its own option.
				boolean next = i + 1 < args.length && !(option.optional && args[i + 1].startsWith("-"));
				if (next) {
					value = args[++i];
				} else if (!option.optional) {
					throw new ConfigException(StringUtil.nameOf(this), "Missing argument for option: " + arg);
				}
			}
			cmd.put(option, value);
		}
		return cmd;
	}
}
