/*
 * Chooses the JavaScript element a find-usages search starts from and wraps it in a handler, which
 * may also carry secondary elements to search. Highlighting requests get a plain handler at once.
 * Otherwise files are swapped for their main declaration or XML-backed class, and functions and
 * fields may be redirected to a super member. Prop types, shorthand properties, destructured
 * variables, ES6 constructors and TypeScript declaration mappings each get a tailored handler.
 * Declined or unresolved cases return NULL_HANDLER, while an element that cannot be searched gives
 * null.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.find.FindBundle;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.frameworks.react.JSXPropTypesUtil;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassFactory;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.typescript.psi.TypeScriptDeclarationMappings;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.ElementDescriptionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlFile;
import com.intellij.usageView.UsageViewTypeLocation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptFindUsagesHandlerFactory extends FindUsagesHandlerFactory {
  @Override
  public boolean canFindUsages(@NotNull PsiElement element) {
    return JavaScriptFindUsagesProvider.canFindUsages(element);
  }

  @Override
  public FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element, boolean forHighlightUsages) {
    // In-editor highlighting skips every substitution and dialog below and searches the element as
    // given.
    if (forHighlightUsages) {
      return new JavaScriptFindUsagesHandler(element);
    }

    // A file stands for its main declaration or XML-backed class when one exists; otherwise the
    // file itself is searched.
    if (element instanceof JSFileImpl) {
      JSNamedElement mainElement = ActionScriptResolveUtil.findMainDeclaredElement((JSFileImpl)element);
      if (mainElement != null) element = mainElement;
    } else if (element instanceof XmlFile) {
      final JSClass xmlBackedClass = (JSClass)XmlBackedJSClassFactory.getXmlBackedClass((XmlFile)element);
      if (xmlBackedClass != null) element = xmlBackedClass;
    }

    // checkSuperMember is given a dialog title and action verb. A null result ends the search with
    // NULL_HANDLER; otherwise the search moves to the returned member.
    if (element instanceof JSFunction || element instanceof JSField) {
      final JSQualifiedNamedElement superMember = JSSuperMemberUtil.checkSuperMember(
        (JSQualifiedNamedElement)element,
        FindBundle.message("find.usages.dialog.title"),
        FindBundle.message("find.super.method.warning.action.verb")
      );

      if (superMember == null) {
        return FindUsagesHandler.NULL_HANDLER;
      } else {
        element = superMember;
      }
    }

    // Checked on the element left after the substitutions above, not on the one passed in.
    if (!canFindUsages(element)) {
      return null;
    }

    if (element instanceof JSProperty) {
      // When a React prop types property maps to a prop definition, that definition is searched
      // alongside the property.
      JSImplicitElement propDef = JSXPropTypesUtil.substitutePropTypesPropDeclaration((JSProperty)element);
      if (propDef != null) {
        return new JavaScriptFindUsagesHandler(element, propDef);
      }
    }

    // For a shorthand property such as { a }, the extra element searched is whatever the value
    // reference resolves to. An unresolved value ends the search.
    if (element instanceof ES6Property && ((ES6Property)element).isShorthanded()) {
      final JSExpression value = ((ES6Property)element).getValue();
      if (value instanceof JSReferenceExpression) {
        final PsiElement resolved = ((JSReferenceExpression)value).resolve();

        if (resolved == null) return FindUsagesHandler.NULL_HANDLER;
        return new JavaScriptFindUsagesHandler(element, resolved);
      }
    }

    if (element instanceof JSVariable && element.getParent() instanceof JSDestructuringShorthandedProperty) {
      PsiReference reference = element.getParent().getReference();
      if (reference instanceof JSDestructuringPropertyReference) {
        PsiElement resolve = reference.resolve();
        if (resolve != null && canFindUsages(resolve)) {
          String resolveName = ElementDescriptionUtil.getElementDescription(resolve, UsageViewTypeLocation.INSTANCE);
          // Answer 0 switches the search to the destructuring initializer and answer 2 stops it.
          // Any other answer keeps the variable alone as the search target.
          final int ans = Messages.showYesNoCancelDialog(
            element.getProject(),
            JSBundle.message("javascript.find.usages.destructuring.target.dialog", resolveName),
            JSBundle.message("javascript.refactoring.searching.usages"),
            JSBundle.message("javascript.destructuring.initializer", resolveName),
            JSBundle.message("javascript.destructuring.variable.only"),
            Messages.CANCEL_BUTTON, Messages.getQuestionIcon()
            );
          if (ans == 0) {
            element = resolve;
          } else if (ans == 2) {
            return FindUsagesHandler.NULL_HANDLER;
          }
        }
      }
    }

    // Elements for which getES6ConstructorClass finds a class get a handler with text-occurrence
    // search turned off.
    if (ES6PsiUtil.getES6ConstructorClass(element) != null) {
      return new JavaScriptFindUsagesHandler(element) {
        @Override
        protected boolean isSearchForTextOccurrencesAvailable(@NotNull PsiElement psiElement, boolean isSingleFile) {
          return false;
        }
      };
    }

    // Declarations linked through TypeScript declaration mappings become secondary elements when
    // there are any.
    if (element instanceof JSQualifiedNamedElement) {
      Collection<JSQualifiedNamedElement> elements =
        TypeScriptDeclarationMappings.getInstance(element.getProject()).getDeclarationElements((JSQualifiedNamedElement)element);
      if (!elements.isEmpty()) {
        return new JavaScriptFindUsagesHandler(element, elements.toArray(PsiElement.EMPTY_ARRAY));
      }
    }

    return new JavaScriptFindUsagesHandler(element);
  }

  protected static class JavaScriptFindUsagesHandler extends FindUsagesHandler {
    /**
     * Secondary elements to search. The single-argument constructor sets this to null, which
     * getSecondaryElements turns into an empty array.
     */
    private final PsiElement[] myElements;

    public JavaScriptFindUsagesHandler(@NotNull PsiElement psiElement) {
      super(psiElement);
      myElements = null;
    }

    public JavaScriptFindUsagesHandler(PsiElement primary, PsiElement... secondary) {
      super(primary);
      myElements = secondary;
    }

    @Override
    protected boolean isSearchForTextOccurrencesAvailable(@NotNull PsiElement psiElement, boolean isSingleFile) {
      return true;
    }

    @NotNull
    @Override
    public FindUsagesOptions getFindUsagesOptions(@Nullable DataContext dataContext) {
      // Options are looked up in JavaScriptFindUsagesConfiguration by project and data context,
      // not kept on the handler.
      return JavaScriptFindUsagesConfiguration.getFindUsagesOptions(getProject(), dataContext);
    }

    @NotNull
    @Override
    public PsiElement[] getSecondaryElements() {
      return myElements != null ? myElements : PsiElement.EMPTY_ARRAY;
    }
  }
}
