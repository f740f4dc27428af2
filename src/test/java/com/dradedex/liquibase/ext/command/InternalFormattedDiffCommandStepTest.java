/*
 * Checks the formatted diff command step against two PostgreSQL schemas prepared by a shared
 * fixture. One test runs the step through the host's diff command. Plain-text output works, XML is
 * refused, and JSON is stopped by the license check. The other test calls the step's static model
 * builder and serializer directly, which skips that check. It then reads the JSON back to check
 * the database details and the missing, unexpected and changed objects.
 */
package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.DiffFixture;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;

import liquibase.diff.DiffResult;

import org.junit.jupiter.api.Test;

class InternalFormattedDiffCommandStepTest {

    @Test
    void diffFormatsThroughTheHostCommand() throws Exception {
        DiffFixture.createSchemas();
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        DiffFixture.diff("txt", txt);
        // only_ref exists only in the reference schema, so it is listed under missing tables.
        assertTrue(txt.toString().contains("Missing Table(s): \n     only_ref"), txt.toString());

        Exception xml = assertThrows(Exception.class, () -> DiffFixture.diff("xml", new ByteArrayOutputStream()));
        // Formats other than TXT and JSON are refused, and the message names the two accepted
        // ones.
        assertTrue(xml.getMessage().contains("currently supports only 'TXT' or 'JSON'"), xml.getMessage());

        // No license service is loaded, so the step's license check stops the JSON diff.
        Exception json = assertThrows(Exception.class, () -> DiffFixture.diff("json", new ByteArrayOutputStream()));
        // Matching on icense catches both License and license in the message.
        assertTrue(json.getMessage().contains("icense"), json.getMessage());
    }

    @Test
    void formattedModelSerializesToJson() throws Exception {
        DiffResult diffResult = DiffFixture.diffResult();
        // Building the model and serializing it are two separate static calls, so the JSON shape
        // can be checked without running the command.
        String serialized = InternalFormattedDiffCommandStep.serialize(InternalFormattedDiffCommandStep.buildFormattedDiffModel(diffResult));
        JsonNode json = new ObjectMapper().readTree(serialized);
        JsonNode reference = json.get("databases").get("reference");
        assertEquals("PostgreSQL", reference.get("name").asText());
        // Each database's url carries its currentSchema parameter, which tells the reference and
        // target entries apart.
        assertTrue(reference.get("url").asText().endsWith("currentSchema=diffref"));
        assertEquals(diffResult.getReferenceSnapshot().getDatabase().getDatabaseMajorVersion(), reference.get("majorVersion").asInt());
        assertTrue(json.get("databases").get("target").get("url").asText().endsWith("currentSchema=difftgt"));
        assertTrue(json.get("missingObjects").findValuesAsText("name").contains("only_ref"), serialized);
        assertTrue(json.get("unexpectedObjects").findValuesAsText("name").contains("only_tgt"), serialized);
        JsonNode changed = json.get("changedObjects").get(0);
        // The changed column is named from the target side, with schema, table and column joined
        // by dots, while the difference's referenceValue holds the reference type.
        assertEquals("difftgt.shared.name", changed.get("changedObject").get("fullName").asText());
        assertEquals("type", changed.get("differences").get(0).get("field").asText());
        assertEquals("varchar(50 BYTE)", changed.get("differences").get(0).get("referenceValue").asText());
        // The serialized text must contain no !! sequence at all.
        assertTrue(!serialized.contains("!!"), serialized);
    }
}
