/*
 * Integer value base whose ordering, equality, hash and text all come from getValue, so two
 * subclasses with equal values are equal.
 */
package d.b.c.a.mder;

public abstract class LongValue implements Comparable<LongValue>, Encodable {
	
	public abstract long getValue();
	
	@Override
	public final int compareTo(LongValue other) {
		return Long.compare(this.getValue(), other.getValue());
	}

	
	@Override
	public final boolean equals(Object other) {
		return other instanceof LongValue
			&& this.getValue() == ((LongValue)other).getValue();
	}

	@Override
	public int hashCode() {
		long n = getValue();
		// Folds the high 32 bits into the low 32 bits, the same formula Long.hashCode uses.
		return (int)n ^ (int)(n >>> 32);
	}

	@Override
	public final String toString() {
		return String.valueOf(getValue());
	}
}
