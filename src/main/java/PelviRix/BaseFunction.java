/*
 * Evaluates a LOCATE call: the first parameter, as a string, becomes the value, and each later
 * parameter becomes a string argument for the subclass's locate.
 */
package PelviRix;

public abstract class BaseFunction extends FunctionBase {
	public BaseFunction() {
		super("LOCATE", java.sql.Types.VARCHAR, 1, -1);
	}

	public abstract String locate(String value, String[] args) throws ConfigException;

	@Override
	public Object evaluate(EvalContext context, Object[] params) throws Exception {
		String value = params == null || params.length == 0 ? "" : StringUtil.asString(params[0]);
		// A null value ends evaluation with a null result, and locate is never called.
		if (value == null) {
			return null;
		}
		String[] args = new String[params == null ? 0 : Math.max(0, params.length - 1)];
		for (int i = 0; i < args.length; i++) {
			args[i] = StringUtil.asString(params[i + 1]);
		}
		return locate(value, args);
	}
}
