/*
 * One compared database: its name, version parts and connection URL, all as strings.
 */
package com.dradedex.liquibase.ext.diff;

public class FormattedDiffDatabase {
    public String name;
    public String majorVersion;
    public String minorVersion;
    public String url;
}
