/*
 * Decides when a TypeScript declaration can be renamed in place in the editor and builds the
 * renamer that does it. isAvailable requires the file, the caret token and the element to be
 * TypeScript, the caret's surroundings to be allowed, and the element to be of an accepted kind.
 * The renamer from createMemberRenamer proceeds only when the element's references are local, are
 * not searched, or turn out to be absent. It also edits quoted property names without their
 * quotes.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.resolve.JSReferenceUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSDefaultRenameProcessor;
import com.intellij.lang.javascript.refactoring.JSGetterSetterRenameUtil;
import com.intellij.lang.javascript.refactoring.rename.JSInplaceRenameHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMemberInplaceRenameHandler extends MemberInplaceRenameHandler {
  @Override
  protected boolean isAvailable(@Nullable PsiElement element, @NotNull Editor editor, @NotNull PsiFile file) {
    if (file instanceof JSFile && element != null && DialectDetector.isTypeScript(file)) {
      PsiElement context = file.findElementAt(editor.getCaretModel().getOffset());
      // When nothing is found at the caret offset, as at the very end of the file, the token just
      // before it is tried. At offset 0 there is nothing earlier, so the context stays null.
      if (context == null && editor.getCaretModel().getOffset() > 0) context = file.findElementAt(editor.getCaretModel().getOffset() - 1);

      // Besides the file, the token under the caret must itself be TypeScript; a null token also
      // ends the check here.
      boolean isTypeScriptContext = context != null && DialectDetector.isTypeScript(context);
      if (!isTypeScriptContext) return false;

      // The forbidden-context test is applied to the parent of the caret token, not to the token
      // itself.
      if (JSInplaceRenameHandler.isForbiddenContextForInplace(context.getParent())) return false;
      // Even for an accepted element, the editor setting for in-place variable rename can switch
      // this handler off.
      return elementIsAcceptable(element) && editor.getSettings().isVariableInplaceRenameEnabled();
    }
    return false;
  }

  /**
   * Fields with accessors, getters, setters and constructors are rejected before any accepting
   * branch is tried. Because && binds tighter than ||, each non-local-scope condition applies only
   * to the TypeScript variable or function test it sits beside.
   */
  private static boolean elementIsAcceptable(@Nullable PsiElement element) {
    return element != null &&
           !JSGetterSetterRenameUtil.isFieldWithAccessors(element) &&
           !JSGetterSetterRenameUtil.isGetterSetterFunction(element) &&
           (!(element instanceof JSFunction) || !((JSFunction)element).isConstructor()) &&
           (isClassOrInterfaceWithName(element) ||
            element instanceof TypeScriptVariable && !(element.getUseScope() instanceof LocalSearchScope) ||
            element instanceof TypeScriptFunction && !(element.getUseScope() instanceof LocalSearchScope) ||
            JSUtils.isMember(element) ||
            element instanceof ES6ImportExportSpecifierAlias ||
            element instanceof ES6ImportedBinding ||
            element instanceof JSField ||
            element instanceof TypeScriptImportStatement ||
            element instanceof TypeScriptModule && ((TypeScriptModule)element).isInternal());
  }

  private static boolean isClassOrInterfaceWithName(@NotNull final PsiElement element) {
    // A class or interface with a null name fails this test, though it may still pass another
    // branch of elementIsAcceptable.
    return element instanceof JSClass && ((JSClass)element).getName() != null;
  }

  @NotNull
  @Override
  protected MemberInplaceRenamer createMemberRenamer(@NotNull final PsiElement substituted,
                                                     @NotNull PsiNameIdentifierOwner originalElement,
                                                     @NotNull Editor editor) {
    final MemberInplaceRenamer renamer = new MemberInplaceRenamer(originalElement, substituted, editor) {
      @Override
      protected boolean acceptReference(PsiReference reference) {
        // Reference filtering is delegated to the shared rename processor with fixed flags and
        // substituted as the target element.
        return JSDefaultRenameProcessor.acceptReference(reference, false, true, substituted, true);
      }

      @Override
      public boolean performInplaceRename() {
        // A false result declines without calling the base implementation, so this renamer edits
        // nothing in that case.
        if (!checkNeedInplace()) return false;
        return super.performInplaceRename();
      }

      // Answers in this order: a local use scope allows in-place rename, searching dynamic
      // references refuses it, and not searching JavaScript references at all allows it. Otherwise
      // the answer depends on the references found in the JavaScript scope.
      private boolean checkNeedInplace() {
        if (substituted.getUseScope() instanceof LocalSearchScope) return true;
        if (JSDefaultRenameProcessor.getSearchDynamicReferences(substituted)) return false;
        if (!JSDefaultRenameProcessor.getSearchJavaScriptReferences(substituted)) return true;

        final SearchScope scope = JSDefaultRenameProcessor.getScope(substituted, JSDefaultRenameProcessor.ReferencesType.JS);
        // The cost shortcut needs a named element and a global scope, because
        // isCheapEnoughToSearch takes a GlobalSearchScope. Other cases fall through to the full
        // search below.
        if (substituted instanceof JSNamedElement && scope instanceof GlobalSearchScope) {
          final String name = ((JSNamedElement)substituted).getName();
          if (name != null) {
            PsiSearchHelper.SearchCostResult cheapEnough =
              PsiSearchHelper.getInstance(substituted.getProject()).isCheapEnoughToSearch(name, (GlobalSearchScope)scope,
                                                                                          substituted.getContainingFile(), null);
            // Too many occurrences of the name refuses in-place rename, and zero occurrences
            // allows it without searching. Any other cost result falls through to the search.
            if (cheapEnough == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) return false;
            if (cheapEnough == PsiSearchHelper.SearchCostResult.ZERO_OCCURRENCES) return true;
          }
        }

        // In-place rename is allowed only when the search finds no reference in the scope; the
        // first hit is enough to refuse.
        return ReferencesSearch.search(substituted, scope).findFirst() == null;
      }

      @NotNull
      @Override
      protected TextRange getRangeToRename(@NotNull PsiElement element) {
        // For a property signature with a quoted name such as 'foo': string, only foo is selected
        // for editing. Other string literals keep the default range.
        if (element.getNode().getElementType() == JSTokenTypes.STRING_LITERAL) {
          final PsiElement parent = element.getParent();
          if (parent instanceof JSRecordType.PropertySignature) {
            return JSReferenceUtil.getRangeWithoutQuotes(element);
          } else {
            return super.getRangeToRename(element);
          }
        }
        return super.getRangeToRename(element);
      }

      @NotNull
      @Override
      protected TextRange getRangeToRename(@NotNull PsiReference reference) {
        // Literal-key references likewise have their quotes excluded, so each usage edits the same
        // unquoted text as the declaration.
        if (reference instanceof JSTextReference && ((JSTextReference)reference).isLiteralKeyReference()) {
          return JSReferenceUtil.getRangeWithoutQuotes(reference.getElement());
        }
        return super.getRangeToRename(reference);
      }
    };
    return renamer;
  }
}
