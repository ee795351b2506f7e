/*
 * Works out where injected-language text lies inside JavaScript string literals and registers
 * those places with a MultiHostRegistrar. A caller climbs from a host literal to the top of its
 * "+" concatenation with getTopElement, collects the quoted literal parts with
 * getConcatenationParts, and turns each part into PlaceInfo records with getQuotedLiteralPlaces.
 * Template literals are split at their ${...} arguments, and each argument is stood in for by a
 * placeholder string in the injected text. The inject methods wrap all places in one
 * startInjecting/doneInjecting pair, so every part feeds a single injected document.
 */
package com.intellij.lang.javascript.injections;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInjectionUtil {

  private JSInjectionUtil() {}
  
  /**
   * Since && binds tighter than ||, a parenthesized parent is climbed whatever its operator, while
   * a binary parent is climbed only for "+". For ("a" + x) + "b", starting at "a" climbs through
   * the inner binary, the parentheses and the outer binary. If the first parent is neither, the
   * host itself is returned.
   */
  @NotNull
  public static PsiElement getTopElement(@NotNull PsiLanguageInjectionHost host) {
    // climb through string concatenations and parentheses
    PsiElement parent = host;
    while (parent.getParent() instanceof JSBinaryExpression &&
          ((JSBinaryExpression)parent.getParent()).getOperationSign() == JSTokenTypes.PLUS
           || parent.getParent() instanceof JSParenthesizedExpression) {
      parent = parent.getParent();
    }
    return parent;
  }

  /**
   * A lone literal is returned as is, without the isQuotedLiteral check applied below. Otherwise
   * the visitor descends only through "+" binaries and parentheses, so literals nested inside
   * calls or other expressions are not collected, and literals that are not quoted are dropped.
   */
  @NotNull
  public static List<JSLiteralExpression> getConcatenationParts(@NotNull final PsiElement topElement) {
    if (topElement instanceof JSLiteralExpression) {
      return Collections.singletonList((JSLiteralExpression)topElement);
    }
    final List<JSLiteralExpression> results = new ArrayList<JSLiteralExpression>();
    topElement.accept(new JSRecursiveWalkingElementVisitor() {

      @Override
      public void visitElement(PsiElement element) {
        if (element instanceof JSBinaryExpression &&
            ((JSBinaryExpression)element).getOperationSign() == JSTokenTypes.PLUS ||
            element instanceof JSParenthesizedExpression) {
          super.visitElement(element);
        }
      }

      @Override
      public void visitJSLiteralExpression(final JSLiteralExpression node) {
        if (node.isQuotedLiteral()) {
          results.add(node);
        }
      }
    });
    return results;
  }

  /**
   * Quotes are not included, because each literal's places start after its opening quote; parts
   * are joined with no separator.
   */
  @NotNull
  public static String getConcatenationText(@NotNull List<? extends JSLiteralExpression> parts) {
    return StringUtil.join(parts, JSInjectionUtil::getQuotedLiteralText, "");
  }

  @NotNull
  public static String getConcatenationText(@NotNull PsiElement topElement) {
    return getConcatenationText(getConcatenationParts(topElement));
  }

  /**
   * The prefix is attached only to the first part and the suffix only to the last, so the whole
   * concatenation is wrapped once. With three parts, the prefix goes to part 0 and the suffix to
   * part 2; with one part, that part gets both.
   */
  @NotNull
  private static List<PlaceInfo> getConcatenationPlaces(@NotNull List<JSLiteralExpression> parts,
                                                        @Nullable Language language,
                                                        @Nullable String injectionPrefix, @Nullable String injectionSuffix) {
    List<PlaceInfo> result = new ArrayList<PlaceInfo>(parts.size());
    for (int i = 0; i < parts.size(); i++) {
      JSLiteralExpression literalExpression = parts.get(i);
      result.addAll(getQuotedLiteralPlaces(literalExpression, language,
                                           i == 0 ? injectionPrefix : null,
                                           i == parts.size() - 1 ? injectionSuffix : null));
    }
    return result;
  }

  @NotNull
  public static List<PlaceInfo> injectInQuotedLiteral(@NotNull MultiHostRegistrar registrar,
                                                      @NotNull Language language,
                                                      @NotNull JSLiteralExpression literalExpression,
                                                      @Nullable String injectionPrefix, 
                                                      @Nullable String injectionSuffix) {
    return injectInQuotedLiteral(registrar, language, null, literalExpression, injectionPrefix, injectionSuffix);
  }

  /**
   * Nothing is registered when no places are found, which happens for a template that has
   * arguments but no string ranges; the empty list is then returned.
   */
  @NotNull
  public static List<PlaceInfo> injectInQuotedLiteral(@NotNull MultiHostRegistrar registrar,
                                                      @NotNull Language language,
                                                      @Nullable String extension,
                                                      @NotNull JSLiteralExpression literalExpression, 
                                                      @Nullable String injectionPrefix, @Nullable String injectionSuffix) {
    List<PlaceInfo> places = getQuotedLiteralPlaces(literalExpression, language, injectionPrefix, injectionSuffix);
    if (!places.isEmpty()) {
      registrar.startInjecting(language, extension);
      injectForPlaces(registrar, places);
      registrar.doneInjecting();
    }
    return places;
  }

  /**
   * Unlike injectInQuotedLiteral, this form always calls startInjecting without an extension.
   */
  @NotNull
  public static List<PlaceInfo> concatenationAwareInject(@NotNull MultiHostRegistrar registrar,
                                                         @NotNull Language language,
                                                         @NotNull List<JSLiteralExpression> parts,
                                                         @NotNull PsiElement contextElement,
                                                         @Nullable String injectionPrefix, @Nullable String injectionSuffix) {
    List<PlaceInfo> places = getConcatenationPlaces(parts, language, injectionPrefix, injectionSuffix);
    if (places.isEmpty()) return Collections.emptyList();
    // inject only if at least one part lies inside the context element
    if (!ContainerUtil.exists(places, place -> PsiTreeUtil.isAncestor(contextElement, place.getHost(), false))) {
      return Collections.emptyList();
    }
    registrar.startInjecting(language);
    injectForPlaces(registrar, places);
    registrar.doneInjecting();
    return places;
  }

  /**
   * Places are added in list order, which is the order their text is concatenated in the injected
   * document.
   */
  private static void injectForPlaces(@NotNull MultiHostRegistrar registrar, @NotNull List<PlaceInfo> places) {
    for (PlaceInfo place : places) {
      registrar.addPlace(place.getPrefix(), place.getSuffix(), place.getHost(), place.getRange());
    }
  }


  /**
   * Passing a null language means argument placeholders are literal values, unqualified reference
   * names or EXTERNAL_FRAGMENT, never the SQL ${...} form.
   */
  @NotNull
  public static String getQuotedLiteralText(@NotNull JSLiteralExpression literalExpression) {
    String text = literalExpression.getText();
    StringBuilder result = new StringBuilder();
    for (PlaceInfo place : getQuotedLiteralPlaces(literalExpression, null, null,null)) {
      if (place.getPrefix() != null) {
        result.append(place.getPrefix());
      }
      result.append(text, place.getRange().getStartOffset(), place.getRange().getEndOffset());
      if (place.getSuffix() != null) {
        result.append(place.getSuffix());
      }
    }
    return result.toString();
  }

  /**
   * The cast treats every JSLiteralExpression passed in as an injection host.
   */
  @NotNull
  public static List<PlaceInfo> getQuotedLiteralPlaces(@NotNull JSLiteralExpression literalExpression,
                                                       @Nullable Language language,
                                                       @Nullable String injectionPrefix, @Nullable String injectionSuffix) {
    final PsiLanguageInjectionHost injectionHost = (PsiLanguageInjectionHost)literalExpression;
    if (literalExpression instanceof JSStringTemplateExpression) {
      JSStringTemplateExpression templateExpression = (JSStringTemplateExpression)literalExpression;
      TextRange[] ranges = templateExpression.getStringRanges();
      JSExpression[] arguments = templateExpression.getArguments();
      
      if (ranges.length > 0) {
        // template arguments between string parts are replaced by placeholders
        List<PlaceInfo> result = new ArrayList<PlaceInfo>(ranges.length);
        // Offset 0 is the opening backtick, so a first string range starting after offset 1 means
        // the text opens with an argument; likewise a last range ending before length - 1 means it
        // closes with one.
        boolean startsWithArgument = ranges[0].getStartOffset() > 1;
        boolean endsWitArgument = ranges[ranges.length - 1].getEndOffset() < literalExpression.getTextLength() - 1;
        // The prefix is placed on an empty range at offset 1, since the first string part's prefix
        // slot is taken by the leading argument's placeholder.
        if (injectionPrefix != null && startsWithArgument) {
          result.add(new PlaceInfo(injectionPrefix, TextRange.from(1,0), null, injectionHost));
        }
        for (int i = 0; i < ranges.length; i++) {
          TextRange range = ranges[i];
          // With a leading argument, argument 0 comes before range 0, so the argument following
          // range i is i + 1.
          int argumentIndex = startsWithArgument ? i + 1 : i;
          JSExpression argument = argumentIndex < arguments.length ? arguments[argumentIndex] : null;
          String placeHolder = getPlaceholder(argument, language, argumentIndex);
          // If the ranges are [1,2) and [6,7) in the 8-character text `x${b}y`, part 0 gets the
          // injection prefix and suffix "b", and part 1 gets a null prefix and the injection
          // suffix, giving prefix + "xby" + suffix.
          String prefix = i == 0 && startsWithArgument
                          ? getPlaceholder(arguments.length > 0 ? arguments[0] : null, language, 0)
                          : (result.isEmpty() ? injectionPrefix : null);
          String suffix = i == ranges.length - 1 && !endsWitArgument ? injectionSuffix : placeHolder;
          
          result.add(new PlaceInfo(prefix, range, suffix, injectionHost));
        }
        // Mirrors the leading case: an empty range just before the closing backtick carries the
        // suffix when the text ends with an argument.
        if (injectionSuffix != null && endsWitArgument) {
          result.add(new PlaceInfo(null, TextRange.from(literalExpression.getTextLength() - 1,0), injectionSuffix, injectionHost));
        }
        return result;
      }
      // A template with arguments but no string parts yields no places, so nothing is injected.
      if (!ArrayUtil.isEmpty(arguments)) {
        return ContainerUtil.emptyList();
      }
    }
    // The range skips the first and last characters, the quotes: "abc" has length 5 and gives
    // [1,4). Math.max keeps the end at 1 or more, so a one-character text gives the empty range
    // [1,1).
    int endOffset = Math.max(literalExpression.getTextLength() - 1, 1);
    return Collections.singletonList(new PlaceInfo(injectionPrefix, TextRange.create(1, endOffset),
                                                   injectionSuffix, injectionHost));
  }

  private static final String EXTERNAL_FRAGMENT = "EXTERNAL_FRAGMENT";
  
  /**
   * A literal argument with a non-null value wins, so 42 becomes "42". For languages whose display
   * name contains "SQL" in any case, a reference id becomes "${id}" and anything else becomes
   * "${p" + index + "}", for example "${p2}". Other languages get the bare reference name or
   * EXTERNAL_FRAGMENT.
   */
  @NotNull
  private static String getPlaceholder(@Nullable JSExpression argument, @Nullable Language language, int index) {
    if (argument instanceof JSLiteralExpression) {
      final Object value = ((JSLiteralExpression)argument).getValue();
      if (value != null) {
        return value.toString(); 
      }
    }
    if (language != null && StringUtil.containsIgnoreCase(language.getDisplayName(), "SQL")) {
      String referenceName = getPlaceholderForDynamicExpression(argument);
      return referenceName != null ? "${" + referenceName + "}" : "${p" + index + "}"; 
    }
    String referenceName = getPlaceholderForDynamicExpression(argument);
    return referenceName != null ? referenceName : EXTERNAL_FRAGMENT;
  }

  /**
   * Only unqualified references give a name, so a.b returns null and its caller falls back to the
   * index or EXTERNAL_FRAGMENT form.
   */
  @Nullable
  private static String getPlaceholderForDynamicExpression(@Nullable JSExpression argument) {
    if (argument instanceof JSReferenceExpression) {
      if (((JSReferenceExpression)argument).getQualifier() == null) {
        String referenceName = ((JSReferenceExpression)argument).getReferenceName();
        if (referenceName != null) return referenceName;
      }
    }
    return null;
  }

  /**
   * Immutable record of one registrar place; the range is in offsets within the host's own text,
   * and prefix or suffix may be null, which getQuotedLiteralText skips.
   */
  public static class PlaceInfo {
    private final String myPrefix;
    private final TextRange myRange;
    private final String mySuffix;
    private final PsiLanguageInjectionHost myHost;

    public PlaceInfo(@Nullable String prefix,
                     @NotNull TextRange range,
                     @Nullable String suffix, @NotNull PsiLanguageInjectionHost host) {
      myPrefix = prefix;
      myRange = range;
      mySuffix = suffix;
      myHost = host;
    }

    @Nullable
    public String getPrefix() {
      return myPrefix;
    }

    @Nullable
    public String getSuffix() {
      return mySuffix;
    }

    @NotNull
    public TextRange getRange() {
      return myRange;
    }

    @NotNull
    public PsiLanguageInjectionHost getHost() {
      return myHost;
    }
  }
}
