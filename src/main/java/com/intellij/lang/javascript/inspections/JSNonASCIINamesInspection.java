/*
 * Flags identifiers that contain non-ASCII characters. With the strict option on, any such
 * character is flagged; otherwise only a mix of ASCII letters with non-ASCII characters is. The
 * visitor sends three kinds of names to one check: declared name identifiers, the name part of
 * references, and quoted string keys in indexed property access. Each check runs Checker, which
 * scans the code points once to decide and a second time to build an HTML snippet with the
 * offending characters in red. The resulting warning is cached per identifier text in the
 * inspection session so that repeated names reuse it.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.util.Processor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNonASCIINamesInspection extends JSInspection {
  /**
   * Session-scoped map from identifier text to its warning HTML; an entry is stored only when a
   * warning was produced.
   */
  private static final Key<Map<String, String>> WARNING_TEXTS = Key.create("Javascript.Non.ASCII.Identifiers.Cache");
  /**
   * Bound to the options checkbox by name; true reports any non-ASCII character, false reports
   * only a mix with ASCII letters.
   */
  public boolean myAllowOnlyAscii;

  @Override
  public @Nls @NotNull String getDisplayName() {
    return JSBundle.message("non.ascii.identifiers.inspection.name");
  }

  @Override
  public boolean isEnabledByDefault() {
    return false;
  }

  public @Nullable JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("non.ascii.identifiers.only.ascii"), this, "myAllowOnlyAscii");
  }

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder,
                                                     @NotNull LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {

      @Override
      public void visitJSElement(JSElement node) {
        // Identifiers that are, or sit inside, reference expressions are skipped here because
        // visitJSReferenceExpression checks them, so one name is not reported twice.
        if (node instanceof PsiNameIdentifierOwner) {
          final PsiElement identifier = ((PsiNameIdentifierOwner)node).getNameIdentifier();
          if (identifier != null && !(identifier instanceof JSReferenceExpression) &&
              !(identifier.getParent() instanceof JSReferenceExpression)) {
            checkIdentifier(identifier);
          }
        }
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        checkIdentifier(node.getReferenceNameElement());
      }

      @Override
      public void visitJSIndexedPropertyAccessExpression(JSIndexedPropertyAccessExpression node) {
        JSExpression expression = node.getIndexExpression();
        // Only quoted literals count, so obj["naïve"] is checked while obj[i] is not; the quotes
        // are part of the checked text but are not letters, so they do not change the verdict.
        if (expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isQuotedLiteral()) {
          checkIdentifier(expression);
        }
      }

      private void checkIdentifier(PsiElement identifier) {
        // Null covers a reference that has no name element.
        if (identifier == null || identifier instanceof JSReferenceExpression) return;
        String text = identifier.getText();
        // warnings already computed in this session, keyed by identifier text
        Map<String, String> cache = session.getUserData(WARNING_TEXTS);
        // A cache miss means the text has not yet produced a warning in this session, so Checker
        // runs again below.
        String warningDescription = cache == null ? null : cache.get(text);
        if (warningDescription != null) {
          warningDescription = warningDescription.isEmpty() ? null : warningDescription;
        }
        else {
          warningDescription = new Checker(myAllowOnlyAscii, text).process();
        }
        // Blank or whitespace-only text is never reported or cached; a warning is cached before
        // its problem is registered.
        if (!StringUtil.isEmptyOrSpaces(text) && warningDescription != null) {
          if (cache == null) {
            cache = new HashMap<>();
            session.putUserData(WARNING_TEXTS, cache);
          }
          cache.put(text, warningDescription);

          // The message wording follows the same option that Checker used to decide.
          holder.registerProblem(identifier, myAllowOnlyAscii
                                             ? JSBundle.message("non.ascii.identifiers.non.ascii.found", warningDescription)
                                             : JSBundle.message("non.ascii.identifiers.mixed.set", warningDescription));
        }
      }
    };
    return visitor;
  }

  /**
   * Holds its flags and result between the two scans, so each check creates a new instance for one
   * text.
   */
  private static class Checker {
    private final boolean myOnlyASCII;
    private final String myText;
    private boolean containNonAscii = false;
    /**
     * Set only for ASCII letters, so digits, underscores and $ never count as ASCII content.
     */
    private boolean containAscii = false;

    private StringBuilder myResult;

    Checker(boolean onlyASCII, String text) {
      myOnlyASCII = onlyASCII;
      myText = text;
    }


    private void iterateText(@NotNull Processor<Integer> processor) {
      // Steps by Character.charCount so that a surrogate pair is read as one code point and never
      // split.
      for (int i = 0; i < myText.length(); i += Character.charCount(myText.codePointAt(i))) {
        final int point = myText.codePointAt(i);
        if (!processor.process(point)) {
          break;
        }
      }
    }

    /**
     * Example: "café" has ASCII letters and é, so it is reported in both modes; "日本" has no ASCII
     * letters and is reported only in strict mode; "_x1" is never reported.
     */
    public String process() {
      iterateText(point -> {
        if (point < 128) {
          if (Character.isLetter(point)) containAscii = true;
        }
        else {
          containNonAscii = true;
        }
        // Returning false stops the scan as soon as a warning is certain.
        return !errorFound();
      });

      if (errorFound()) {
        myResult = new StringBuilder("<span>");
        iterateText(point -> {
          // Every code point from 128 upward is wrapped in a red span; all other characters are
          // copied unchanged.
          if (point >= 128) {
            myResult.append("<span style=\"color: red\">").append(Character.toChars(point)).append("</span>");
          }
          else {
            myResult.append(Character.toChars(point));
          }
          return true;
        });
      }

      // Null means the text gets no warning.
      return myResult == null ? null : myResult.toString();
    }

    private boolean errorFound() {
      // && binds tighter than ||, so this reads as (strict and any non-ASCII) or (ASCII letters
      // and non-ASCII).
      return myOnlyASCII && containNonAscii || containAscii && containNonAscii;
    }
  }
}
