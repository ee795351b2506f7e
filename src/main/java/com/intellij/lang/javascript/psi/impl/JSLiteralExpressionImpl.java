/*
 * Represents a JavaScript literal (true, false, null, number, regexp or quoted string) as a PSI
 * element built from either an AST node or a stub. The kind of literal comes from its first child
 * token and is cached in two tiers: a cheap one, and an exact one that only numeric literals need.
 * getValue, getStringValue and getValueAsPropertyName turn the text into Java values according to
 * that kind. Quoted and regexp literals also act as language injection hosts, and references come
 * from registered providers or from a whole-text fallback. Both are dropped when implicit elements
 * are indexed or injections exist.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.json.psi.impl.JSStringLiteralEscaper;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvidersRegistry;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLiteralExpressionImpl extends JSImplicitElementProviderImpl<JSLiteralExpressionStub> implements JSLiteralExpression, StubBasedPsiElement<JSLiteralExpressionStub>,
                                                                                                               PsiLanguageInjectionHost {
  /**
   * getNumericExpressionKind tests the text for this suffix, so "10n" gets the BigInt variant of
   * whichever numeric kind matched.
   */
  public static final String BIG_INT_SUFFIX = "n";
  public static final BigInteger INT_MAX_VALUE_AS_BIGINT = BigInteger.valueOf(Integer.MAX_VALUE);

  /**
   * createRefs builds its fallback whole-text reference only for literals whose text is shorter
   * than this many characters.
   */
  public static final int MAX_LITERAL_PROCESSING_SIZE = 4096;

  public JSLiteralExpressionImpl(final ASTNode node) {
    super(node);
  }

  public JSLiteralExpressionImpl(@NotNull final JSLiteralExpressionStub stub) {
    super(stub, JSStubElementTypes.LITERAL_EXPRESSION);
  }

  protected JSLiteralExpressionImpl(@NotNull final JSLiteralExpressionStub stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * Returns the first entry of the cached array from getReferences.
   */
  public PsiReference getReference() {
    final PsiReference[] references = getReferences();
    return ArrayUtil.getFirstElement(references);
  }

  @NotNull
  public PsiReference[] getReferences() {
    // Cached on this element under REFERENCES_KEY and built by createRefs. Because
    // REFERENCES_PROVIDER ties the result to the global modification count, it is rebuilt after
    // any PSI change.
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, REFERENCES_KEY, REFERENCES_PROVIDER, false, this);
  }

  private PsiReference[] createRefs() {
    final JSElementIndexingData indexingData = getIndexingData();
    // A literal that already contributes implicit elements through its indexing data gets no
    // references at all.
    if (indexingData != null && !ContainerUtil.isEmpty(indexingData.getImplicitElements())) {
      return PsiReference.EMPTY_ARRAY;
    }

    PsiReference[] result = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    // The fallback applies only when no provider answered and the text is short enough. Provider
    // references are kept only when no injection is present.
    if (result.length == 0 && getTextLength() < MAX_LITERAL_PROCESSING_SIZE) {
      final JSReferenceSet refSet = new JSStringLiteralValueReferenceSet(this);
      // Feeds the full literal text at offset 0, so reparse yields one text reference covering it.
      refSet.update(getText(), 0);
      final PsiReference[] references = refSet.getReferences();
      // Even a non-empty fallback is discarded when injected languages are present, so the
      // injected content alone supplies references.
      if (references.length != 0 && !hasInjections()) {
        result = references;
      }
      else {
        result = PsiReference.EMPTY_ARRAY;
      }
    }
    else if (result.length != 0 && !hasInjections()) {
      // keep the provider references
    }
    else {
      // Providers answered, but injections exist, so their references are dropped too.
      result = PsiReference.EMPTY_ARRAY;
    }
    return result;
  }

  private boolean hasInjections() {
    // The Ref stays null when enumerate visits nothing. set(true) autoboxes to Boolean.TRUE, so
    // the identity comparison below holds exactly when some injection was visited.
    final Ref<Boolean> result = new Ref<>();

    InjectedLanguageManager.getInstance(getProject())
      .enumerate(this, (PsiLanguageInjectionHost.InjectedPsiVisitor)(injectedPsi, places) -> result.set(true));

    return Boolean.TRUE == result.get();
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSLiteralExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * Only quoted strings and regexps can host injected languages; numbers, booleans and null
   * cannot.
   */
  public boolean isValidHost() {
    return isQuotedLiteral() || isRegExpLiteral();
  }

  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    // Rewrites the first child token in place, and the assertion requires that token to be a leaf.
    // The same element is returned rather than a new one.
    final ASTNode valueNode = getNode().getFirstChildNode();
    assert (valueNode instanceof LeafElement);
    ((LeafElement)valueNode).replaceWithText(text);
    return this;
  }

  @NotNull
  public LiteralTextEscaper<JSLiteralExpressionImpl> createLiteralTextEscaper() {
    // Delegates regexp detection to the host. It reports multi-line content only for string
    // template expressions, so other literals are treated as single-line.
    final JSStringLiteralEscaper<JSLiteralExpressionImpl> escaper = new JSStringLiteralEscaper<JSLiteralExpressionImpl>(this) {
      protected boolean isRegExpLiteral() {
        return myHost.isRegExpLiteral();
      }

      public boolean isOneLine() {
        return !(JSLiteralExpressionImpl.this instanceof JSStringTemplateExpression);
      }
    };
    return escaper;
  }

  public static boolean isQuotedLiteral(ASTNode node) {
    // Requires both the plain literal element type and a string-literal child, so nodes of any
    // other element type never count as quoted.
    return node.getElementType() == JSStubElementTypes.LITERAL_EXPRESSION && node.findChildByType(JSTokenTypes.STRING_LITERALS) != null;
  }

  @NotNull
  public JSLiteralExpressionKind getExpressionKind(boolean computeExactNumericKind) {
    // The simple kind is always looked up first. The exact cache is consulted only when that kind
    // is numeric and exact detail was asked for, so non-numeric literals never fill the exact
    // cache.
    JSLiteralExpressionKind result =
      CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, CACHE_KEY_SIMPLE, PROVIDER_SIMPLE, false, this);
    if (result.isNumeric() && computeExactNumericKind) {
      result = CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, CACHE_KEY_EXACT, PROVIDER_EXACT, false, this);
    }
    return result;
  }

  @NotNull
  private static JSLiteralExpressionKind getExpressionKindImpl(@NotNull final JSLiteralExpressionImpl literalExpression,
                                                               boolean computeExactNumericKind) {
    final ASTNode node = literalExpression.getNode();
    final ASTNode firstChild = node.getFirstChildNode();
    // An empty literal node has no token to classify.
    if (firstChild == null) return JSLiteralExpressionKind.UNKNOWN;
    final IElementType elementType = firstChild.getElementType();

    // A kind supplied by an inheriting language overrides every built-in rule below.
    JSLiteralExpressionKind customKind = JSInheritedLanguagesHelper.getCustomLiteralKind(literalExpression, elementType);
    if (customKind != null) {
      return customKind;
    }

    if (elementType == JSTokenTypes.TRUE_KEYWORD) {
      return JSLiteralExpressionKind.TRUE;
    }
    else if (elementType == JSTokenTypes.FALSE_KEYWORD) {
      return JSLiteralExpressionKind.FALSE;
    }
    else if (elementType == JSTokenTypes.NUMERIC_LITERAL) {
      // The cheap path skips text matching and reports every number as OTHER_NUMERIC.
      if (!computeExactNumericKind) return JSLiteralExpressionKind.OTHER_NUMERIC;
      return getNumericExpressionKind(literalExpression.getText());
    }
    else if (elementType == JSTokenTypes.REGEXP_LITERAL) {
      return JSLiteralExpressionKind.REGEXP;
    }
    else if (elementType == JSTokenTypes.NULL_KEYWORD) {
      return JSLiteralExpressionKind.NULL;
    }
    else if (isQuotedLiteral(node)) {
      return JSLiteralExpressionKind.QUOTED;
    }
    else {
      return JSLiteralExpressionKind.UNKNOWN;
    }
  }

  public static JSLiteralExpressionKind getNumericExpressionKind(@NonNls String text) {
    // A leading minus is stripped, so "-0x1F" is matched as "0x1F".
    if (StringUtil.startsWithChar(text, '-')) {
      text = text.substring(1);
    }
    // The first matching entry in NUMERIC_MATCHERS' iteration order decides the kind.
    for (Map.Entry<Condition<String>, JSLiteralExpressionKind> entry : JSStringUtil.NUMERIC_MATCHERS.entrySet()) {
      if (entry.getKey().value(text)) {
        JSLiteralExpressionKind value = entry.getValue();
        return StringUtil.endsWith(text, JSLiteralExpressionImpl.BIG_INT_SUFFIX) ? value.toBigInt() : value;
      }
    }

    // Text that no matcher accepts still counts as numeric.
    return JSLiteralExpressionKind.OTHER_NUMERIC;
  }

  public JSExpression replace(final JSExpression other) {
    return JSChangeUtil.replaceExpression(this, other);
  }

  @Nullable
  @Override
  public JSElementIndexingData calculateIndexingData() {
    return JSLiteralImplicitElementProvidersRegistry.calculateIndexingData(this);
  }

  @Override
  @Nullable
  public String getValueAsPropertyName() {
    final JSLiteralExpressionKind kind = getExpressionKind(false);
    final String text = getText();
    // The literal text "undefined" is returned unchanged before any kind is considered.
    if ("undefined".equals(text)) {
      return text;
    }
    else if (kind == JSLiteralExpressionKind.NULL) {
      return "null";
    }

    final Object value = getValue();
    // Booleans and big integers use toString, so true gives "true" and 10n gives "10".
    if (value instanceof Boolean || value instanceof BigInteger) {
      return value.toString();
    }
    else if (value instanceof Number) {
      // Whole and fractional numbers both go through doubleValue first, so the Long 5 is formatted
      // from 5.0 by the ECMAScript number rules.
      return JSPsiImplUtils.convertECMAScriptNumberToString(((Number)value).doubleValue());
    }
    else if (value instanceof String) {
      return (String)value;
    }
    return null;
  }

  @Override
  @Nullable
  public Object getValue() {
    final String expressionText = getText();
    if (StringUtil.isEmpty(expressionText)) return null;
    // The exact kind is needed here, because only it tells a BigInt apart from an ordinary number.
    final JSLiteralExpressionKind kind = getExpressionKind(true);
    if (kind.isNumeric()) {
      try {
        if (kind.isBigInteger()) {
          return JSNumberParser.tryParseBigInt(expressionText, kind);
        }
        final Double numericValue = JSNumberParser.tryParseNumericValue(expressionText, true);
        // Only finite values strictly between the Long bounds may be narrowed to a Long.
        if (numericValue != null && !numericValue.isInfinite() && !numericValue.isNaN() && numericValue > Long.MIN_VALUE && numericValue < Long.MAX_VALUE) {
          final double ceiling = Math.ceil(numericValue);

          // For 2.5 the ceiling is 3.0, which differs, so the Double 2.5 is returned. For 3.0 the
          // ceiling is equal, so the Long 3 is returned.
          if (!(numericValue.equals(ceiling))) {
            return numericValue;
          }

          return numericValue.longValue();
        }
        // A null, infinite, NaN or out-of-range result falls through unchanged.
        return numericValue;
      }
      catch (NumberFormatException ex) {
        // A parse failure yields null rather than propagating.
        return null;
      }
    }
    else if (kind == JSLiteralExpressionKind.TRUE) {
      return true;
    }
    else if (kind == JSLiteralExpressionKind.FALSE) {
      return false;
    }
    else if (kind == JSLiteralExpressionKind.QUOTED) {
      return getStringValue();
    }
    else {
      // Regexp, null and unknown kinds return their raw source text; a null literal, for example,
      // returns the string "null".
      return expressionText;
    }
  }

  @Override
  @Nullable
  public String getStringValue() {
    // The simple kind is enough here, because every numeric kind is rejected alike.
    final JSLiteralExpressionKind kind = getExpressionKind(false);
    if (kind.isNumeric()
        || kind == JSLiteralExpressionKind.TRUE
        || kind == JSLiteralExpressionKind.FALSE
        || kind == JSLiteralExpressionKind.XML) {
      return null;
    }

    final String expressionText = getText();
    if (StringUtil.isEmpty(expressionText)) {
      return null;
    }

    if (JSLiteralExpression.isQuotedLiteral(kind)) {
      // Quoted text has its surrounding quotes removed and its escapes decoded.
      return JSStringUtil.unquoteAndUnescapeStringLiteralValue(expressionText);
    }

    return expressionText;
  }

  @Override
  @Nullable
  public String getSignificantValue() {
    // A green stub already stores the value, so the AST need not be loaded.
    final JSLiteralExpressionStub stub = getGreenStub();
    if (stub != null) return stub.getSignificantValue();

    List<FrameworkIndexingHandler> handlers = FrameworkIndexingHandler.getExtensions(this);
    for (int i = 0; i < handlers.size(); i++) {
      FrameworkIndexingHandler handler = handlers.get(i);
      // If any registered handler treats this literal as significant, its full source text becomes
      // the value.
      if (handler.hasSignificantValue(this)) return getText();
    }
    return null;
  }

  public static boolean isNullExpression(@NotNull final ASTNode literalExpression) {
    // Looks for a null keyword among the node's direct children.
    return literalExpression.findChildByType(JSTokenTypes.NULL_KEYWORD) != null;
  }

  private static class JSStringLiteralValueReferenceSet extends JSReferenceSet {
    private JSStringLiteralValueReferenceSet(@NotNull final PsiElement element) {
      super(element);
    }

    @Override
    protected PsiReference[] reparse(@NotNull final String value, final int offset) {
      // Produces one reference spanning the whole value, starting at the given offset.
      return new PsiReference[]{createTextReference(value, offset)};
    }
  }

  private static final Key<ParameterizedCachedValue<PsiReference[], JSLiteralExpressionImpl>> REFERENCES_KEY = new Key<>("js.literal.expression.references");

  /**
   * Depends on the global modification count, so references recompute after any PSI change, not
   * only after edits to this literal.
   */
  private static final ParameterizedCachedValueProvider<PsiReference[], JSLiteralExpressionImpl> REFERENCES_PROVIDER =
    literal -> CachedValueProvider.Result.create(literal.createRefs(), PsiModificationTracker.MODIFICATION_COUNT);

  private static final Key<ParameterizedCachedValue<JSLiteralExpressionKind, JSLiteralExpressionImpl>> CACHE_KEY_EXACT = Key.create("JSLiteralExpressionImpl.getExpressionKind.exact");
  protected static final Key<ParameterizedCachedValue<JSLiteralExpressionKind, JSLiteralExpressionImpl>> CACHE_KEY_SIMPLE = Key.create("JSLiteralExpressionImpl.getExpressionKind.simple");
  /**
   * Both kind caches depend only on this literal, so they are invalidated whenever the element
   * itself changes.
   */
  private static final ParameterizedCachedValueProvider<JSLiteralExpressionKind, JSLiteralExpressionImpl> PROVIDER_EXACT =
    literal -> CachedValueProvider.Result.create(getExpressionKindImpl(literal, true), literal);

  protected static final ParameterizedCachedValueProvider<JSLiteralExpressionKind, JSLiteralExpressionImpl> PROVIDER_SIMPLE =
    literal -> CachedValueProvider.Result.create(getExpressionKindImpl(literal, false), literal);
}
