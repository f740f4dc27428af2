/*
 * Writes a Liquibase snapshot, or any other serializable object, as JSON through a Jackson
 * streaming generator, without building a document tree. Both serialize and write go through
 * streamSerialize. It opens a writer in the configured output encoding and can install the
 * SnakeYAML-style pretty printer. Inside a child scope, it converts the object with toMap and
 * passes the result to writeObject. writeObject dispatches by runtime type and recurses through
 * serializable objects, collections, maps and database object collections, ending in
 * writePrimitive, which can append a "!{class}" suffix to a value. Fields are written in sorted
 * order, with referencedObjects moved to the end.
 */
package com.dradedex.liquibase.ext.serializer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Separators;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.yaml.YamlSnapshotSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.DatabaseFunction;
import liquibase.statement.SequenceCurrentValueFunction;
import liquibase.statement.SequenceNextValueFunction;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.ISODateFormat;

/**
 * Streaming JSON serializer that writes snapshot content directly to the output stream.
 */
public class JacksonStreamingJsonSnapshotSerializer extends YamlSnapshotSerializer {
    /**
     * One factory is shared by every instance; a configured Jackson JsonFactory can create
     * generators concurrently.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    @Override
    public String[] getValidFileExtensions() {
        return new String[]{"json"};
    }

    @Override
    public String serialize(LiquibaseSerializable object, boolean pretty) {
        try {
            // The whole document is buffered in memory, then decoded with the same encoding it was
            // written in, so the returned string matches the bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            streamSerialize(object, baos, pretty);
            return baos.toString(GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("OutOfMemoryError during snapshot serialization.", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to serialize object", e);
        }
    }

    @Override
    public void write(DatabaseSnapshot snapshot, OutputStream out) throws IOException {
        // Snapshots written to a stream are always pretty-printed.
        streamSerialize(snapshot, out, true);
    }

    public void streamSerialize(LiquibaseSerializable object, OutputStream outputStream, boolean pretty) throws IOException {
        // Resources close in reverse order, generator first and then writer, and closing them also
        // closes the caller's output stream.
        try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
             JsonGenerator generator = jsonFactory.createGenerator(writer)) {

            if (pretty) {
                // A fresh printer comes from createInstance because the printer tracks nesting
                // depth as per-generator state.
                generator.setPrettyPrinter(new SnakeYamlStylePrettyPrinter().createInstance());
            }

            try {
                // The object is registered in a child scope under this key so code running during
                // toMap can find it in the current scope; any exception from the block is rethrown
                // as an IOException.
                Scope.child("DatabaseSnapshot.snapshotScope", object, () -> {
                    Object transformedObject = toMap(object);
                    writeObject(generator, transformedObject);
                    generator.flush();
                });
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Custom pretty printer that uses SnakeYAML style formatting
     */
    public static class SnakeYamlStylePrettyPrinter extends DefaultPrettyPrinter {
        public SnakeYamlStylePrettyPrinter() {
            super();
            // Replaces the base array indenter so each array element starts on its own indented
            // line.
            this._arrayIndenter = new ArrayLineIndenter();
        }

        @Override
        public DefaultPrettyPrinter createInstance() {
            // A new printer is built each time, and withSeparators then sets its separators on
            // that new instance.
            return new SnakeYamlStylePrettyPrinter().withSeparators(Separators.createDefaultInstance());
        }

        @Override
        public DefaultPrettyPrinter withSeparators(Separators separators) {
            this._separators = separators;
            // Puts one space after the field/value separator, so with the default separators a
            // field is written as "name": value.
            this._objectFieldValueSeparatorWithSpaces = separators.getObjectFieldValueSeparator() + " ";
            return this;
        }

        @Override
        public void writeArrayValueSeparator(JsonGenerator jg) throws IOException {
            // After each comma, a line break and indentation at the current depth come before the
            // next element.
            jg.writeRaw(',');
            _arrayIndenter.writeIndentation(jg, this._nesting);
        }

        @Override
        public void beforeArrayValues(JsonGenerator jg) throws IOException {
            // The first element also starts on a new line, at the array's nesting depth.
            _arrayIndenter.writeIndentation(jg, this._nesting);
        }

        @Override
        public void writeEndArray(JsonGenerator jg, int nrOfValues) throws IOException {
            // The base class raises the nesting when a non-inline array opens, so it is lowered
            // here before the closing bracket is indented.
            if (!_arrayIndenter.isInline()) {
                this._nesting--;
            }
            // A non-empty array closes on its own line at the outer depth; an empty one gets the
            // base class's empty separator between its brackets.
            if (nrOfValues > 0) {
                _arrayIndenter.writeIndentation(jg, this._nesting);
            } else {
                jg.writeRaw(_arrayEmptySeparator);
            }
            jg.writeRaw(']');
            _arrayIndenter.writeIndentation(jg, this._nesting);
        }

        /**
         * Custom array indenter that matches SnakeYAML formatting
         */
        private static class ArrayLineIndenter implements DefaultPrettyPrinter.Indenter {
            // No inline arrays
            public boolean isInline() {
                return false;
            }

            @Override
            public void writeIndentation(JsonGenerator g, int level) throws IOException {
                g.writeRaw(System.lineSeparator());
                // For example, level 3 gives a line break followed by six spaces.
                while (level-- > 0) {
                    //use 2 spaces for indentation
                    g.writeRaw("  "); 
                }
            }
        }
    }

    /**
     * Write any object based on its type
     */
    private void writeObject(JsonGenerator generator, Object object) throws IOException {
        // Null becomes a JSON null here; writeFullObject skips null fields before they reach this
        // point.
        if (object == null) {
            generator.writeNull();
            return;
        }

        // Checks run in this order and the first match wins, so a value that is both serializable
        // and a collection or map is written in the wrapped object form.
        if (object instanceof LiquibaseSerializable) {
             writeLiquibaseSerializable(generator, (LiquibaseSerializable) object);
        } else if (object instanceof Collection) {
            writeCollection(generator, (Collection<?>) object);
        } else if (object instanceof Map) {
            writeMap(generator, (Map<?, ?>) object);
        } else if (object instanceof DatabaseObjectCollection) {
            writeDatabaseObjectCollection(generator, (DatabaseObjectCollection) object);
        } else {
            writePrimitive(generator, object);
        }
    }

    /**
     * Write a LiquibaseSerializable object
     */
    private void writeLiquibaseSerializable(JsonGenerator generator, LiquibaseSerializable object) throws IOException {
        writeFullObject(generator, object);
    }


    /**
     * Write full object representation
     */
    private void writeFullObject(JsonGenerator generator, LiquibaseSerializable object) throws IOException {
        generator.writeStartObject();

        // Each object is wrapped under its serialized name, for example {"table": {...fields...}}.
        generator.writeFieldName(object.getSerializedObjectName());
        generator.writeStartObject();

        Set<String> fields = object.getSerializableFields();
        List<String> sortedFields = new ArrayList<>(fields);
        // Alphabetical order keeps the output the same from run to run.
        Collections.sort(sortedFields);

        // Add referencedObjects last
        if (sortedFields.contains("referencedObjects")) {
          // Removing and re-appending moves the field to the end, so [name, referencedObjects,
          // schema] becomes [name, schema, referencedObjects].
          sortedFields.remove("referencedObjects");
          sortedFields.add("referencedObjects");
        }

        for (String field : sortedFields) {
            Object value = object.getSerializableFieldValue(field);
            // Null-valued fields are left out entirely, with no key written.
            if (value != null) {
                // Special handling for DatabaseSnapshot's objects field to prevent nested DatabaseObjectCollection wrapping
                if (object instanceof DatabaseSnapshot && "objects".equals(field) && value instanceof DatabaseObjectCollection) {
                    generator.writeFieldName(field);
                    // Directly stream the DatabaseObjectCollection content without additional wrapping
                    streamDatabaseObjectCollection(generator, (DatabaseObjectCollection) value);
                } else {
                    generator.writeFieldName(field);
                    // Write value based on its type
                    writeObject(generator, value);
                }
            }
        }

        generator.writeEndObject();
        generator.writeEndObject();

    }

    /**
     * Stream the content of a DatabaseObjectCollection directly, grouped by type name
     */
    private void streamDatabaseObjectCollection(JsonGenerator generator, DatabaseObjectCollection collection) throws IOException {
        generator.writeStartObject();
        
        // Objects are grouped by class and keyed by the fully qualified class name, and groups
        // appear in the iteration order of the map that toMap returns.
        Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> map = collection.toMap();
        for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry : map.entrySet()) {
            Class<? extends DatabaseObject> type = entry.getKey();
            Set<? extends DatabaseObject> objects = entry.getValue();

            // Skip types without objects
            if (!objects.isEmpty()) {
                // Only types with at least one object get a key, so an empty group never appears
                // as [].
                generator.writeFieldName(type.getName());
                generator.writeStartArray();

                for (DatabaseObject obj : objects) {
                    // Each element goes back through writeObject, so its own fields are sorted and
                    // wrapped the same way.
                    writeObject(generator, obj);
                }

                generator.writeEndArray();
            }
        }
        
        generator.writeEndObject();
    }

    /**
     * Write a DatabaseObjectCollection
     */
    private void writeDatabaseObjectCollection(JsonGenerator generator, DatabaseObjectCollection collection) throws IOException {
        // Shares the streaming path that the snapshot's objects field uses, so both produce the
        // same grouped layout.
        streamDatabaseObjectCollection(generator, collection);
    }

    /**
     * Write a collection
     */
    private void writeCollection(JsonGenerator generator, Collection<?> collection) throws IOException {
        generator.writeStartArray();

        // Elements are written in the collection's own iteration order.
        for (Object item : collection) {
            writeObject(generator, item);
        }

        generator.writeEndArray();
    }

    /**
     * Write a map
     */
    private void writeMap(JsonGenerator generator, Map<?, ?> map) throws IOException {
        generator.writeStartObject();

        // The maps from toMap are sorted already; a stable sort keeps that order and moves
        // referencedObjects last, as writeFullObject does.
        List<Map.Entry<?, ?>> entries = new ArrayList<>(map.entrySet());
        // The key extractor is false for every key except referencedObjects, and false sorts
        // before true, so with keys [a, referencedObjects, b] the result is [a, b,
        // referencedObjects].
        entries.sort(Comparator.comparing(entry -> "referencedObjects".equals(entry.getKey())));
        for (Map.Entry<?, ?> entry : entries) {
            // Convert key to string and write as field name
            generator.writeFieldName(entry.getKey().toString());

            // Write value
            writeObject(generator, entry.getValue());
        }

        generator.writeEndObject();
    }

    /**
     * Write a primitive value in a lenient way (any unknown type is written as string)
     */
    private void writePrimitive(JsonGenerator generator, Object value) throws IOException {
        // Strings are matched before the type check and are written as plain JSON strings with no
        // suffix.
        if (value instanceof String) {
          generator.writeString((String) value);
        } else if (shouldAddTypeInformation(value)) {
            // Handle special types with type information
            String formattedValue;
            if (value instanceof Date) {
                // Dates are written in ISO format before the class suffix is added.
                formattedValue = new ISODateFormat().format((Date) value);
            } else if (value instanceof Enum) {
                formattedValue = ((Enum<?>) value).name();
            } else {
                formattedValue = value.toString();
            }
            // For example, Integer 5 becomes "5!{java.lang.Integer}", and an enum constant becomes
            // its name followed by the enum's class name in braces.
            generator.writeString(formattedValue + "!{" + value.getClass().getName() + "}");
        } else if (value instanceof Number) {
            // Write numbers directly
            if (value instanceof Integer) {
                generator.writeNumber((Integer) value);
            } else if (value instanceof Long) {
                generator.writeNumber((Long) value);
            } else if (value instanceof Double) {
                // Double and Float are written as bare JSON numbers with no type suffix.
                generator.writeNumber((Double) value);
            } else if (value instanceof Float) {
                generator.writeNumber((Float) value);
            } else {
                generator.writeString(value.toString());
            }
        } else if (value instanceof Boolean) {
            // Booleans are written as JSON true or false.
            generator.writeBoolean((Boolean) value);
        } else {
            // Treat other objects as strings, if string representation is overridden, this is what can be used
            generator.writeString(value.toString());
        }
    }

    /**
     * Determine if type information should be added for this value
     */
    private boolean shouldAddTypeInformation(Object value) {
        // Function values carry their class name, so a function's text can be told apart from a
        // plain string.
        if (value instanceof DatabaseFunction || value instanceof SequenceNextValueFunction
                || value instanceof SequenceCurrentValueFunction) {
            return true;
        }
        if (value instanceof Date || value instanceof java.sql.Date) {
            return true;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return true;
        }
        // Add type info for other numbers except Double and Float
        if (value instanceof Number && !(value instanceof Double) && !(value instanceof Float)) {
            // For example, Long, Short and BigDecimal values get the suffix.
            return true;
        }
        // Enums get the suffix; any other type is written without it.
        return value instanceof Enum;
    }

    @Override
    public int getPriority() {
        // Fixed priority used when Liquibase chooses among serializers for the json extension.
        return 5;
    }
}
