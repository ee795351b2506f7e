package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolving names through the imports of the dialect of a place (the import handler of its
 * dialect).
 */
public final class JSImportHandlingUtil {
  private JSImportHandlingUtil() {
  }

  @NotNull
  private static JSImportHandler getImportHandler(@NotNull PsiElement context) {
    // The handler comes from the dialect of the element, so the element passed decides which
    // import rules apply.
    return JSDialectSpecificHandlersFactory.forElement(context).getImportHandler();
  }

  /**
   * The qualified name a type name stands for at the context (the name itself when nothing
   * changes it).
   */
  @Nullable
  public static String resolveTypeName(@Nullable String typeName, @NotNull PsiElement context) {
    // Null and "" are returned as they are, without asking the handler.
    if (StringUtil.isEmpty(typeName)) return typeName;
    JSTypeResolveResult result = getImportHandler(context).resolveTypeName(typeName, context);
    // When the handler finds nothing, the name is kept unchanged.
    return result != null ? result.getQualifiedName() : typeName;
  }

  /**
   * What an unqualified reference names through an import, or null.
   */
  @Nullable
  public static JSImportedElementResolveResult resolveTypeNameUsingImports(@NotNull JSReferenceExpression reference) {
    // Qualified references are never resolved through imports.
    if (reference.getQualifier() != null) return null;
    return getImportHandler(reference).resolveTypeNameUsingImports(reference);
  }

  /**
   * Offers the classes the imports of the scope bring in to the processor.
   *
   * @return false when the processor has stopped
   */
  public static boolean tryResolveImports(@NotNull PsiScopeProcessor processor, @NotNull PsiElement scope, @NotNull PsiElement place) {
    // A scope that is not named has nothing to import for; true lets processing go on.
    if (!(scope instanceof PsiNamedElement)) return true;
    // Uses the handler for the dialect of the place, not of the scope.
    return getImportHandler(place).importClass(processor, (PsiNamedElement)scope);
  }

  /**
   * The declarations the text of a type names at the source element.
   */
  @NotNull
  public static Collection<? extends PsiElement> resolveElementsByType(@NotNull JSType type, @NotNull PsiElement sourceElement) {
    // Box<string> names the declarations of Box
    if (type instanceof JSGenericTypeImpl) type = ((JSGenericTypeImpl)type).getType();
    String typeText = type.getResolvedTypeText();
    // An empty type text names nothing.
    if (StringUtil.isEmpty(typeText)) return Collections.emptyList();
    return getImportHandler(sourceElement).resolveObjectOrTypeName(typeText, sourceElement);
  }

  /**
   * The reference at the offset in the editor that resolves to nothing (a name to import).
   */
  @Nullable
  public static JSReferenceExpression findUnresolvedReferenceExpression(@NotNull Editor editor, @NotNull PsiFile file, int offset) {
    JSReferenceExpression reference = findReferenceAt(file, offset);
    // With the caret right after a name, the element at the offset is what follows it, so the
    // previous character is tried. At offset 0 there is no previous character.
    if (reference == null && offset > 0) reference = findReferenceAt(file, offset - 1);
    // A reference without a name is never offered.
    if (reference == null || reference.getReferenceName() == null) return null;
    // Any result counts as resolved; only a reference with no results is returned.
    return reference.multiResolve(false).length == 0 ? reference : null;
  }

  @Nullable
  private static JSReferenceExpression findReferenceAt(@NotNull PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    // Non-strict: the element itself is returned when it is a reference expression.
    return element != null ? PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class, false) : null;
  }
}
