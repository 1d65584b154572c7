/*
 * A document record whose posting step only delegates to its parent class.
 */
package unnamed;

public final class ValidatedRecord extends DocumentRecord {
	public ValidatedRecord(RecordTable recordTable) {
		super(recordTable);
	}

	public final boolean markPosted() {
		return super.markPosted();
	}
}
