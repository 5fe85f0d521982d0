/*
 * Holds seven integer counters and one boolean flag, all zero or false when created.
 */
package app.hl7.data;

public class Counters {
    protected int count = 0;
    protected int total = 0;
    protected boolean active = false;
    protected int index = 0;
    protected int start = 0;
    protected int end = 0;
    protected int capacity = 0;
    protected int flags = 0;
    Counters() {}
}
