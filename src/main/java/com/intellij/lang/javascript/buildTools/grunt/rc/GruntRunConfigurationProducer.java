/*
 * Registers Grunt run configurations with the platform's producer mechanism but never creates or
 * matches them from an editor context, since both context methods return false. Configurations are
 * instead filled explicitly through setupConfigurationFromSettings, which copies the given
 * settings and names the configuration after its task list.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class GruntRunConfigurationProducer extends LazyRunConfigurationProducer<GruntRunConfiguration> {
	@NotNull
	@Override
	public ConfigurationFactory getConfigurationFactory() {
		return ConfigurationTypeUtil.findConfigurationType(GruntConfigurationType.class);
	}

	@Override
	protected boolean setupConfigurationFromContext(
					@NotNull final GruntRunConfiguration configuration,
					@NotNull final ConfigurationContext context,
					@NotNull final Ref<PsiElement> sourceElement
	) {
		// configurations are never created from context
		return false;
	}

	public static void setupConfigurationFromSettings(
					@NotNull final GruntRunConfiguration configuration,
					@NotNull final GruntRunSettings runSettings
	) {
		configuration.setRunSettings(runSettings);
		// The name depends only on the tasks, so two configurations with the same tasks but
		// different Gruntfiles get the same name.
		configuration.setName(buildName(runSettings.getTasks()));
	}

	@Override
	public boolean isConfigurationFromContext(
					@NotNull final GruntRunConfiguration configuration,
					@NotNull final ConfigurationContext context
	) {
		// configurations are never matched against context
		return false;
	}

	/**
	 * An empty task list names the configuration "default"; otherwise the names are joined with
	 * commas, e.g. [build, test] gives "build, test".
	 */
	private static String buildName(@NotNull final List<String> tasks) {
		if (tasks.isEmpty()) {
			return "default";
		}
		else {
			return StringUtil.join(tasks, ", ");
		}
	}
}
