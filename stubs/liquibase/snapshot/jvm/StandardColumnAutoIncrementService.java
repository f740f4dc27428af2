// Stand-in for a class that liquibase-core 4.33.0 lacks: the host's column auto-increment service
// with a database-dependent priority. The work is the host's ColumnAutoIncrementService.
package liquibase.snapshot.jvm;

import liquibase.database.Database;

public class StandardColumnAutoIncrementService extends ColumnAutoIncrementService {

    public int getPriority(Database database) {
        return 1;
    }
}
