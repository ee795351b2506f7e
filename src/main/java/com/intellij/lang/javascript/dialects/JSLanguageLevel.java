/*
 * Defines the selectable JavaScript language levels, each pairing a parser dialect with a
 * localized label and description. isAtLeast orders the levels through a hand-written chain of
 * predecessors, so a level's compatibility can branch, as with JS_1_8_5 and FLOW. ofElement turns
 * an element's detected dialect into a level, ofId turns a stored constant name back into a level,
 * and getVisibleLevels picks the levels offered in settings.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JSLanguageLevel {
  /**
   * JS_1_5 and ES5 share one dialect, as do JS_1_8 and JS_1_8_5. The dialect lookup in ofElement
   * returns whichever comes first in declaration order. Reordering constants also changes the
   * ordinals that JSLanguageLevelPusher persists.
   */
  JS_1_5 (JavaScriptSupportLoader.JAVASCRIPT_1_5, "js.language.version.combo.es3"),
  ES5 (JavaScriptSupportLoader.JAVASCRIPT_1_5, "js.language.version.combo.es5"),
  JS_1_6 (JavaScriptSupportLoader.JAVASCRIPT_1_6, "js.language.version.combo.js16"),
  JS_1_7 (JavaScriptSupportLoader.JAVASCRIPT_1_7, "js.language.version.combo.js17"),
  JS_1_8 (JavaScriptSupportLoader.JAVASCRIPT_1_8, "js.language.version.combo.js18"),
  JS_1_8_5 (JavaScriptSupportLoader.JAVASCRIPT_1_8, "js.language.version.combo.js185"),
  ES6 (JavaScriptSupportLoader.ECMA_SCRIPT_6, "js.language.version.combo.es6"),
  JSX (JavaScriptSupportLoader.JSX_HARMONY, "js.language.version.combo.jsx"),
  NASHORN (JavaScriptSupportLoader.NASHORN_JS, "js.language.version.combo.nashorn"),
  FLOW (JavaScriptSupportLoader.FLOW_JS, "js.language.version.combo.flow");

  /**
   * Obsolete levels are only hidden from getVisibleLevels; ofId and stored ordinals still resolve
   * them.
   */
  private static final Set<JSLanguageLevel> OBSOLETE_LEVELS = ContainerUtil.set(JS_1_6, JS_1_7, JS_1_8);

  /**
   * Evaluated once at class initialization, so the Application must already exist when this enum
   * is first loaded.
   */
  public static final @NotNull JSLanguageLevel DEFAULT = ApplicationManager.getApplication().isUnitTestMode() ? ES6 : ES5;

  private final String myLabel;
  private final String myDescription;
  private final @NotNull JSLanguageDialect myDialect;

  /**
   * Both bundle messages are resolved eagerly, once per constant; the description key is the label
   * key plus ".description".
   */
  JSLanguageLevel(@NotNull JSLanguageDialect languageDialect, String resourceId) {
    myLabel = JSBundle.message(resourceId);
    myDescription = JSBundle.message(resourceId + ".description");
    myDialect = languageDialect;
  }

  /**
   * toString serves as the display label, so code that needs a stable identifier must use getId
   * instead.
   */
  public String toString() {
    return myLabel;
  }

  public String getId() {
    // Enum.toString gives the constant name, such as "ES6", which ofId matches.
    return super.toString();
  }

  public @NotNull JSLanguageDialect getDialect() {
    return myDialect;
  }

  public String getDescription() {
    return myDescription;
  }

  public static @Nullable JSLanguageLevel ofElement(@NotNull PsiElement element) {
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(element);
    if (dialect == null || !dialect.getOptionHolder().isJavaScript()) {
      return null;
    }

    JSLanguageLevel level = DialectDetector.getConfiguredJSLevel(element.getContainingFile(), element.getProject());
    // The configured level wins whenever its dialect covers the element's. Otherwise the first
    // constant with exactly that dialect is used.
    if (level.getDialect().isAtLeast(dialect)) {
      return level;
    }
    for (JSLanguageLevel jsLanguageLevel : values()) {
      if (jsLanguageLevel.getDialect() == dialect) {
        return jsLanguageLevel;
      }
    }
    return null;
  }

  /**
   * Each case delegates only to earlier constants, so the recursion ends at JS_1_5. For example,
   * JS_1_8_5.isAtLeast(ES5) fails down the JS_1_8 branch to JS_1_5, then succeeds through ES5 ==
   * ES5. NASHORN.isAtLeast(JSX) is false.
   */
  public boolean isAtLeast(@NotNull JSLanguageLevel level) {
    if (level == this) {
      return true;
    }
    switch (this) {
      case JS_1_5: return false;
      case ES5: return JS_1_5.isAtLeast(level);
      case JS_1_6: return JS_1_5.isAtLeast(level);
      case JS_1_7: return JS_1_6.isAtLeast(level);
      case JS_1_8: return JS_1_7.isAtLeast(level);
      case JS_1_8_5: return JS_1_8.isAtLeast(level) || ES5.isAtLeast(level);
      case ES6: return ES5.isAtLeast(level);
      case JSX: return ES6.isAtLeast(level);
      case NASHORN: return ES6.isAtLeast(level);
      case FLOW: return ES6.isAtLeast(level) || JSX.isAtLeast(level);
    }
    // This is reached only by a constant without a case; with assertions off it yields false.
    assert false: this + " JSLanguageLevel case is missed";
    return false;
  }

  public boolean isES5Compatible() {
    return isAtLeast(JSLanguageLevel.ES5);
  }

  public boolean isES6Compatible() {
    return isAtLeast(JSLanguageLevel.ES6);
  }

  public boolean isXmlEnabled() {
    return getDialect().getOptionHolder().hasFeature(JSLanguageFeature.E4X);
  }

  public static @NotNull JSLanguageLevel ofId(@Nullable String id) {
    for (JSLanguageLevel level : values()) {
      // A null or unknown id matches no constant, so either falls back to DEFAULT.
      if (level.getId().equals(id)) {
        return level;
      }
    }
    return DEFAULT;
  }

  public static @NotNull List<JSLanguageLevel> getVisibleLevels() {
    List<JSLanguageLevel> result = new ArrayList<>(values().length);
    for (JSLanguageLevel level : values()) {
      // NASHORN is offered only on the IntelliJ platform.
      if (!OBSOLETE_LEVELS.contains(level) && (PlatformUtils.isIntelliJ() || level != NASHORN)) {
        result.add(level);
      }
    }
    return result;
  }
}
