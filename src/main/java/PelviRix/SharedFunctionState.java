/*
 * Empty class with no fields or methods, holding no state.
 */
package PelviRix;

public class SharedFunctionState {
}
