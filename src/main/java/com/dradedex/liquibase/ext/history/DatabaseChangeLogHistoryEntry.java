/*
 * Mutable record of one history row: Lombok's @Data generates its accessors, equals, hashCode and
 * toString, and DatabaseChangeLogHistoryColumns fills and reads every field through those
 * accessors, one enum constant per field.
 */
package com.dradedex.liquibase.ext.history;

import java.util.Date;

import lombok.Data;

/**
 * One row of the changelog history table.
 */
@Data
public class DatabaseChangeLogHistoryEntry {
    private String id;
    private String author;
    private String filename;
    private String command;
    private String internalCommand;
    private String arguments;
    private String outcome;
    /**
     * Filled from the START_TIME column; end comes from END_TIME.
     */
    private Date start;
    private Date end;
    private String tag;
    private String contexts;
    private String labels;
    private String md5Sum;
    private String description;
    private String comments;
    private String deploymentId;
    private String executedSql;
    private String liquibaseVersion;
    private String hostname;
    private String systemUser;
    private String interfaceName;
    private String extensions;
}
