/*
 * Supplies TypeScript-specific pieces to the JavaScript dialect machinery by overriding
 * JSHandlersFactory: the keyword completion contributor and the code style settings class.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.typescript.completion.TypeScriptCompletionKeywordsContributor;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class TypeScriptHandlersFactory extends JSHandlersFactory {

  @Override
  @NotNull
  public JSCompletionKeywordsContributor newCompletionKeywordsContributor() {
    // A new contributor instance is created on each call.
    return new TypeScriptCompletionKeywordsContributor();
  }

  @Override
  @NotNull
  public Class<? extends JSCodeStyleSettings> getCodeStyleSettingsClass() {
    // Returns the settings class itself rather than an instance.
    return TypeScriptCodeStyleSettings.class;
  }

}
