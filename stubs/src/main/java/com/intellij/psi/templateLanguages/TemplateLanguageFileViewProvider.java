// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;

public interface TemplateLanguageFileViewProvider extends FileViewProvider {
  @NotNull
  Language getTemplateDataLanguage();
}
