/*
 * Supplies completion variants for a font-family CSS property. getVariants reads the declaration's
 * term list and merges three sources of names: font families from the project's CSS index, font
 * packs from the same index, and fonts installed on the machine. It drops names that the internal
 * generic-family value already provides as strings and wraps each remaining name as a lookup
 * value. Names with spaces get an insert handler that adds quotes, using a quote character that
 * avoids clashing with an enclosing double-quoted host. Whether 'inherit' is offered depends on
 * whether the value list ends with a comma.
 */
package com.intellij.psi.css.impl.util.table;

import com.google.common.collect.Sets;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssPropertyInfo;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.stubs.index.CssIndexUtil;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.index.CssIndex;
import com.intellij.psi.css.index.CssIndexValue;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Processor;

import java.awt.GraphicsEnvironment;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CssFontFamilyDescriptor extends CssPropertyDescriptorImpl {

  /**
   * Generic font-family values. Their string values are excluded from the discovered names, and
   * the value itself is still passed to gatherVariants.
   */
  private final CssPropertyValueImpl myInternalValue = CssExpandedValue.createGenericFontFamilyValue();

  public CssFontFamilyDescriptor(@NotNull String propertyName, @NotNull CssPropertyInfo[] infos) {
    super(propertyName, infos);
  }

  @Override
  public void setValue(@NotNull CssPropertyValueImpl value) {
    super.setValue(value);
  }

  @NotNull
  @Override
  public Object[] getVariants(@NotNull PsiElement contextElement) {
    // When the element is not inside a declaration, or the declaration has no value, getVariants
    // returns an empty array.
    CssDeclaration cssDeclaration = PsiTreeUtil.getParentOfType(contextElement, CssDeclaration.class);
    CssTermList termList = cssDeclaration != null ? cssDeclaration.getValue() : null;

    if (termList != null) {
      boolean lastComma = false;
      final PsiElement[] children = termList.getChildren();
      // Scans children backwards and stops at the last term, so lastComma is true only when a
      // comma leaf follows every term. For example, in "Arial, |" the user is starting the next
      // family.
      for (int i = children.length - 1; i >= 0; i--) {
        if (children[i] instanceof CssTerm) break;
        if (children[i] instanceof LeafElement && ",".equals(children[i].getText())) {
          lastComma = true;
          break;
        }
      }

      final Set<String> exclude = new HashSet<>();
      final CssPropertyValueImpl internalValue = getInternalValue();
      for (CssPropertyValue value : internalValue.getChildren()) {
        final Object excludeValue = value.getValue();
        if (excludeValue instanceof String) {
          exclude.add((String)excludeValue);
        }
      }

      final CssFontFamilyValue fontFamilyValue = new CssFontFamilyValue();
      boolean wrappedWithDoubleQuote = false;
      // Outside a stylesheet file, such as CSS in a markup attribute, a double quote just before
      // the topmost CSS element means inserted names must use single quotes, or they would close
      // the host string.
      if (!(contextElement.getContainingFile() instanceof StylesheetFile)) {
        CssElement topmostParentOfType = PsiTreeUtil.getTopmostParentOfType(contextElement, CssElement.class);
        if (topmostParentOfType != null) {
          PsiElement prev = PsiTreeUtil.prevVisibleLeaf(topmostParentOfType);
          wrappedWithDoubleQuote = prev != null && StringUtil.endsWithChar(prev.getText(), '"');
        }
      }
      // The same rule applies to injected CSS whose host text starts and ends with a double quote.
      PsiLanguageInjectionHost injectionHost = InjectedLanguageUtil.findInjectionHost(contextElement);
      if (injectionHost != null && StringUtil.startsWithChar(injectionHost.getText(), '"') && StringUtil.endsWithChar(injectionHost.getText(), '"')) {
        wrappedWithDoubleQuote = true;
      }
      final String quote = wrappedWithDoubleQuote ? "'" : "\"";

      // The set merges duplicates across the three sources by exact text, so names differing only
      // in case stay separate here.
      final Set<String> fontNames = new HashSet<>();
      Collections.addAll(fontNames, getPopularFontFamilies(contextElement, termList));
      Collections.addAll(fontNames, getPopularFontPacks(termList));
      Collections.addAll(fontNames, getSystemFontFamilies());

      for (String s : fontNames) {
        if (!exclude.contains(s)) {
          fontFamilyValue.addChild(createPropertyValue(quote, s));
        }
      }

      // After a trailing comma only more families are offered; otherwise 'inherit' is added as one
      // more variant.
      if (lastComma) { // continue
        return gatherVariants(contextElement, fontFamilyValue, internalValue);
      } else { // should be finished by 'inherit'
        return gatherVariants(contextElement, fontFamilyValue, internalValue, new CssPropertyValueImpl("inherit"));
      }
    }
    return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
  }

  public static String[] getSystemFontFamilies() {
    // In unit test mode no installed fonts are returned, so results do not depend on the machine.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
      return graphicsEnvironment.getAvailableFontFamilyNames();
    }
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  private static CssPropertyValueImpl createPropertyValue(final String quote, String fontName) {
    LookupElementBuilder builder = LookupElementBuilder.create(fontName).withLookupString(StringUtil.toLowerCase(fontName));
    // Only names with a space and no quote or comma get quoted. For example, "Times New Roman" is
    // wrapped, while "Arial" is inserted as is.
    if (StringUtil.containsChar(fontName, ' ') && !StringUtil.containsAnyChar(fontName, "'\",")) {
      LookupElementBuilder v = builder.withInsertHandler(new InsertHandler<LookupElement>() {
              @Override
              public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
                final Document document = context.getDocument();
                // The closing quote goes in at the caret before the opening quote at the start, so
                // the caret offset is still valid. Trace: start 10, caret 15 gives a closing quote
                // at 15, then an opening quote at 10 moves it to 16. The caret at 17 lands just
                // past it.
                int offset = context.getEditor().getCaretModel().getOffset();
                document.insertString(offset, quote);
                int startOffset = context.getStartOffset();
                document.insertString(startOffset, quote);

                context.getEditor().getCaretModel().moveToOffset(offset + 2);
                // Committing makes the PSI reflect the inserted quotes.
                PsiDocumentManager.getInstance(context.getProject()).commitDocument(document);
              }
            });
      return new CssPropertyValueImpl(v);
    }
    return new CssPropertyValueImpl(builder);
  }

  /**
   * Collects indexed font-family names in the completion scope. It skips names already used in the
   * term list, compared lowercased and unquoted, and names that the typed value starts with.
   */
  public static String[] getPopularFontFamilies(PsiElement context, @NotNull CssTermList termList) {
    Set<String> values = new HashSet<String>();
    for (PsiElement child : termList.getChildren()) {
      // During completion the tree is a copy, so the original element gives the text of the real
      // file.
      final PsiElement originalChild = CompletionUtil.getOriginalElement(child);
      if (originalChild instanceof CssTerm) {
        final String text = originalChild.getText();
        if (text != null) {
          values.add(StringUtil.toLowerCase(StringUtil.unquoteString(text)));
        }
      }
    }

    final String currentValue = getCurrentValue(context);

    final Set<String> result = Sets.newHashSet();
    Processor<String> collectProcessor = s -> {
      final CssIndexValue type = CssIndexValue.keyType(s);
      if (type == CssIndexValue.FONT_FAMILY) {
        final String key = CssIndexValue.realKey(s);
        final String keyLowerCase = StringUtil.toLowerCase(key);
        if (!values.contains(keyLowerCase)) {
          // Skips empty keys and keys that prefix the current typed value. For example, typed
          // "Arial" hides "Arial" and "Ari".
          if (!key.isEmpty() && !(currentValue != null && StringUtil.toLowerCase(currentValue).startsWith(keyLowerCase))) {
            // The capitalized spelling wins. For "arial" then "Arial", "arial" is removed and
            // "Arial" added. For "Arial" then "arial", the lowercase key is skipped because
            // "Arial" is present.
            result.remove(StringUtil.decapitalize(key));
            if (!result.contains(StringUtil.capitalize(key))) {
              result.add(key);
            }
          }
        }
      }
      // Returning true lets processing continue through every key.
      return true;
    };
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(termList);
    CssIndexUtil.processKeysInScope(CssIndex.CSS_INDEX, termList.getProject(), scope, collectProcessor);

    return ArrayUtilRt.toStringArray(result);
  }

  /**
   * Collects indexed font-pack names, hiding packs that the whole trimmed text of the original
   * term list starts with. There is no case merging here.
   */
  public static String[] getPopularFontPacks(@NotNull CssTermList termList) {
    final CssTermList originalTermList = (CssTermList)CompletionUtil.getOriginalElement(termList);
    // With no original term list the prefix is empty, and only empty keys would match it, and
    // those are already skipped.
    final String currentValue = originalTermList != null ? originalTermList.getText().trim() : "";

    final Set<String> result = Sets.newHashSet();
    Processor<String> collectProcessor = s -> {
      final CssIndexValue type = CssIndexValue.keyType(s);
      if (type == CssIndexValue.FONT_FAMILY_PACK) {
        final String key = CssIndexValue.realKey(s);
        final String keyLowerCase = StringUtil.toLowerCase(key);
        if (!key.isEmpty() && !StringUtil.toLowerCase(currentValue).startsWith(keyLowerCase)) {
          result.add(key);
        }
      }
      return true;
    };
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(termList);
    CssIndexUtil.processKeysInScope(CssIndex.CSS_INDEX, termList.getProject(), scope, collectProcessor);

    return ArrayUtilRt.toStringArray(result);
  }

  /**
   * Returns the string content for a CSS string and the text for an identifier leaf. For anything
   * else it returns null, which turns off prefix filtering in getPopularFontFamilies.
   */
  private static String getCurrentValue(PsiElement context) {
    final String currentValue;
    if (context instanceof CssString) {
      currentValue = ((CssString)context).getValue();
    } else {
      if (context instanceof LeafElement && ((LeafElement)context).getElementType() == CssElementTypes.CSS_IDENT) {
        currentValue = context.getText();
      } else {
        currentValue = null;
      }
    }
    return currentValue;
  }

  /**
   * Subclasses can override this to change which values are excluded and offered.
   */
  protected CssPropertyValueImpl getInternalValue() {
    return myInternalValue;
  }

  @Override
  public boolean isValidValue(@NotNull PsiElement element) {
    // Any element counts as a valid value for this property.
    return true;
  }
}
