package com.dradedex.liquibase.ext.changelog;

/**
 * Values of the objects-changelog option: which changesets go into files of their own.
 */
public enum ObjectsChangelogEnum {
    NONE, ALL, TABLE, VIEW, DML
}
