/*
 * Declares an empty, final, package-private class with no state or members.
 */
package PelviRix;

final class WindowState {
}
