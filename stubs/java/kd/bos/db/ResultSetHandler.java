// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
