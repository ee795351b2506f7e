// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.templateLanguages;

/**
 * Marks a language whose files mix template text with a data language.
 */
public interface TemplateLanguage {
}
