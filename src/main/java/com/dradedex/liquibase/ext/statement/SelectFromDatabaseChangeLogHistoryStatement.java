/*
 * Carries the nullable verbose flag for a history query; Lombok supplies the constructor, getter,
 * equals, hashCode and toString.
 */
package com.dradedex.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SelectFromDatabaseChangeLogHistoryStatement  extends AbstractSqlStatement {
    private final Boolean verbose;
}
