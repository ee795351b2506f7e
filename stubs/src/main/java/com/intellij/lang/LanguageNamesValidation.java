// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The names validators registered per language ({@code lang.namesValidator}). A language without
 * one takes the names that are Java identifiers.
 */
public final class LanguageNamesValidation extends LanguageExtension<NamesValidator> {
  public static final LanguageNamesValidation INSTANCE = new LanguageNamesValidation();

  private LanguageNamesValidation() {
    super("com.intellij.lang.namesValidator", new NamesValidator() {
      @Override
      public boolean isKeyword(@NotNull String name, Project project) {
        return false;
      }

      @Override
      public boolean isIdentifier(@NotNull String name, Project project) {
        if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) return false;
        for (int i = 1; i < name.length(); i++) {
          if (!Character.isJavaIdentifierPart(name.charAt(i))) return false;
        }
        return true;
      }
    });
  }
}
