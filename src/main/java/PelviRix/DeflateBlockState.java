/*
 * A mutable record of the current match or literal step. Its setters fill it, and it also holds a
 * window state and four distance codes.
 */
package PelviRix;

final class DeflateBlockState {
	final WindowState window = new WindowState();

	final int[] distanceCodes = new int[4];
	int position;
	int length;
	int distance;
	boolean isMatch;
	boolean isLiteral;
	int matchStart;
	int matchEnd;

	void reset() {
		// Only position is changed. Length, distance and the flags keep their earlier values.
		this.position = 1073741824;
	}

	/**
	 * Clears isMatch but leaves isLiteral as it was.
	 */
	void setSimple(int position, int length, int distance) {
		this.position = position;
		this.length = length;
		this.distance = distance;
		this.isMatch = false;
	}

	/**
	 * Length is end plus one, so end 4 gives length 5.
	 */
	void setMatch(int position, int end, int distance) {
		this.position = position;
		this.length = (end + 1);
		this.distance = distance;
		this.isMatch = true;
		this.isLiteral = false;
	}

	/**
	 * Length is offset + count + 1, so offset 2 and count 3 give 6. Both flags are set, and offset
	 * and end are kept as matchStart and matchEnd.
	 */
	void setExtendedMatch(int position, int offset, int end, int count, int distance) {
		this.position = position;
		this.length = (offset + count + 1);
		this.distance = distance;
		this.isMatch = true;
		this.isLiteral = true;
		this.matchStart = offset;
		this.matchEnd = end;
	}
}
