/*
 * Lets a value write its own MDER form into a given MderEncoder.
 */
package d.b.c.a.mder;

public interface Encodable {
	
	void encode(MderEncoder encoder);
}
