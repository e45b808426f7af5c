/*
 * Abstract base class with no members.
 */
package PelviRix;

public abstract class PlatformBase {
}
