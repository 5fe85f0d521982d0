/*
 * Base for decimal values built from an integer mantissa and a base-10 exponent, where a zero
 * exponent selects a subclass-supplied special code.
 */
package d.b.c.a.mder;

import java.math.BigDecimal;

public abstract class FloatValue implements Comparable<FloatValue>, Encodable {
	
	public abstract int getMantissa();
	
	public abstract int getExponent();
	
	protected abstract int getSpecialCode();
	
	public final double toDouble() {
		int exp = getExponent();
		double d;
		// Mantissa 1234 at exponent -2 gives 12.34. At exponent 0, codes 0 to 4 become infinities
		// or NaN, and any other code yields the plain mantissa.
		if (exp != 0) {
			d = getMantissa() * Math.pow(10, exp);
		}
		else switch (getSpecialCode()) {
			case 0:  d = Double.POSITIVE_INFINITY;  break;
			case 1:
			case 2:
			case 3:  d = Double.NaN;  break;
			case 4:  d = Double.NEGATIVE_INFINITY;  break;
			default: d = getMantissa() * Math.pow(10, exp);
		}
		return d;
	}

	@Override
	public final int compareTo(FloatValue flv) {
		return Double.compare(this.toDouble(), flv.toDouble());
	}

	@Override
	public final String toString() {
		int exp = getExponent();
		int man = getMantissa();
		final String s;
		if (exp != 0) {
			// Exponents 1 to 5 append zeros, so 12 at exponent 3 prints "12000"; BigDecimal prints
			// 1234 at exponent -2 as "12.34".
			if (exp >= 0 && exp <= 5) {
				s = new StringBuilder().append(man)
						.append("00000", 0, exp)
						.toString();
			}
			else {
				s = BigDecimal.valueOf(man, -exp).toString();
			}
		}
		else switch (getSpecialCode()) {
			case 0:  s = "(+INF)";     break;
			case 1:  s = "(NaN)";      break;
			case 2:  s = "(NRes)";     break;
			case 3:  s = "(reserved)"; break;
			case 4:  s = "(-INF)";     break;
			default: s = String.valueOf(man);
		}
		return s;
	}
}
