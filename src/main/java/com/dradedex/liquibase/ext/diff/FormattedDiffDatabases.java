/*
 * The reference and target databases of one diff.
 */
package com.dradedex.liquibase.ext.diff;

public class FormattedDiffDatabases {
    public FormattedDiffDatabase reference;
    public FormattedDiffDatabase target;
}
