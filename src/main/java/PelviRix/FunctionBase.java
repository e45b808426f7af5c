/*
 * A base for SQL functions. It stores the name, return type and argument-count bounds, and its
 * defaults mark a function as deterministic, not aggregate and not a window function. checkParams
 * enforces the bounds, as CHAR_LENGTH does before it computes anything. Helpers handle null
 * detection, non-finite doubles, boolean options and date-time conversion.
 */
package PelviRix;

public abstract class FunctionBase
		implements SqlFunction
{
	/**
	 * Static, so one state object is shared by every function instance.
	 */
	protected static SharedFunctionState sharedState = new SharedFunctionState();
	private final String name;
	private final int returnType;
	private final int minArgs;
	private final int maxArgs;

	public FunctionBase(String name, int returnType, int minArgs, int maxArgs)
	{
		this.name = name;
		this.returnType = returnType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public abstract Object evaluate(EvalContext context, Object[] params) throws Exception;

	public int[] getParamTypes()
	{
		// Null means no parameter types are declared.
		return null;
	}

	@Override
	public int getReturnType(Object[] params) {
		return this.returnType;
	}

	@Override
	public int getMaxArgs() {
		return this.maxArgs;
	}

	@Override
	public int getMinArgs() {
		return this.minArgs;
	}

	@Override
	public boolean isDeterministic() {
		return true;
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	@Override
	public boolean isWindowFunction() {
		return false;
	}

	/**
	 * A null array counts as zero arguments. When min equals max, each supported count has its own
	 * exact-count message. Otherwise -1 turns off a bound: min 1 with max -1 accepts one or more
	 * arguments.
	 */
	protected void checkParams(Object[] params) throws Exception {
		int paramLength = params == null ? 0 : params.length;
		if (this.minArgs == this.maxArgs) {
			if ((this.minArgs == 0) && (paramLength != 0))
				throw MessageUtil.createException("Function", MessageUtil.localize("No parameters are accepted."), new Object[0]);
			if ((this.minArgs == 1) && (paramLength != 1))
				throw MessageUtil.createException("Function", MessageUtil.localize("You must set one parameter."), new Object[0]);
			if ((this.minArgs == 2) && (paramLength != 2))
				throw MessageUtil.createException("Function", MessageUtil.localize("Two parameters are required."), new Object[0]);
			if ((this.minArgs == 3) && (paramLength != 3))
				throw MessageUtil.createException("Function", MessageUtil.localize("You must set three parameters."), new Object[0]);
			if ((this.minArgs == 4) && (paramLength != 4)) {
				throw MessageUtil.createException("Function", MessageUtil.localize("You must set four parameters."), new Object[0]);
			}
			if ((this.minArgs == 5) && (paramLength != 5))
				throw MessageUtil.createException("Function", MessageUtil.localize("You must set five parameters."), new Object[0]);
			if ((this.minArgs == 7) && (paramLength != 7))
				throw MessageUtil.createException("Function", MessageUtil.localize("You must set seven parameters."), new Object[0]);
			if ((this.minArgs == 8) && (paramLength != 8)) {
				throw MessageUtil.createException("Function", MessageUtil.localize("Eight parameters are required."), new Object[0]);
			}
		} else {
			if ((this.minArgs > -1) && (paramLength < this.minArgs)) {
				throw MessageUtil.createException("Function", MessageUtil.localize("You must set {0} to {1} parameters.", new Object[] { Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs) }), new Object[0]);
			}
			if ((this.maxArgs > -1) && (paramLength > this.maxArgs))
				throw MessageUtil.createException("Function", MessageUtil.localize("You must set {0} to {1} parameters.", new Object[] { Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs) }), new Object[0]);
		}
	}

	protected boolean isNull(Object sourceValue)
	{
		if (sourceValue == null) {
			return true;
		}
		// A TypedValue of type NULL also counts as null.
		return (sourceValue instanceof TypedValue) && (((TypedValue)sourceValue).getType() == ValueType.NULL);
	}

	/**
	 * NaN and both infinities become null rather than a Double.
	 */
	protected Object toResult(double val) {
		if ((Double.isNaN(val)) || (Double.isInfinite(val))) {
			return null;
		}
		return Double.valueOf(val);
	}

	/**
	 * Any non-Boolean option value, null included, falls back to defaultValue.
	 */
	protected boolean getBooleanOption(OptionSource source, OptionKey key, boolean defaultValue)
	{
		Object value = source.getOption(key);
		if ((value instanceof Boolean)) {
			return ((Boolean)value).booleanValue();
		}
		return defaultValue;
	}

	protected DateTimeValue toDateTime(EvalContext ec, Object value, DateTimeValue defaultValue)
			throws Exception
	{
		if ((value instanceof DateTimeValue)) {
			// An existing DateTimeValue is returned through clone rather than as the same
			// reference. Other values go to the context's converter with defaultValue.
			return (DateTimeValue)((DateTimeValue)value).clone();
		}
		return ec.getConverter().toDateTime(value, defaultValue);
	}
}
