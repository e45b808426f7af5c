/*
 * Contract for a SQL function: name, argument bounds, return type, evaluation, and determinism,
 * aggregate and window flags.
 */
package PelviRix;

public interface SqlFunction {
	String getName();

	Object evaluate(EvalContext context, Object[] params) throws Exception;

	int getReturnType(Object[] params);

	int getMaxArgs();

	int getMinArgs();

	boolean isDeterministic();

	boolean isAggregate();

	boolean isWindowFunction();
}
