/*
 * Registers language injections into JavaScript hosts: regular-expression literals get the
 * ECMAScript regexp language, or its unicode variant when a 'u' flag is found after the closing
 * slash. JSDoc comments can get one injection per file block inside example tags, with the
 * language taken from the file type matching the block's name attribute. elementsToInjectIn limits
 * the hosts to literal expressions and doc comments. getLanguagesToInject returns early for hosts
 * that the inherited-languages helper reports as not supporting JavaScript injections. The
 * deprecated attribute-value method only delegates.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.injections.JSInXmlLanguagesInjector;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.regexp.ecmascript.EcmaScriptRegexpLanguage;
import org.intellij.lang.regexp.ecmascript.EcmaScriptUnicodeRegexpLanguage;
import org.jetbrains.annotations.NotNull;

public class JSLanguageInjector implements MultiHostInjector {
  /**
   * Captures the non-whitespace value between quotes after name= on a file header line, e.g.
   * name="app.js" yields app.js.
   */
  private static final Pattern EXAMPLE_FILE_PATTERN = Pattern.compile("name=['\"](\\S+)['\"]");

  @Override
  public void getLanguagesToInject(@NotNull final MultiHostRegistrar registrar, @NotNull final PsiElement host) {
    if (!JSInheritedLanguagesHelper.supportsJavaScriptInjections(host)) return;

    if (host instanceof JSLiteralExpression && host instanceof PsiLanguageInjectionHost &&
        ((JSLiteralExpression)host).isRegExpLiteral()) {
      injectInRegexLiteral(registrar, host);
    }
    else if (host instanceof JSDocComment) {
      String text = host.getText();
      int exampleEnd = 0;
      int exampleStart;
      // Visits example blocks in turn, each search starting at the previous block's end; the loop
      // stops once either tag is no longer found.
      do {
        exampleStart = text.indexOf("<example", exampleEnd);
        exampleEnd = text.indexOf("</example>", exampleStart);
        int i = exampleStart;
        while (i < exampleEnd && i > 0) {
          int fileStart = text.indexOf("<file", i);
          int fileEnd = fileStart > 0 ? text.indexOf("< /file>", fileStart) : -1;
          if (fileStart > 0 && fileEnd > 0) {
            int headerLineEnd = text.indexOf('\n', fileStart);
            // Distance from the preceding newline to the file tag, counting the newline itself;
            // e.g. a newline at 10 and a tag at 15 gives 5, so a later newline at 40 maps to
            // content starting at 45, past the same four-character indent.
            final int headerLineOffset = fileStart - text.lastIndexOf('\n', fileStart);
            if (headerLineEnd > 0 && headerLineEnd < fileEnd) {
              final String startLine = text.substring(fileStart, headerLineEnd);
              Matcher matcher = EXAMPLE_FILE_PATTERN.matcher(startLine);
              if (matcher.find()) {
                String filename = matcher.group(1);
                FileType fileType = FileTypeManager.getInstance().getFileTypeByFileName(filename);
                if (fileType instanceof LanguageFileType) {
                  registrar.startInjecting(((LanguageFileType)fileType).getLanguage());
                  // Steps from newline to newline, starting at the header line's end and stopping
                  // at the closing tag; each step registers the following line minus the header's
                  // indentation.
                  for (int lineEnd = headerLineEnd; lineEnd < fileEnd; lineEnd = text.indexOf('\n', lineEnd+1)) {
                    int startOffset = lineEnd + headerLineOffset;
                    // Skips lines shorter than the indentation, whose start would land past their
                    // own end.
                    if (startOffset > text.indexOf('\n', lineEnd+1)) {
                      continue;
                    }
                    // Cuts the line at the closing tag when that comes first; when no newline
                    // follows, indexOf gives -1, and Math.max below turns that into an empty range
                    // instead of a negative one.
                    int endOffset = Math.min(text.indexOf('\n', startOffset), fileEnd);
                    TextRange range = new TextRange(startOffset, Math.max(startOffset, endOffset));
                    // Each line gets a newline suffix, so the injected fragment keeps its line
                    // breaks while the comment's indent and leading text stay outside it.
                    registrar.addPlace("", "\n", (PsiLanguageInjectionHost)host, range);
                  }
                  registrar.doneInjecting();
                }
              }
            }
          }
          // Continues after the closing tag to look for further file blocks in the same example.
          i = fileEnd;
        }
      }
      while (exampleStart >= 0 && exampleEnd >= 0);
    }
  }

  /**
   * Looks from the closing slash for a 'u' not preceded by a backslash, e.g. "/a/gu" finds 'u'
   * after 'g' and returns true; escaped matches are skipped by the loop below.
   */
  public static boolean hasUnicodeFlag(String text, int lastSlashOffset) {
    int idx = text.indexOf('u', lastSlashOffset);
    if (idx < 0) return false;
    if (idx == 0) return true;
    char ch = text.charAt(idx -1);
    if (ch != '\\') return true;
    idx = text.indexOf('u', idx + 1);
    while (idx > 0) {
      ch = text.charAt(idx - 1);
      if (ch != '\\') return true;
      idx = text.indexOf('u', idx + 1);
    }

    return text.indexOf("\\u0075", lastSlashOffset) >= 0;
  }

  /**
   * Injects into the body between the delimiters, e.g. "/ab/g" gives range 1..3, "ab"; requiring
   * the last slash past index 1 means "//" gets no injection.
   */
  public static void injectInRegexLiteral(@NotNull final MultiHostRegistrar registrar, @NotNull final PsiElement host) {
    String text = host.getText();
    int lastSlashOffset = text.lastIndexOf('/');
    if (lastSlashOffset > 1) {
      TextRange range = new TextRange(1, lastSlashOffset);
      registrar.startInjecting(hasUnicodeFlag(text, lastSlashOffset) ? EcmaScriptUnicodeRegexpLanguage.INSTANCE : EcmaScriptRegexpLanguage.INSTANCE)
        .addPlace(null, null, (PsiLanguageInjectionHost)host, range).doneInjecting();
    }
  }

  /**
   * @deprecated use {@link com.intellij.lang.javascript.injections.JSInXmlLanguagesInjector#injectJSIntoAttributeValue}
   */
  @Deprecated
  public static void injectJSIntoAttributeValue(final MultiHostRegistrar registrar,
                                                final XmlAttributeValue host,
                                                final boolean startsWithPrefix) {
    // Only forwards to the XML injector's implementation.
    JSInXmlLanguagesInjector.injectJSIntoAttributeValue(registrar, host, startsWithPrefix);
  }

  @NotNull
  @Override
  public List<Class<? extends PsiElement>> elementsToInjectIn() {
    // The only host element classes for which getLanguagesToInject is called.
    return Arrays.asList(JSLiteralExpression.class, JSDocComment.class);
  }
}
