/*
 * Attaches references to JavaScript string literals and to HTML `src` attribute values, and offers
 * static tests for CSS-like strings. Module references go on literals passed to a require call, to
 * `System.import`, or to a dynamic `import()`. A library reference goes on `src` values that hold
 * a library URL. Soft file references go on literals assigned to a location or passed to
 * `location.assign`/`replace`. The three module patterns are public fields, and the CSS helpers
 * decide when a literal is a jQuery or dojo selector argument.
 */
package com.intellij.javascript;

import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSLibReferenceResolver;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.xml.util.XmlUtil;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptReferenceContributor extends PsiReferenceContributor {

  /**
   * Index 0 is expected to be the quote, so the `<` is checked at index 1 and an identifier start
   * at index 2: `"<div>"` with its quotes gives `<` then `d`, so true. The length test keeps
   * `charAt(2)` in range.
   */
  public static boolean isRawHtmlJQuery(final String s) {
    return s.startsWith("<",1) && s.length() > 2 && Character.isJavaIdentifierStart(s.charAt(2));
  }

  /**
   * Matches a literal only when `findCallExprByArg` finds an enclosing call and that call reports
   * itself as a require call.
   */
  public static final ElementPattern<JSLiteralExpression> REQUIRE_ARG_PLACE = PlatformPatterns.psiElement(JSLiteralExpression.class).with(new PatternCondition<JSLiteralExpression>("CommonJS.require") {
    @Override
    public boolean accepts(@NotNull JSLiteralExpression expression, ProcessingContext context) {
      JSCallExpression callExpression = JSUtils.findCallExprByArg(expression);
      return callExpression != null && callExpression.isRequireCall();
    }
  });

  /**
   * The method name is read from the literal's parent, and it must resolve accurately to
   * `System.import`, qualifier included.
   */
  public static final ElementPattern<JSLiteralExpression> SYSTEM_IMPORT_PLACE = PlatformPatterns.psiElement(JSLiteralExpression.class).with(new PatternCondition<JSLiteralExpression>("SystemJS.import") {
    @Override
    public boolean accepts(@NotNull JSLiteralExpression expression, ProcessingContext context) {
      JSReferenceExpression methodExpression = JSUtils.getMethodNameIfInsideCall(expression.getParent());
      return JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "System", "import");
    }
  });

  /**
   * The literal must be a direct child of an `import()` call and quoted, so non-string arguments
   * get no module reference.
   */
  public static final PsiElementPattern.Capture<JSLiteralExpression> IMPORT_CALL_PLACE =
    PlatformPatterns.psiElement(JSLiteralExpression.class).withParent(ES6ImportCall.class).with(new PatternCondition<JSLiteralExpression>("isStringLiteral") {
      @Override
      public boolean accepts(@NotNull JSLiteralExpression expression, ProcessingContext context) {
        return expression.isQuotedLiteral();
      }
    });

  public void registerReferenceProviders(@NotNull final PsiReferenceRegistrar registrar) {
    // The two CommonJS-style places pass true, restricting resolution to CommonJS references; the
    // ES6 `import()` place passes false.
    registrar.registerReferenceProvider(REQUIRE_ARG_PLACE, getModuleReferenceProvider(true));
    registrar.registerReferenceProvider(SYSTEM_IMPORT_PLACE, getModuleReferenceProvider(true));
    registrar.registerReferenceProvider(IMPORT_CALL_PLACE, getModuleReferenceProvider(false));

    // `isClassAcceptable` accepts every class, so the only filtering is `isAcceptable`: the
    // element must be an attribute value whose text contains a library URL.
    XmlUtil.registerXmlAttributeValueReferenceProvider(registrar, new String[]{"src"}, new ElementFilter() {
      public boolean isAcceptable(Object element, final PsiElement context) {
        if (!(element instanceof PsiElement)) return false;
        final PsiElement e = (PsiElement)element;
        if (e instanceof XmlAttributeValue) {
          return JSLibraryUtil.containsLibURL(((XmlAttributeValue)e).getValue());
        }
        return false;
      }

      public boolean isClassAcceptable(final Class hintClass) {
        return true;
      }
    }, new PsiReferenceProvider() {
      @NotNull
      public PsiReference[] getReferencesByElement(@NotNull final PsiElement element,
                                                   @NotNull final ProcessingContext context) {
        // Yields exactly one library reference per accepted attribute value.
        if (element instanceof XmlAttributeValue) {
          //noinspection ConstantConditions
          return new PsiReference[] { JSLibReferenceResolver.createReference((XmlAttributeValue) element)};
        }
        //noinspection ConstantConditions
        return PsiReference.EMPTY_ARRAY;
      }
    });

    // The left operand must be a definition whose text ends with `location.href` or
    // `location.pathname`, or equals `location` or `window.location`. For `window.location.href =
    // "a.html"` the text ends with `location.href`, so the literal is accepted. The other accepted
    // place is the argument list of a call whose method text ends with `location.assign` or
    // `location.replace`.
    final FilterPattern scriptLocationHref = new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        // The cast assumes a PSI element, relying on the `psiElement` pattern it is joined with.
        final PsiElement parent = ((PsiElement)element).getParent();
        if (parent instanceof JSAssignmentExpression) {
          final JSExpression expression = ((JSAssignmentExpression)parent).getLOperand();
          String text = expression == null ? null : expression.getText();
          return text != null && expression instanceof JSDefinitionExpression &&
                 (text.endsWith("location.href") || text.equals("location") || text.equals("window.location") || text.endsWith("location.pathname"));
        } else if (parent instanceof JSArgumentList){
          final PsiElement secondParent = parent.getParent();
          if (secondParent instanceof JSCallExpression) {
            final JSExpression calledExpression = ((JSCallExpression)secondParent).getMethodExpression();
            if (calledExpression instanceof JSReferenceExpression) {
              final String text = calledExpression.getText();
              return text != null && (text.endsWith("location.assign") || text.endsWith("location.replace"));
            }
          }
        }
        return false;
      }

      public boolean isClassAcceptable(final Class hintClass) {
        return true;
      }
    });

    registrar.registerReferenceProvider(PlatformPatterns.psiElement(JSLiteralExpression.class).and(scriptLocationHref), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        // Start offset 1 puts the reference ranges after the literal's opening quote.
        final FileReferenceSet referenceSet = new FileReferenceSet(JSStringUtil.unescapeStringLiteralValue(element.getText()), element, 1, this, false) {
          @Override
          protected boolean isSoft() {
            // don't highlight unresolved references
            return true;
          }

          @Override
          protected Collection<PsiFileSystemItem> getExtraContexts() {
            // Besides the usual relative resolution, absolute paths are also tried against the
            // top-level directory locations of the containing file.
            return getAbsoluteTopLevelDirLocations(element.getContainingFile());
          }
        };
        return referenceSet.getAllReferences();
      }
    });
  }

  @NotNull
  private static PsiReferenceProvider getModuleReferenceProvider(final boolean commonjsReferencesOnly) {
    // The provider passes itself as the owning provider. `tryCast` gives null for any element that
    // is not a literal, and that null is handed on unchanged.
    final PsiReferenceProvider requireCallProvider = new PsiReferenceProvider() {
      @Override
      @NotNull
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        final JSLiteralExpression literalExpression = ObjectUtils.tryCast(element, JSLiteralExpression.class);
        return JSModuleReferenceContributor.getReferencesForStringLiteral(literalExpression, this, commonjsReferencesOnly);
      }
    };
    return requireCallProvider;
  }

  /**
   * True when the whole string scans as one token with no `.` or `#` and no inner whitespace:
   * "nav-item" scans all 8 chars, so true; "a.b" stops at 1, so false. The empty string scans 0 of
   * 0, so true.
   */
  public static boolean isSimpleCss(final String value) {
    return skipChars(value, false, false) == value.length();
  }

  /**
   * Returns the index of the first character that ends the token, or the length if none does. When
   * `dotOrSharpAllowed` is false the flag starts as already seen, so the first `.` or `#` stops
   * the scan; otherwise one is allowed and a second stops it. When whitespace is not allowed, it
   * stops the scan except as the final character, so "abc " returns 4. Example: `skipChars(".foo
   * bar", true, false)` accepts the dot and `foo`, then breaks at the space and returns 4.
   */
  @SuppressWarnings("AssignmentToForLoopParameter")
  public static int skipChars(String value, boolean dotOrSharpAllowed, final boolean allowWhiteSpace) {
    int i = 0;
    boolean dotOrSharpEncountered = !dotOrSharpAllowed;
    for (int endIndex = value.length(); i < endIndex; i++) {
      final char ch = value.charAt(i);
      if (Character.isWhitespace(ch)) {
        if (!allowWhiteSpace && i < endIndex - 1) {
          break;
        }
        continue;
      }
      if (ch == '.' || ch == '#') {
        if (dotOrSharpEncountered) {
          break;
        }
        dotOrSharpEncountered = true;
        continue;
      }
      if (!isSimpleCssSymbol(ch)) {
        break;
      }
    }
    return i;
  }

  /**
   * Hyphen or any Java identifier part: letters, digits, `_`, `$` and so on.
   */
  private static boolean isSimpleCssSymbol(char ch) {
    return ch == '-' || Character.isJavaIdentifierPart( ch);
  }

  /**
   * Chain methods whose string argument is a selector.
   */
  private static final THashSet<String> ourJQueryMethodsWithSelectors = new THashSet<String>(Arrays.asList(
     "children", "find", "next", "nextAll", "nextUntil", "parent", "parents", "parentsUntil", "prev", "prevAll", "prevUntil", "siblings", "closest"));

  /**
   * Methods whose argument is a class name; they only count when
   * `onlySelectorStringsWithoutSelector` is set.
   */
  private static final THashSet<String> ourJQueryMethodsWithClassNames = new THashSet<String>(Arrays.asList(
    "addClass", "removeClass", "toggleClass", "hasClass"
  ));

  /**
   * Decides whether the literal is an argument to a jQuery- or dojo-style selector call.
   */
  public static boolean isLiteralInCssContext(final PsiElement host, boolean onlySelectorStringsWithoutSelector) {
    PsiElement possibleJQueryCallArg = host.getParent();

    // The parent is treated as a call's argument list; a null method name means the literal is not
    // inside a call and the result is false.
    JSReferenceExpression methodExpr = JSUtils.getMethodNameIfInsideCall(possibleJQueryCallArg);
    if (methodExpr != null) {
      final String methodName = methodExpr.getReferencedName();
      // Case one is a direct unqualified `$(...)` or `jQuery(...)` call where no expression
      // follows the literal. `$("div")` is true, but `$("div", ctx)` is not, since `ctx` is found
      // after the literal.
      if (methodExpr.getQualifier() == null && isJQuery(methodName) &&
          possibleJQueryCallArg.getNode().findChildByType(JSElementTypes.EXPRESSIONS,
                                                          host.getNode().getTreeNext()) == null) {
        return true;
      }
      if (ourJQueryMethodsWithSelectors.contains(methodName) ||
               onlySelectorStringsWithoutSelector && ourJQueryMethodsWithClassNames.contains(methodName)) {
        // Case two needs the chain to start at an unqualified `$`/`jQuery` reference other than
        // this method, as in `$("ul").find("li")`.
        JSReferenceExpression chainStart = JSUtils.findRefExprThatStartCallChaining(methodExpr);
        if (chainStart != null && chainStart != methodExpr && chainStart.getQualifier() == null && isJQuery(chainStart.getReferencedName())) {
          return true;
        }
      } else if ("query".equals(methodName)) {
        final JSExpression qualifier = methodExpr.getQualifier();
        if (qualifier instanceof JSReferenceExpression) {
          final String referencedName = ((JSReferenceExpression)qualifier).getReferencedName();
          if ("dojo".equals(referencedName) && ((JSReferenceExpression)qualifier).getQualifier() == null) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean isJQuery(String s) {
    // Only the exact names `$` and `jQuery` count.
    return "$".equals(s) || "jQuery".equals(s);
  }
}
