// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.db;

import java.sql.ResultSet;

/** Reads the rows of a query. */
public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
