// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.compiler;

import com.intellij.dupLocator.util.NodeFilter;
import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.handlers.MatchingHandler;
import com.intellij.structuralsearch.impl.matcher.handlers.SubstitutionHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks a search pattern and sets up its compiled form in the compile context.
 */
public class GlobalCompilingVisitor {
  private static final Pattern SUBSTITUTION = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)\\$");

  public enum OccurenceKind {LITERAL, COMMENT, CODE}

  private final CompileContext myContext;
  private final List<PsiElement> myLexicalNodes = new ArrayList<>();

  public GlobalCompilingVisitor(@NotNull CompileContext context) {
    myContext = context;
  }

  @NotNull
  public CompileContext getContext() {
    return myContext;
  }

  public void addLexicalNode(@NotNull PsiElement node) {
    myLexicalNodes.add(node);
  }

  /**
   * Gives the element the handler it needs: a pattern variable ($name$) gets a substitution handler.
   */
  public void handle(@NotNull PsiElement element) {
    String text = element.getFirstChild() == null ? element.getText() : null;
    if (text != null) {
      Matcher matcher = SUBSTITUTION.matcher(text);
      if (matcher.matches()) {
        setHandler(element, new SubstitutionHandler(matcher.group(1)));
      }
    }
  }

  public void setHandler(@NotNull PsiElement element, @NotNull MatchingHandler handler) {
    myContext.getPattern().setHandler(element, handler);
  }

  /**
   * For a text holding pattern variables ($name$), returns a handler for the first of them; null for plain text,
   * whose words are then added to those the searched files must hold.
   */
  @Nullable
  public MatchingHandler processPatternStringWithFragments(@NotNull String pattern, @NotNull OccurenceKind kind) {
    Matcher matcher = SUBSTITUTION.matcher(pattern);
    if (matcher.find()) {
      return new SubstitutionHandler(matcher.group(1));
    }
    for (String word : pattern.split("\\W+")) {
      if (!word.isEmpty()) {
        addFilesToSearchForGivenWord(word, true, kind, myContext);
      }
    }
    return null;
  }

  public static void addFilesToSearchForGivenWord(@NotNull String word,
                                                  boolean endTransaction,
                                                  @NotNull OccurenceKind kind,
                                                  @NotNull CompileContext compileContext) {
    // Both flags are ignored here and the word is only recorded; the platform uses the kind to
    // narrow the file search to code, comments or literals.
    compileContext.getWords().add(word);
  }

  public static void setFilter(@NotNull MatchingHandler handler, @NotNull NodeFilter filter) {
    handler.setFilter(filter);
  }
}
