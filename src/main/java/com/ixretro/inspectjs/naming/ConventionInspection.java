package com.ixretro.inspectjs.naming;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.psi.PsiNamedElement;
import com.ixretro.inspectjs.JavaScriptInspection;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A naming convention: a name must match a pattern and have a length within bounds. The pattern
 * and bounds are options, initialised from the subclass defaults.
 */
public abstract class ConventionInspection extends JavaScriptInspection {
  /**
   * Bound by name to the inspection options.
   */
  public String m_regex = getDefaultRegex();
  /**
   * Length bounds are inclusive: with 4 and 32, "abc" and a 33-character name are invalid, "abcd"
   * is not.
   */
  public int m_minLength = getDefaultMinLength();
  public int m_maxLength = getDefaultMaxLength();

  private Pattern m_regexPattern;

  protected abstract String getDefaultRegex();

  protected abstract int getDefaultMinLength();

  protected abstract int getDefaultMaxLength();

  protected String getRegex() {
    return m_regex;
  }

  protected int getMinLength() {
    return m_minLength;
  }

  protected int getMaxLength() {
    return m_maxLength;
  }

  /**
   * False for a nameless element; otherwise true when the name breaks the length bounds or does not
   * match the pattern as a whole.
   */
  protected boolean isInvalidName(@Nullable PsiNamedElement element) {
    final String name = element != null ? element.getName() : null;
    if (name == null) return false;
    return !isValid(name);
  }

  protected boolean isValid(@NotNull String name) {
    final int length = name.length();
    if (length < m_minLength || length > m_maxLength) return false;
    final Pattern pattern = getPattern();
    // matches() needs the whole name to match: with [a-z]+, "abC" fails. A null pattern means the
    // regex did not compile, so only the lengths are checked.
    return pattern == null || pattern.matcher(name).matches();
  }

  @Nullable
  private Pattern getPattern() {
    // Recompiled only when the option text differs from the cached pattern's source.
    if (m_regexPattern == null || !m_regexPattern.pattern().equals(m_regex)) {
      try {
        m_regexPattern = Pattern.compile(m_regex);
      }
      catch (PatternSyntaxException e) {
        // A broken pattern typed into the options checks nothing rather than failing every file.
        m_regexPattern = null;
      }
    }
    return m_regexPattern;
  }

  @Override
  public void readSettings(@NotNull Element node) throws InvalidDataException {
    super.readSettings(node);
    // Dropping the cached pattern forces a compile of the regex just read on its next use.
    m_regexPattern = null;
  }
}
