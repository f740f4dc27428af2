/*
 * Writes a generated changelog and can move table, view and insert changesets into their own
 * files, which the main changelog then includes. The scope value DiffToChangeLog.objectsChangelog
 * holds a comma-separated list of ObjectsChangelogEnum names. Both printNew and print send the
 * changesets through createChangeLogChildren. That method writes each matching changeset to a file
 * under an objects directory and puts an include in its place, while all other changesets stay
 * inline. createFileName builds a schema/kind/name path with an extension, and
 * determineDatabaseShortName inserts the database short name before a .sql extension. This service
 * outranks the standard one only while a Pro license is valid.
 */
package com.dradedex.liquibase.ext.changelog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.CreateViewChange;
import liquibase.change.core.InsertDataChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.changelog.core.StandardChangelogPrintService;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathResource;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;

import org.apache.commons.io.FilenameUtils;

public class ProChangelogPrintService extends StandardChangelogPrintService {

    public static final String TABLES = "tables/";
    public static final String VIEWS = "views/";
    public static final String INSERTS = "inserts/";
    public static final String DATABASE_SHORT_NAME = "databaseShortName";

    @Override
    public int getPriority() {
        // With a valid license this returns one above the standard service's priority so it is
        // chosen instead. Without one it returns -1.
        return LicenseServiceUtils.isProLicenseValid() ? super.getPriority() + 1 : -1;
    }

    @Override
    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file) throws ParserConfigurationException, IOException, DatabaseException {
        // An absent option defaults to "None" and takes the standard path. The value is compared
        // with NONE ignoring case.
        String objectsOption = Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", "None");
        if (!objectsOption.equalsIgnoreCase(ObjectsChangelogEnum.NONE.name())) {
            printNewToSeparateFiles(changeLogSerializer, file);
        } else {
            super.printNew(changeLogSerializer, file);
        }
    }

    @Override
    public void print(Resource file, PrintStream out, ChangeLogSerializer changeLogSerializer) throws ParserConfigurationException, IOException, DatabaseException {
        // This path tests only for presence. An explicit "None" still goes through
        // createChangeLogChildren, where a first entry of NONE keeps every changeset inline.
        if (!Scope.getCurrentScope().has("DiffToChangeLog.objectsChangelog")) {
            super.print(file, out, changeLogSerializer);
            return;
        }
        Resource objectsDir = createObjectsDirResource();
        List<ChangeSet> changeSets = diffToChangeLog.generateChangeSets();
        List<ChangeLogChild> changeLogChildren = createChangeLogChildren(changeLogSerializer, changeSets, file, objectsDir);
        Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changeSets.size());
        // Every changeset yields exactly one child, so an empty list means the diff produced no
        // changesets.
        if (changeLogChildren.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }
        changeLogSerializer.write(changeLogChildren, out);

    }

    private void printNewToSeparateFiles(ChangeLogSerializer changeLogSerializer, Resource masterChangeLogResource) throws IOException {

        List<ChangeSet> changeSets = this.diffToChangeLog.generateChangeSets();
        if (changeSets.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }
        //get objects dir resource
        Resource objectsDir = createObjectsDirResource();
        List<ChangeLogChild> changeLogChildren = createChangeLogChildren(changeLogSerializer, changeSets, masterChangeLogResource, objectsDir);
        // The master changelog receives the mixed list of includes and inline changesets.
        this.printChangeSets(changeLogSerializer, masterChangeLogResource, changeLogChildren, new OpenOptions());
    }

    private static Resource createObjectsDirResource() {
        // A directory set in scope is preferred. The fallback is named objects- followed by the
        // current epoch milliseconds, such as objects-12345.
        Resource objectsDir = Scope.getCurrentScope().get(DiffToChangeLog.EXTERNAL_FILE_DIR_SCOPE_KEY, Resource.class);
        if (objectsDir == null) {
            objectsDir = new PathResource("objects-"+(new Date().getTime()), Paths.get("."));
        }
        return objectsDir;
    }

    private List<ChangeLogChild> createChangeLogChildren(ChangeLogSerializer changeLogSerializer, List<ChangeSet> changeSets, Resource masterChangelogResource, Resource objectsDir) throws IOException {
        List<ChangeLogChild> changeLogChildren = new ArrayList<>();
        for (ChangeSet changeSet : changeSets) {
            // A single matching change is enough to move the whole changeset into its own file.
            if (changeSet.getChanges().stream().anyMatch(this::shouldCreateSeparateFileForType)) {
                ChangeLogInclude changeLogInclude = new ChangeLogInclude();
                String filename = createFileName(changeSet);
                // Only the directory's last name segment is kept, because the include is resolved
                // relative to the main changelog. That segment never ends with a slash, so one
                // always joins it to the file name.
                changeLogInclude.setFile(new File(objectsDir.getPath()).getName() + "/" + filename);
                changeLogInclude.setRelativeToChangelogFile(Boolean.TRUE);
                changeLogInclude.setErrorIfMissing(Boolean.TRUE);
                changeLogChildren.add(changeLogInclude);

                // The file is resolved as a sibling of the master changelog, which matches the
                // include being relative to that changelog. For example, with master db/main.xml
                // and include objects-12345/public/tables/person.xml, the file goes to
                // db/objects-12345/public/tables/person.xml.
                try (final OutputStream stream = masterChangelogResource.resolveSibling(changeLogInclude.getFile()).openOutputStream(new OpenOptions())) {
                    // The stream autoflushes and uses the globally configured output encoding.
                    final PrintStream out = new PrintStream(stream, true, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
                    changeLogSerializer.write(Collections.singletonList(changeSet), out);
                }
            } else {
                changeLogChildren.add(changeSet);
            }
        }
        return changeLogChildren;
    }

    private String createFileName(ChangeSet changeSet) {
        // The name is derived from the first change alone. Any first change that is neither a
        // table nor a view creation is cast to InsertDataChange.
        Change change = changeSet.getChanges().get(0);
        String filePath;
        // The extension comes from the changeset's current file path, such as "xml" or "sql".
        String extension = FilenameUtils.getExtension(changeSet.getFilePath());
        String databaseShortName;
        if (change instanceof CreateTableChange) {
            CreateTableChange createTableChange = (CreateTableChange) change;
            if (createTableChange.getSchemaName() != null) {
                // For example, schema public, table person, extension sql and short name
                // postgresql give public/tables/person.postgresql.sql. With an xml extension the
                // result is public/tables/person.xml.
                filePath = createTableChange.getSchemaName() + "/" + TABLES + createTableChange.getTableName();
            } else {
                filePath = TABLES + createTableChange.getTableName();
            }
            filePath += ".";
            databaseShortName = determineDatabaseShortName(extension);
            filePath += (databaseShortName + extension);
        } else if (change instanceof CreateViewChange){
            CreateViewChange createViewChange = (CreateViewChange) change;
            if (createViewChange.getSchemaName() != null) {
                filePath = createViewChange.getSchemaName()+"/" + VIEWS + createViewChange.getViewName();
            } else {
                filePath = VIEWS + createViewChange.getViewName();
            }
            filePath += ".";
            databaseShortName = determineDatabaseShortName(extension);
            filePath += (databaseShortName + extension);
        } else {
            InsertDataChange insertDataChange = (InsertDataChange) change;
            if (insertDataChange.getSchemaName() != null) {
                filePath = insertDataChange.getSchemaName()+"/" + INSERTS + insertDataChange.getTableName();
            } else {
                filePath = INSERTS + insertDataChange.getTableName();
            }
            filePath += ".";
            databaseShortName = determineDatabaseShortName(extension);
            filePath += (databaseShortName + extension);
        }
        // As a side effect, the changeset's file path is replaced by this relative name.
        changeSet.setFilePath(filePath);
        return filePath;
    }

    private static String determineDatabaseShortName(String extension) {
        String databaseShortName = "";
        // Only an sql extension receives the short name. The trailing dot joins it to the
        // extension, and an unset scope value leaves an empty prefix.
        if (extension.equalsIgnoreCase("sql")) {
            databaseShortName = Scope.getCurrentScope().get(DATABASE_SHORT_NAME, String.class);
            if (databaseShortName == null) {
                databaseShortName = "";
            } else {
                databaseShortName = databaseShortName + ".";
            }
        }
        return databaseShortName;
    }

    private boolean shouldCreateSeparateFileForType(Change change) {
        boolean isChangeObjectType = change instanceof CreateTableChange ||
                change instanceof CreateViewChange ||
                change instanceof InsertDataChange;
        if (!isChangeObjectType) return false;

        // This method is reached only when the option is present, because both callers check for
        // it first.
        String[] objectTypes = Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", String.class).split(",");
        for (String objectType : objectTypes) {
            // Entries must match the enum names apart from case. Spaces around commas are not
            // trimmed, and an unknown name makes valueOf throw IllegalArgumentException.
            ObjectsChangelogEnum objectsChangelogEnum = ObjectsChangelogEnum.valueOf(objectType.toUpperCase());
            // Entries are checked in order, and the first decisive entry wins. With "view,none", a
            // view creation returns true at "view", while a table creation reaches "none" and
            // returns false.
            if (objectsChangelogEnum == ObjectsChangelogEnum.NONE) return false;
            if (objectsChangelogEnum == ObjectsChangelogEnum.ALL) return true;
            if (objectsChangelogEnum == ObjectsChangelogEnum.TABLE && change instanceof CreateTableChange) return true;
            if (objectsChangelogEnum == ObjectsChangelogEnum.VIEW && change instanceof CreateViewChange) return true;
            if (objectsChangelogEnum == ObjectsChangelogEnum.DML && change instanceof InsertDataChange) return true;
        }
        return false;
    }
}
