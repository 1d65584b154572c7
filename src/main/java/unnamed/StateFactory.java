/*
 * A register set whose new rows are ValidatedRecord instances bound to this set.
 */
package unnamed;

public class StateFactory extends RegisterSet {
	
	public final RecordRow newRow() {
		return new ValidatedRecord(this);
	}
}
