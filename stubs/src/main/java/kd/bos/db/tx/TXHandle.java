// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.db.tx;

/** A transaction scope. The stand-in's store has no transactions: a rollback is only recorded. */
public class TXHandle implements AutoCloseable {

	private boolean rollback;

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
	}
}
