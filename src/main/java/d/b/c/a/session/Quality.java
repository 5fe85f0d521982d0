/*
 * A fixed set of twelve quality labels: four levels, each graded good, better and best, passed
 * along with buffers to channels and sessions. The private constructor allows no other instances,
 * so values can be compared by identity. toString gives the label, such as "medium-better".
 */
package d.b.c.a.session;

public final class Quality {

	public static final Quality LOW_GOOD = new Quality("low-good");
	public static final Quality LOW_BETTER = new Quality("low-better");
	public static final Quality LOW_BEST = new Quality("low-best");

	public static final Quality MEDIUM_GOOD = new Quality("medium-good");
	public static final Quality MEDIUM_BETTER = new Quality("medium-better");
	public static final Quality MEDIUM_BEST = new Quality("medium-best");

	public static final Quality HIGH_GOOD = new Quality("high-good");
	public static final Quality HIGH_BETTER = new Quality("high-better");
	public static final Quality HIGH_BEST = new Quality("high-best");

	public static final Quality VERYHIGH_GOOD = new Quality("veryhigh-good");
	public static final Quality VERYHIGH_BETTER = new Quality("veryhigh-better");
	public static final Quality VERYHIGH_BEST = new Quality("veryhigh-best");
	
	private final String label;
	
	private Quality(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
