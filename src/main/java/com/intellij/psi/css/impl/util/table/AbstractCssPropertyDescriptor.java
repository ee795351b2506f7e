/*
 * Provides a base CSS property descriptor whose metadata getters return empty or neutral defaults,
 * while every value-related query walks the tree returned by the abstract getValue() with
 * CssTableValueVisitor implementations. For completion, getVariants builds a list of the
 * declaration's terms with buildContextPath and extractCssTermList, narrows the candidate value
 * nodes term by term through chained CssCompletionContext objects, and then flattens the survivors
 * into lookup objects with gatherVariants. getAllVariants caches its result in a field, and
 * allowsIntegerWithoutSuffix reads that cached list.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.css.util.CssConstants;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssPropertyInfo;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.descriptor.BrowserVersion;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssMediaGroup;
import com.intellij.psi.css.descriptor.value.CssNullValue;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.impl.util.completion.CssSuffixUserLookup;
import com.intellij.psi.css.impl.util.completion.CssUserLookupBase;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;

import icons.CssIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCssPropertyDescriptor implements CssPropertyDescriptor {

  @NonNls
  private static final String EMPTY_STRING = "";

  /**
   * Filled lazily on the first getAllVariants call and never reset, so later changes to the value
   * tree are not reflected.
   */
  private Object[] myCachedVariants;

  @Override
  public boolean isInherited() {
    return getInherited();
  }

  @Override
  @NotNull
  public CssMediaGroup[] getMediaGroups() {
    return CssConstants.DEFAULT_MEDIA_GROUPS;
  }

  @Override
  @Nullable
  public String getInitialValue() {
    // The default is an empty string rather than null, even though the method is declared
    // nullable.
    return EMPTY_STRING;
  }

  @Override
  @NotNull
  public String getPercentageValue() {
    return EMPTY_STRING;
  }

  @Override
  @NotNull
  public String getAppliesToValue() {
    return EMPTY_STRING;
  }

  @Override
  @NotNull
  public String getDescription() {
    return EMPTY_STRING;
  }

  public boolean isValidValue(@NotNull PsiElement element) {
    // Validation is delegated entirely to the value tree; the descriptor itself adds no checks.
    return getValue().isValueBelongs(element);
  }

  @NotNull
  public BrowserVersion[] getBrowsers() {
    return BrowserVersion.EMPTY_ARRAY;
  }

  public boolean isAllowedInContextType(@NotNull CssContextType contextType) {
    return true;
  }

  @NotNull
  public String getId() {
    return getPropertyName();
  }

  @Override
  @NotNull
  public String getPresentableName() {
    return getId();
  }

  @Override
  @NotNull
  public CssElementDescriptor.CssVersion getCssVersion() {
    return CssElementDescriptor.CssVersion.UNKNOWN;
  }

  @Override
  @NotNull
  @Deprecated
  public abstract CssPropertyValue getValue();

  @Override
  @NotNull
  public PsiElement[] getDeclarations(final PsiElement context) {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public boolean is4ValueProperty() {
    // A one-element array lets the anonymous visitor set the flag from inside its callback.
    final boolean[] result = {false};

    // The recursive visitor reaches nested values, so a single node anywhere in the tree with a
    // max count of 4 makes the result true.
    getValue().accept(new CssTableValueVisitor.Recursive() {
      public void visitValue(@NotNull CssTableValue value) {
        if (4 == value.getMaxCount()) result[0] = true;
      }
    });

    return result[0];
  }

  @Override
  public CssPropertyValue getReferencedPropertyValue(@NotNull final String name) {
    final CssPropertyValue[] result = {null};

    // Every matching node overwrites result[0], so the last match in visit order wins; the result
    // is null when no node carries that ref name.
    getValue().accept(new CssTableValueVisitor.Recursive<CssPropertyValueImpl>() {
      @Override
      public void visitValue(@NotNull CssPropertyValueImpl value) {
        final String refName = value.getRefName();
        if (refName != null && refName.equals(name)) {
          result[0] = value;
        }
      }
    });
    return result[0];
  }

  @Override
  public boolean allowsIntegerWithoutSuffix() {
    // The result is true as soon as a user lookup with an empty suffix is found. Otherwise it is
    // false if any suffixed lookup was seen, and true when there are no lookups at all. For
    // example, only a suffix lookup gives false, while an empty variant list gives true.
    final Object[] variants = getAllVariants();
    boolean containsValuesWithSuffix = false;
    for (Object each : variants) {
      // This branch is tested first, so a CssSuffixUserLookup always counts as suffixed and its
      // getSuffix value is never consulted.
      if (each instanceof CssSuffixUserLookup) {
        containsValuesWithSuffix = true;
      }
      else if (each instanceof CssUserLookupBase) {
        if (StringUtil.isNotEmpty(((CssUserLookupBase)each).getSuffix())) {
          containsValuesWithSuffix = true;
        }
        else {
          return true;
        }
      }
    }
    return !containsValuesWithSuffix;
  }

  @Override
  public Object[] getAllVariants() {
    if (myCachedVariants == null) {
      final List<Object> result = new ArrayList<Object>();

      getValue().accept(new CssTableValueVisitor.Recursive() {
        void visitValue(@NotNull CssTableValue value) {
          final Object v = value.getValue();

          // Group nodes and null values are skipped. The contains check removes duplicates while
          // keeping first-seen order, at a linear cost per addition.
          if (!value.isGroup() && v != null && !result.contains(v)) result.add(v);
        }
      });

      myCachedVariants = ArrayUtil.toObjectArray(result);
    }
    return myCachedVariants;
  }

  @Override
  @Nullable
  public String[] getRefNames() {
    final Set<String> result = new HashSet<String>();
    // This visitor is not recursive by itself: it descends into group children by hand, stops at
    // reference values, and collects their ref names instead.
    getValue().accept(new CssTableValueVisitor<CssPropertyValueImpl>() {
      @Override
      public void visit(@NotNull CssPropertyValueImpl value) {
        if (value.isGroup() && !(value instanceof CssReferencePropertyValue)) {
          for (CssPropertyValue each : value.getChildren()) {
            each.accept(this);
          }
        }
        if (value instanceof CssReferencePropertyValue) {
          final String refName = value.getRefName();
          if (refName != null) result.add(refName);
        }
      }
    });
    // The method returns null, not an empty array, when no references exist.
    return result.isEmpty() ? null : ArrayUtilRt.toStringArray(result);
  }


  @Override
  @NotNull
  public Object[] getVariants(@NotNull PsiElement contextElement) {
    // Because strict is false, the path ends with a null entry that stands for the position being
    // completed.
    List<PsiElement> elements = buildContextPath(contextElement, false);

    List<CssPropertyValue> variants = Collections.singletonList(getValue());

    CssCompletionContext completionContext = null;

    final int currentElementOffset = contextElement.getTextOffset();
    // The context element may belong to a completion copy of the file, so the caret's leaf is
    // looked up in the original file at the same offset.
    PsiElement position = contextElement.getContainingFile().getOriginalFile().findElementAt(currentElementOffset);

    // At the end of the file the offset can fall past the last token, so the lookup is retried one
    // character earlier.
    if (position == null && currentElementOffset > 0) {
      position = contextElement.getContainingFile().getOriginalFile().findElementAt(currentElementOffset - 1);
    }

    if (position == null) {
      return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
    }


    for (PsiElement element : elements) {
      final List<CssPropertyValue> tempVariants = new ArrayList<CssPropertyValue>();

      final boolean current = element == position.getParent();
      // Each context is chained to the previous one, which lets the value tree see the terms
      // already typed before this one.
      completionContext = CssCompletionContext.createContext(element, completionContext, current);

      // Once the whole value reports it is completed, tempVariants stays empty and the next
      // iterations get no candidates.
      if (!getValue().isCompleted(completionContext)) {
        for (CssPropertyValue each : variants) {

          tempVariants.addAll(each.getVariants(completionContext, contextElement));
        }

        // If narrowing yields nothing, the search restarts from the root value, so one unmatched
        // term does not empty the suggestion list.
        if (tempVariants.isEmpty()) {
          tempVariants.addAll(getValue().getVariants(completionContext, contextElement));
        }
      }
      variants = tempVariants;
      // The loop stops at the caret's term; any terms after it do not affect the suggestions.
      if (current) break;
    }


    // The array store requires every candidate to be a CssPropertyValueImpl; any other
    // implementation would raise ArrayStoreException.
    return gatherVariants(contextElement, variants.toArray(new CssPropertyValueImpl[variants.size()]));
  }

  /**
   * Only complete nodes contribute. Reference nodes delegate to the referenced descriptor's
   * getVariants with the same context, and dynamic variants replace a node's static children or
   * value. The HashSet removes duplicates, but the order of the returned array is unspecified.
   */
  protected static Object[] gatherVariants(final PsiElement context, CssPropertyValueImpl... variants) {
    final Set<Object> result = new HashSet<Object>();
    CssTableValueVisitor visitor = new CssTableValueVisitor<CssPropertyValueImpl>() {
      @Override
      public void visit(@NotNull CssPropertyValueImpl value) {
        if (value.isComplete()) {
          if (value instanceof CssReferencePropertyValue) {
            final CssPropertyDescriptor descriptor = ((CssReferencePropertyValue) value).getRefDescriptor();
            result.addAll(Arrays.asList(descriptor.getVariants(context)));
          }
          else if (value.isGroup()) {
            if (addDynamicVariants(value, result, context)) return;

            for (CssPropertyValue each : value.getChildren()) {
              each.accept(this);
            }
          }
          else {
            if (addDynamicVariants(value, result, context)) return;
            if (value.getValue() != null) result.add(value.getValue());
          }
        }
      }
    };
    for (CssPropertyValueImpl variant : variants) {
      variant.accept(visitor);
    }
    return ArrayUtil.toObjectArray(result);
  }

  /**
   * A true return tells the caller that dynamic variants were found and the node's static
   * suggestions must be skipped.
   */
  private static boolean addDynamicVariants(final CssPropertyValueImpl value, final Set<Object> result, final PsiElement context) {
    final List<? extends CssPropertyValue> dynamicVariants = value.getDynamicVariants(context);
    for (CssPropertyValue propertyValue : dynamicVariants) {
      result.add(propertyValue.getValue());
    }
    return !dynamicVariants.isEmpty();
  }

  protected static List<PsiElement> buildContextPath(@NotNull PsiElement context, final boolean strict) {
    // When the context sits inside a term, the term itself is used, so it can be compared by
    // identity with the term list's children.
    final PsiElement psi = context.getParent() instanceof CssTerm ? context.getParent() : context;
    final PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(psi);

    final CssTermList termList = extractCssTermList(context);

    final LinkedList<PsiElement> result = new LinkedList<PsiElement>();
    if (termList != null) {
      for (PsiElement each : termList.getChildren()) {
        // The term being completed is left out, matched against its original element so copies in
        // the completion file still compare equal.
        if (each instanceof CssTerm && originalElement != each) result.add(each);
      }
    }

    if (!strict) {
      result.add(null);
    }
    return result;
  }

  @Nullable
  protected static CssTermList extractCssTermList(final PsiElement context) {
    // If the element is not inside a declaration, this walks back through previous siblings at the
    // same level to find one, for example when the caret follows a declaration.
    PsiElement originalElement = PsiUtilCore.getOriginalElement(context, PsiElement.class);
    PsiElement declaration = PsiTreeUtil.getParentOfType(originalElement, CssDeclaration.class, false);
    if (declaration == null) {
      while (originalElement != null && !(originalElement instanceof CssDeclaration)) originalElement = originalElement.getPrevSibling();
      declaration = originalElement;
    }
    if (declaration != null) {
      // The first CssTermList child is returned, or null when the declaration has none.
      return PsiTreeUtil.getChildOfType(declaration, CssTermList.class);
    }
    return null;
  }

  @Nullable
  public Icon getIcon() {
    return CssIcons.Property;
  }


  @Override
  public String toString() {
    return getPropertyName();
  }

  @Override
  @NotNull
  public String[] expand(@NotNull CssDeclaration declaration) {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  @Override
  public PsiElement[] getShorthandPsiValue(@NotNull CssDeclaration decl, @NotNull final String propertyName) {
    return PsiElement.EMPTY_ARRAY;
  }



  @NotNull
  public CssPropertyInfo[] getInfos() {
    return CssPropertyInfo.EMPTY_ARRAY;
  }

  @Override
  @NotNull
  public String toCanonicalName(@NotNull String propertyName) {
    return propertyName;
  }

  @Nullable
  public String getDocumentationString(@Nullable final PsiElement context) {
    return null;
  }

  @NotNull
  public String getElementTypeName() {
    return CssBundle.message("css.property.name");
  }

  @Override
  @Nullable
  public String getSpecificationUrl() {
    return null;
  }

  @Override
  @NotNull
  public CssContextType[] getAllowedContextTypes() {
    return CssContextType.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public CssValueDescriptor getValueDescriptor() {
    // A new CssNullValue is created on every call.
    return new CssNullValue();
  }
}
