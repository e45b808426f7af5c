/*
 * Implements the SQL CHAR_LENGTH function with one argument. A String gives its length in UTF-16
 * units; any other value is passed to GenericLengthFunction.
 */
package PelviRix;

public class CharLengthFunction extends FunctionBase
{
	public CharLengthFunction()
	{
		super("CHAR_LENGTH", java.sql.Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext ctx, Object[] param) throws Exception {
		checkParams(param);

		if ((param[0] instanceof String))
			return ((String)param[0]).length();
		return new GenericLengthFunction().evaluate(ctx, param);
	}
}
