/*
 * A concrete session type that adds nothing to what SessionBase supplies.
 */
package PelviRix;

public class DefaultSession extends SessionBase
{
}
