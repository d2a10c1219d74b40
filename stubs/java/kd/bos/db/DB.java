// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The platform's database on H2: the URL is the system property kd.db.url, an in-memory database by default whose
 * tables come from the schema file meta_schema.sql.
 */
public class DB {
    public static final String DEFAULT_URL = "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:meta_schema.sql'";

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
