/*
 * Links a string literal holding an Ext JS xtype name to the element that defines that typedef.
 * Resolution unquotes the literal text, asks the typedef evaluator for the value of that name and
 * returns the value's source element if it is still valid. Completion walks every key of the
 * typedef stub index and offers only names whose indexed value carries the single '@' mark written
 * by markExtXType and checked by isExtXType. Rename and rebind leave the literal untouched, and a
 * name that does not resolve is reported as a warning that quotes the name.
 */
package com.intellij.lang.javascript.frameworks.extjs;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSTypedefIndex;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.validation.HighlightSeverityHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtXTypeReference implements PsiReference, HighlightSeverityHolder,
                                          EmptyResolveMessageProvider {
  public static final String EXT_XTYPE_PROPERTY = "xtype";
  /**
   * Stored as the additional data of a typedef index value; isExtXType accepts only data that is
   * exactly this one character.
   */
  private static final char EXT_XTYPE_TYPEDEF_MARK = '@';

  @NotNull
  private final JSLiteralExpression myStringLiteral;

  public ExtXTypeReference(@NotNull final JSLiteralExpression stringLiteral) {
    myStringLiteral = stringLiteral;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return myStringLiteral;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    // Only the value part of the literal is covered, so the quotes stay outside the reference; for
    // 'panel' the range is 1 to 6.
    return ElementManipulators.getValueTextRange(myStringLiteral);
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    // Unquoting lets 'panel' and "panel" both look up the same typedef name panel.
    final String typeName = StringUtil.unquoteString(myStringLiteral.getText());
    final JSType typedefValue = JSTypeEvaluateManager.getTypedefValue(myStringLiteral, typeName);
    final JSTypeSource typeSource = typedefValue != null ? typedefValue.getSource() : null;
    final PsiElement element = typeSource != null ? typeSource.getSourceElement() : null;
    // Null comes back when there is no typedef value, no source, no source element, or an element
    // that is no longer valid, so a deleted definition is never returned.
    return element != null && element.isValid() ? typeSource.getSourceElement() : null;
  }


  @NotNull
  @Override
  public String getCanonicalText() {
    return StringUtil.unquoteString(myStringLiteral.getText());
  }

  @Override
  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    // The literal is not changed, so renaming the target leaves the xtype string as it was;
    // bindToElement below does the same.
    return null;
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    return null;
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    // Compares by identity with a fresh resolve, so each call repeats the typedef lookup.
    return resolve() == element;
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    final List<String> extXTypes = new ArrayList<String>();

    // Keys come from the whole project index; the resolve scope below then limits which elements
    // are read for each key.
    final Collection<String> allTypedefs = StubIndex.getInstance().getAllKeys(JSTypedefIndex.KEY, myStringLiteral.getProject());
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(myStringLiteral);

    // The label lets the inner loops jump straight to the next type name once it is added, so each
    // name appears at most once even when several elements or pairs match it.
    allElements:
    for (String typeName : allTypedefs) {

      for (JSElement jsElement : StubIndex.getElements(JSTypedefIndex.KEY, typeName, myStringLiteral.getProject(), scope, JSElement.class)) {

        // These assertions expect every element in the typedef index to carry indexing data with
        // at least one typedef; they are only checked when assertions are enabled.
        assert jsElement instanceof JSImplicitElementProvider;
        final JSElementIndexingData indexingData = ((JSImplicitElementProvider)jsElement).getIndexingData();
        assert indexingData != null;

        final Collection<Pair<String,String>> typedefs = indexingData.getTypedefs();

        assert typedefs != null && !typedefs.isEmpty();

        for (Pair<String, String> p : typedefs) {
          // One element may declare several typedefs, so only the pair whose name equals the
          // current key is tested for the xtype mark.
          if (StringUtil.equals(typeName, p.first)) {
            if (p.second != null && isExtXType(p.second)) {
              extXTypes.add(typeName);

              continue allElements;
            }
          }
        }
      }
    }

    return extXTypes.toArray();
  }

  @Override
  public boolean isSoft() {
    // A hard reference, so an unresolved name is a problem, shown at the warning severity below.
    return false;
  }

  @NotNull
  @Override
  public HighlightSeverity getUnresolvedReferenceSeverity() {
    return HighlightSeverity.WARNING;
  }

  @NotNull
  public String getUnresolvedMessagePattern() {
    return JSBundle.message("js.frameworks.sencha.xtype.not.found", StringUtil.unquoteString(myStringLiteral.getText()));
  }

  public static boolean isExtXType(@NotNull final String typeValue) {
    // A value built by markExtXType has "@" as its additional data and passes; a value with no
    // additional data, or with data longer than one character, fails.
    final String additionalData = JSTypedefIndex.getAdditionalDataByIndexValue(typeValue);
    return additionalData != null &&
           additionalData.length() == 1 &&
           additionalData.charAt(0) == EXT_XTYPE_TYPEDEF_MARK;
  }

  @NotNull
  static String markExtXType(@NotNull final String typeValue) {
    // Counterpart of isExtXType: appends the '@' mark as additional data to a typedef index value.
    return JSTypedefIndex.addAdditionalData(typeValue, String.valueOf(EXT_XTYPE_TYPEDEF_MARK));
  }
}
