/*
 * Returns the length of its single argument: the byte count for a byte array, otherwise the
 * character count of its string form, and null when isNull matches it.
 */
package PelviRix;

public class GenericLengthFunction extends FunctionBase {
	public GenericLengthFunction() {
		super("LENGTH", 4, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext ctx, Object[] param) throws Exception {
		checkParams(param);
		if (isNull(param[0])) {
			return null;
		}
		if (param[0] instanceof byte[]) {
			return ((byte[]) param[0]).length;
		}
		return param[0].toString().length();
	}
}
