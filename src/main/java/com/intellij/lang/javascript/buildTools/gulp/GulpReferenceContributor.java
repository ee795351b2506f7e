/*
 * Turns quoted string literals that GulpfilePsiStructure recognises as task dependencies into soft
 * references to gulp tasks. DEPENDENCY_PLACE selects those literals, and the provider attaches one
 * GulpTaskReference to each. A reference resolves by unquoting its literal and asking the file's
 * GulpfilePsiStructure for the task's call expression. Rename rewrites only the text between the
 * quotes, and completion offers the structure's task names.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.gulp.codeInsight.GulpfilePsiStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"ConstantConditions", "AnonymousInnerClassMayBeStatic"})
public class GulpReferenceContributor extends PsiReferenceContributor {
  // Matches only quoted literals in a JavaScript file that the gulpfile structure classifies as a
  // dependency.
  private static final ElementPattern<JSLiteralExpression> DEPENDENCY_PLACE =
    PlatformPatterns.psiElement(JSLiteralExpression.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, PsiElement context) {
        if (element instanceof JSLiteralExpression) {
          JSLiteralExpression literal = (JSLiteralExpression)element;
          if (literal.isQuotedLiteral()) {
            // The file check comes first, so isDependency only sees literals from JavaScript
            // files.
            JSFile jsFile = getJSFile(literal);
            return jsFile != null && GulpfilePsiStructure.isDependency(literal);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        // Accepting every class leaves all filtering to isAcceptable.
        return true;
      }
    }));

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(DEPENDENCY_PLACE, new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement,
                                                   @NotNull ProcessingContext processingContext) {
        JSLiteralExpression literal = ObjectUtils.tryCast(psiElement, JSLiteralExpression.class);
        // The cast and quote check are repeated because the provider receives a plain PsiElement.
        return literal != null && literal.isQuotedLiteral()
               ? new PsiReference[]{new GulpTaskReference(literal)}
               : PsiReference.EMPTY_ARRAY;
      }
    });
  }

  @Nullable
  private static JSFile getJSFile(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    PsiFile psiFile = element.getContainingFile();
    // getOriginalFile maps a copy, such as the one used during completion, back to the file it
    // came from, so the structure is built from the real file.
    return psiFile != null ? ObjectUtils.tryCast(psiFile.getOriginalFile(), JSFile.class) : null;
  }

  private static class GulpTaskReference implements PsiReference {
    private final JSLiteralExpression myDependency;

    GulpTaskReference(@NotNull JSLiteralExpression dependency) {
      myDependency = dependency;
    }

    @NotNull
    @Override
    public PsiElement getElement() {
      return myDependency;
    }

    @NotNull
    @Override
    public TextRange getRangeInElement() {
      int length = myDependency.getTextLength();
      // The range excludes the quotes, e.g. 'build' has length 7 and gives range 1 to 6 covering
      // build; literals shorter than two characters use their whole text.
      return length < 2 ? new TextRange(0, length) : new TextRange(1, length - 1);
    }

    @Nullable
    @Override
    public PsiElement resolve() {
      JSFile jsFile = getJSFile(myDependency);
      if (jsFile != null) {
        GulpfilePsiStructure structure = GulpfilePsiStructure.get(jsFile);
        // The lookup uses the literal's unquoted text, the same name that getCanonicalText
        // returns.
        JSCallExpression callExpr = structure.getPsiByName(StringUtil.unquoteString(myDependency.getText()));
        if (callExpr != null) {
          JSExpression[] arguments = callExpr.getArguments();
          if (arguments.length > 0) {
            // The target is the call's first argument rather than the call itself; a call with no
            // arguments resolves to nothing.
            return arguments[0];
          }
        }
      }
      return null;
    }

    @NotNull
    @Override
    public String getCanonicalText() {
      return getRangeInElement().substring(myDependency.getText());
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      ElementManipulator<JSLiteralExpression> elementManipulator = ElementManipulators.getManipulator(myDependency);
      if (elementManipulator != null) {
        // Only the inner range is replaced, so the literal keeps its quotes after a rename.
        return elementManipulator.handleContentChange(myDependency, getRangeInElement(), newElementName);
      }
      throw new IncorrectOperationException("Cannot handleElementRename for " + myDependency.getClass());
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      if (element instanceof JSLiteralExpression) {
        JSLiteralExpression literal = (JSLiteralExpression)element;
        if (literal.isQuotedLiteral()) {
          // Binding to another quoted literal amounts to renaming this one to that literal's
          // unquoted text.
          return handleElementRename(StringUtil.unquoteString(literal.getText()));
        }
      }
      throw new IncorrectOperationException("Cannot bindToElement(class: " + element.getClass() + ")");
    }

    @Override
    public boolean isReferenceTo(@NotNull PsiElement element) {
      // The check relies on resolve, so a dependency whose task is not found matches no element.
      return myDependency.getManager().areElementsEquivalent(resolve(), element);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
      JSFile jsFile = getJSFile(myDependency);
      if (jsFile == null) {
        return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
      }
      GulpfilePsiStructure structure = GulpfilePsiStructure.get(jsFile);
      // Completion offers every task name the structure finds in the same file.
      return ArrayUtilRt.toStringArray(structure.getTasks());
    }

    @Override
    public boolean isSoft() {
      // Being soft, an unknown task name is not highlighted as an unresolved reference.
      return true;
    }
  }
}
