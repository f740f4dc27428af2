/*
 * Registers a primary SpringLiquibasePro bean built from the bound LiquibaseProperties and the
 * application's DataSource. The class is processed before Spring Boot's own Liquibase
 * auto-configuration, and only when SpringLiquibase is on the classpath, OnSecureConditions
 * matches, and spring.liquibase.enabled is true or unset. Marking the bean primary lets it win
 * wherever a single bean of a matching type is injected.
 */
package com.dradedex.liquibase.ext.integration.spring;

import javax.sql.DataSource;

import liquibase.UpdateSummaryEnum;
import liquibase.UpdateSummaryOutputEnum;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.ui.UIServiceEnum;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Liquibase autoconfiguration extension for enable SpringLiquibasePro.
 * Uses {@link SpringLiquibasePro} as Bean instead of {@link liquibase.integration.spring.SpringLiquibase}.
 */
@AutoConfiguration(value = "liquibaseProAutoConfiguration", before = LiquibaseAutoConfiguration.class)
@ConditionalOnClass(SpringLiquibase.class)
@Conditional(OnSecureConditions.class)
@ConditionalOnProperty(prefix = "spring.liquibase", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties({ LiquibaseProperties.class })
public class LiquibaseProAutoConfiguration {

	@Bean
	@Primary
	public SpringLiquibasePro springLiquibasePro(DataSource dataSource, LiquibaseProperties properties) {
		// Values are copied one by one; the optional ones below are set only when present, so the
		// bean keeps its own defaults otherwise.
		SpringLiquibasePro liquibase = new SpringLiquibasePro();
		liquibase.setChangeLog(properties.getChangeLog());
		liquibase.setClearCheckSums(properties.isClearChecksums());
		// Contexts and labels are joined with commas and no spaces, so [dev, test] becomes
		// "dev,test"; a null or empty list leaves the setting untouched.
		if (!CollectionUtils.isEmpty(properties.getContexts())) {
			liquibase.setContexts(StringUtils.collectionToCommaDelimitedString(properties.getContexts()));
		}
		liquibase.setDefaultSchema(properties.getDefaultSchema());
		liquibase.setLiquibaseSchema(properties.getLiquibaseSchema());
		liquibase.setLiquibaseTablespace(properties.getLiquibaseTablespace());
		liquibase.setDatabaseChangeLogTable(properties.getDatabaseChangeLogTable());
		liquibase.setDatabaseChangeLogLockTable(properties.getDatabaseChangeLogLockTable());
		liquibase.setDropFirst(properties.isDropFirst());
		// shouldRun follows the enabled property, which the class-level condition already requires
		// to be true or unset.
		liquibase.setShouldRun(properties.isEnabled());
		if (!CollectionUtils.isEmpty(properties.getLabelFilter())) {
			liquibase.setLabelFilter(StringUtils.collectionToCommaDelimitedString(properties.getLabelFilter()));
		}
		liquibase.setChangeLogParameters(properties.getParameters());
		liquibase.setRollbackFile(properties.getRollbackFile());
		liquibase.setTestRollbackOnUpdate(properties.isTestRollbackOnUpdate());
		liquibase.setTag(properties.getTag());
		// Each of these enums is mapped by constant name, so valueOf throws
		// IllegalArgumentException if the property's enum holds a name the Liquibase enum lacks.
		if (properties.getShowSummary() != null) {
			liquibase.setShowSummary(UpdateSummaryEnum.valueOf(properties.getShowSummary().name()));
		}
		if (properties.getShowSummaryOutput() != null) {
			liquibase.setShowSummaryOutput(UpdateSummaryOutputEnum.valueOf(properties.getShowSummaryOutput().name()));
		}
		if (properties.getUiService() != null) {
			liquibase.setUiService(UIServiceEnum.valueOf(properties.getUiService().name()));
		}
		if (properties.getAnalyticsEnabled() != null) {
			liquibase.setAnalyticsEnabled(properties.getAnalyticsEnabled());
		}
		if (properties.getLicenseKey() != null) {
			liquibase.setLicenseKey(properties.getLicenseKey());
		}

		liquibase.setUrl(properties.getUrl());
		liquibase.setUser(properties.getUser());
		liquibase.setPassword(properties.getPassword());
		liquibase.setDriverClassName(properties.getDriverClassName());
		liquibase.setDefaultsFile(properties.getDefaultsFile());

		// The injected DataSource is set in every case, alongside the url, user, password and
		// driver values copied above.
		liquibase.setDataSource(dataSource);

		liquibase.setCommandProperties(properties.getCommand());

		return liquibase;
	}
}
