package com.intellij.lang.typescript.compiler.languageService.codeFixes;

/**
 * What the tooltips of the TypeScript annotations offer as their action.
 */
public final class TypeScriptAnnotationTooltipActionProvider {
  /**
   * Holds only the marker interface and is never instantiated.
   */
  private TypeScriptAnnotationTooltipActionProvider() {
  }

  /**
   * Marks the fixes that may be offered right in the tooltip of the problem they fix.
   */
  public interface TooltipFix {
  }
}
