/*
 * Embedded JavaScript as a stub-backed element: a static helper picks the dialect to parse it
 * with, and declaration lookup walks its direct source children in order, the way a file does,
 * stopping as soon as the processor asks to.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JavaScript embedded into another language, such as a script block of an HTML file or an
 * expression of a template. Its statements are a scope of their own, like a file.
 */
public class JSEmbeddedContentImpl extends JSStubElementImpl<JSEmbeddedContentStub> implements JSEmbeddedContent {
  /**
   * Built over a parsed tree node; the constructor below builds it from a stub.
   */
  public JSEmbeddedContentImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSEmbeddedContentImpl(@NotNull final JSEmbeddedContentStub stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  /**
   * The dialect embedded code is parsed with: the one the element type forces, the dialect of the
   * file around it, or the language level configured for the project.
   */
  @NotNull
  public static JSLanguageDialect getLanguageForParser(@NotNull final IElementType elementType,
                                                       @Nullable final PsiFile file,
                                                       @NotNull final Project project) {
    // The order sets the priority: a language forced by the element type wins over the surrounding
    // file, which wins over the project setting.
    if (elementType instanceof JSEmbeddedContentElementType) {
      final JSLanguageDialect forced = ((JSEmbeddedContentElementType)elementType).getForcedLanguage();
      if (forced != null) return forced;
    }
    // A null file, or a file whose dialect can't be told, falls through to the project's
    // configured language level.
    if (file != null) {
      final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(file);
      if (dialect != null) return dialect;
    }
    // The last step always yields a dialect, so the method never returns null.
    return JSRootConfiguration.getInstance(project).getLanguageLevel().getDialect();
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Children are visited in source order; the first child whose lookup returns false makes this
    // method return false too, so the caller stops as well.
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      // The child the lookup came from is skipped, as it has answered for itself; children that
      // are not source elements hold no declarations.
      if (child == lastParent || !(child instanceof JSSourceElement)) continue;
      // Null as lastParent tells the child that the lookup does not come from inside it.
      if (!child.processDeclarations(processor, state, null, place)) return false;
    }
    return true;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSEmbeddedContent(this);
    }
    else {
      // Visitors that are not JavaScript visitors get the generic callback.
      visitor.visitElement(this);
    }
  }
}
