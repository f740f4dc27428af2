// Stand-in for a class that liquibase-core 4.33.0 lacks: the standard changelog printer that later
// host versions hand a DiffToChangeLog to. Only the members this project calls; the work is done
// through the host's DiffToChangeLog and ChangeLogSerializer.
package liquibase.diff.output.changelog.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.changelog.ChangeLogChild;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.DatabaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;

public class StandardChangelogPrintService {

    protected DiffToChangeLog diffToChangeLog;

    public void setDiffToChangeLog(DiffToChangeLog diffToChangeLog) {
        this.diffToChangeLog = diffToChangeLog;
    }

    public int getPriority() {
        return 1;
    }

    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file) throws ParserConfigurationException, IOException, DatabaseException {
        printChangeSets(changeLogSerializer, file, new ArrayList<>(diffToChangeLog.generateChangeSets()), new OpenOptions());
    }

    public void print(Resource file, PrintStream out, ChangeLogSerializer changeLogSerializer) throws ParserConfigurationException, IOException, DatabaseException {
        changeLogSerializer.write(diffToChangeLog.generateChangeSets(), out);
    }

    protected void printChangeSets(ChangeLogSerializer changeLogSerializer, Resource file, List<ChangeLogChild> children, OpenOptions openOptions) throws IOException {
        try (OutputStream stream = file.openOutputStream(openOptions)) {
            changeLogSerializer.write(children, stream);
        }
    }
}
