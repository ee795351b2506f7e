// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

/**
 * A pattern on a PSI element, with conditions on its place in the tree.
 */
public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> extends ObjectPattern<T, Self> {
  protected PsiElementPattern(@NotNull Class<T> aClass) {
    super(aClass);
  }

  protected PsiElementPattern(@NotNull InitialPatternCondition<T> condition) {
    super(condition);
  }

  @NotNull
  public Self withParent(@NotNull Class<? extends PsiElement> parentClass) {
    return withSuperParent(1, parentClass);
  }

  @NotNull
  public Self withParent(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return withSuperParent(1, pattern);
  }

  @NotNull
  public Self withSuperParent(int level, @NotNull Class<? extends PsiElement> aClass) {
    return withSuperParent(level, new ObjectPattern.Capture<>(aClass));
  }

  /**
   * The element's ancestor that many levels up matches the pattern.
   */
  @NotNull
  public Self withSuperParent(int level, @NotNull ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("withSuperParent") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        PsiElement element = t;
        for (int i = 0; i < level && element != null; i++) {
          element = element.getParent();
        }
        return element != null && pattern.accepts(element, context);
      }
    });
  }

  /**
   * Some ancestor at most that many levels up matches the pattern.
   */
  @NotNull
  public Self withAncestor(int levelsUp, @NotNull ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("withAncestor") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        // Starts at the parent, so levelsUp 0 never matches and 2 tests parent and grandparent;
        // the IDE also tests the element itself, so there levelsUp 0 tests just the element.
        PsiElement element = t.getParent();
        for (int i = 0; i < levelsUp && element != null; i++, element = element.getParent()) {
          if (pattern.accepts(element, context)) return true;
        }
        return false;
      }
    });
  }

  /**
   * The element or one of its ancestors matches the pattern.
   */
  @NotNull
  public Self inside(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("inside") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        for (PsiElement element = t; element != null; element = element instanceof PsiFile ? null : element.getParent()) {
          if (pattern.accepts(element, context)) return true;
        }
        return false;
      }
    });
  }

  @NotNull
  public Self withElementType(@NotNull IElementType type) {
    return with(new PatternCondition<T>("withElementType") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return t.getNode() != null && t.getNode().getElementType() == type;
      }
    });
  }

  @NotNull
  public Self withName(@NotNull String name) {
    return with(new PatternCondition<T>("withName") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return t instanceof PsiNamedElement && name.equals(((PsiNamedElement)t).getName());
      }
    });
  }

  @NotNull
  public Self inFile(@NotNull ElementPattern<? extends PsiFile> filePattern) {
    return with(new PatternCondition<T>("inFile") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return filePattern.accepts(t.getContainingFile(), context);
      }
    });
  }

  @NotNull
  public Self withFirstChild(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("withFirstChild") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        PsiElement child = t.getFirstChild();
        return child != null && pattern.accepts(child, context);
      }
    });
  }

  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }

    public Capture(@NotNull InitialPatternCondition<T> condition) {
      super(condition);
    }
  }
}
