// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.algo;

import java.sql.Timestamp;

public interface Row {
    Timestamp getTimestamp(String field);
}
