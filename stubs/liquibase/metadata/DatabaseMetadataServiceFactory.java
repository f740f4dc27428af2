// Stand-in for a class that liquibase-core 4.33.0 lacks: a factory of per-database metadata query
// services. The one service here runs the query through the host's jdbc executor.
package liquibase.metadata;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;

public class DatabaseMetadataServiceFactory {

    private static final DatabaseMetadataServiceFactory INSTANCE = new DatabaseMetadataServiceFactory();

    public static DatabaseMetadataServiceFactory getInstance() {
        return INSTANCE;
    }

    public Service getService(Database database) {
        return new Service();
    }

    public static class Service {
        public List<Map<String, ?>> executeQuery(String sql, List<?> params, Database database) throws DatabaseException {
            return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                    .queryForList(new RawParameterizedSqlStatement(sql, params.toArray()));
        }
    }
}
