/*
 * Callback that receives a root, a current position and a boolean array it may write into.
 */
package PelviRix;

public interface PositionListener {
	void onPosition(int root, int currentPos, boolean[] byReference);
}
