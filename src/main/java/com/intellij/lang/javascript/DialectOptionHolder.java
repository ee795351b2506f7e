package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.JSLanguageFeature;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The options of one JavaScript dialect: which family it belongs to and which syntax features it
 * supports. The lexer, the parsers and the highlighters of a dialect share one holder, so they
 * agree on what the source may contain. Holders are shared constants, compared by identity.
 */
public final class DialectOptionHolder {
  /**
   * These sets must be declared above the holders. Static fields initialize in textual order, so
   * moving them below would hand null to union and fail class loading. union copies them, so no
   * holder shares one of these sets.
   */
  private static final Set<JSLanguageFeature> ES6_FEATURES = EnumSet.of(
    JSLanguageFeature.LET_DEFINITIONS, JSLanguageFeature.CONST_DEFINITIONS, JSLanguageFeature.DESTRUCTURING_ASSIGNMENT,
    JSLanguageFeature.DESTRUCTURING_PARAMETERS, JSLanguageFeature.ARROW_FUNCTIONS, JSLanguageFeature.CLASSES,
    JSLanguageFeature.SHORTHAND_PROPERTY_NAMES, JSLanguageFeature.METHOD_DEFINITION_SHORTHANDS, JSLanguageFeature.STRING_TEMPLATES,
    JSLanguageFeature.IMPORT_DECLARATIONS, JSLanguageFeature.EXPORT_DECLARATIONS, JSLanguageFeature.ASYNC_AWAIT,
    JSLanguageFeature.TRAILING_FUNCTION_COMMA, JSLanguageFeature.BIG_INT, JSLanguageFeature.PRIVATE_SHARP_SYNTAX);

  /**
   * Experimental proposals accepted by the Babel-based dialects but not by TypeScript.
   */
  private static final Set<JSLanguageFeature> ES_NEXT_FEATURES = EnumSet.of(
    JSLanguageFeature.BIND_EXPRESSIONS, JSLanguageFeature.DECORATOR_DECLARATIONS);

  /**
   * Shared by FLOW, TS, TSX and ECMA_4.
   */
  private static final Set<JSLanguageFeature> TYPED_FEATURES = EnumSet.of(
    JSLanguageFeature.TYPES, JSLanguageFeature.GENERICS, JSLanguageFeature.INTERFACES);

  /**
   * No flag features: only Flags.JS, so isJavaScript is true and every other boolean is false.
   */
  public static final DialectOptionHolder JS_1_5 = new DialectOptionHolder("JS_1_5", Flags.JS, features());
  public static final DialectOptionHolder JS_1_6 = new DialectOptionHolder(
    "JS_1_6", Flags.JS, features(JSLanguageFeature.E4X, JSLanguageFeature.FOR_EACH));
  /**
   * Each version lists all of its features, repeating earlier ones such as E4X and FOR_EACH. A
   * feature added to one version is not added to the later ones.
   */
  public static final DialectOptionHolder JS_1_7 = new DialectOptionHolder(
    "JS_1_7", Flags.JS, features(JSLanguageFeature.E4X, JSLanguageFeature.FOR_EACH, JSLanguageFeature.LET_DEFINITIONS,
                                 JSLanguageFeature.CONST_DEFINITIONS, JSLanguageFeature.DESTRUCTURING_ASSIGNMENT));
  public static final DialectOptionHolder JS_1_8 = new DialectOptionHolder(
    "JS_1_8", Flags.JS, features(JSLanguageFeature.E4X, JSLanguageFeature.FOR_EACH, JSLanguageFeature.LET_DEFINITIONS,
                                 JSLanguageFeature.CONST_DEFINITIONS, JSLanguageFeature.DESTRUCTURING_ASSIGNMENT,
                                 JSLanguageFeature.EXPRESSION_CLOSURES));
  /**
   * Plain JavaScript with XML literals, the options of the base JavaScript language.
   */
  public static final DialectOptionHolder E4X = new DialectOptionHolder("E4X", Flags.JS, features(JSLanguageFeature.E4X));
  /**
   * GWT and NASHORN keep Flags.JS, so they count as JavaScript as well.
   */
  public static final DialectOptionHolder GWT = new DialectOptionHolder("GWT", Flags.JS | Flags.GWT, features());
  public static final DialectOptionHolder NASHORN = new DialectOptionHolder(
    "NASHORN", Flags.JS | Flags.NASHORN, features(JSLanguageFeature.FOR_EACH, JSLanguageFeature.CONST_DEFINITIONS));

  /**
   * Only the Babel-based dialects, ECMA_6, JSX and FLOW, get ES_NEXT_FEATURES.
   */
  public static final DialectOptionHolder ECMA_6 = new DialectOptionHolder(
    "ECMA_6", Flags.JS | Flags.ES6, union(ES6_FEATURES, ES_NEXT_FEATURES));
  /**
   * JSX has the E4X feature but sets the JSX flag, so hasE4XStandard is false.
   */
  public static final DialectOptionHolder JSX = new DialectOptionHolder(
    "JSX", Flags.JS | Flags.ES6 | Flags.JSX, union(ES6_FEATURES, ES_NEXT_FEATURES, features(JSLanguageFeature.E4X)));
  /**
   * Flags 1 + 2 + 16 + 32 = 51, which makes isJavaScript, isECMA6, isJSX and isFlow true.
   */
  public static final DialectOptionHolder FLOW = new DialectOptionHolder(
    "FLOW", Flags.JS | Flags.ES6 | Flags.JSX | Flags.FLOW,
    union(ES6_FEATURES, ES_NEXT_FEATURES, TYPED_FEATURES, features(JSLanguageFeature.E4X)));
  /**
   * TS has no Flags.JS, so isJavaScript is false, while isECMA6 is true.
   */
  public static final DialectOptionHolder TS = new DialectOptionHolder(
    "TS", Flags.ES6 | Flags.TS, union(ES6_FEATURES, TYPED_FEATURES, features(JSLanguageFeature.VISIBILITY_MODIFIERS)));
  /**
   * TSX sets the JSX flag too, so isJSX is true and hasE4XStandard false, despite the E4X feature.
   */
  public static final DialectOptionHolder TSX = new DialectOptionHolder(
    "TSX", Flags.ES6 | Flags.TS | Flags.TSX | Flags.JSX,
    union(ES6_FEATURES, TYPED_FEATURES, features(JSLanguageFeature.VISIBILITY_MODIFIERS, JSLanguageFeature.E4X)));

  /**
   * ActionScript 3 (ECMAScript 4 draft).
   */
  public static final DialectOptionHolder ECMA_4 = new DialectOptionHolder(
    "ECMA_4", Flags.ECMA4, union(TYPED_FEATURES, features(JSLanguageFeature.E4X, JSLanguageFeature.FOR_EACH, JSLanguageFeature.CLASSES,
                                                          JSLanguageFeature.CONST_DEFINITIONS, JSLanguageFeature.IMPORT_DECLARATIONS,
                                                          JSLanguageFeature.VISIBILITY_MODIFIERS)));
  /**
   * Languages that embed JavaScript-like expressions without being a JavaScript dialect.
   */
  public static final DialectOptionHolder OTHER = new DialectOptionHolder("OTHER", 0, features());

  /**
   * These fields mirror the flag bits given to the constructor; see Flags.
   */
  public final boolean isECMA4;
  public final boolean isECMA6;
  public final boolean isTypeScript;
  public final boolean isTSX;
  public final boolean isJSX;
  public final boolean isFlow;
  public final boolean isGWT;
  public final boolean isNashorn;
  public final boolean isCoffeeScript;
  /**
   * The expression dialect of Angular 2 templates; it comes with the framework's own plug-in, so none of
   * the holders here is one.
   */
  public final boolean isAngular2;

  private final String myId;
  private final boolean myJavaScript;
  private final Set<JSLanguageFeature> myFeatures;

  private DialectOptionHolder(@NonNls @NotNull String id, int flags, @NotNull Set<JSLanguageFeature> features) {
    myId = id;
    // Each field tests its own bit. For FLOW's 51, the ES6 bit 2 is set, so isECMA6 is true.
    myJavaScript = (flags & Flags.JS) != 0;
    isECMA4 = (flags & Flags.ECMA4) != 0;
    isECMA6 = (flags & Flags.ES6) != 0;
    isTypeScript = (flags & Flags.TS) != 0;
    isTSX = (flags & Flags.TSX) != 0;
    isJSX = (flags & Flags.JSX) != 0;
    isFlow = (flags & Flags.FLOW) != 0;
    isGWT = (flags & Flags.GWT) != 0;
    isNashorn = (flags & Flags.NASHORN) != 0;
    // No flag maps to these two, so every holder built here has them false.
    isCoffeeScript = false;
    isAngular2 = false;
    // The set comes fresh from features() or union() and nothing else keeps it. Behind the
    // unmodifiable view, a holder's features never change.
    myFeatures = Collections.unmodifiableSet(features);
  }

  /**
   * True for the JavaScript dialects proper; false for TypeScript, ActionScript and languages that
   * only borrow JavaScript syntax.
   */
  public boolean isJavaScript() {
    return myJavaScript;
  }

  public boolean hasFeature(@NotNull JSLanguageFeature feature) {
    return myFeatures.contains(feature);
  }

  /**
   * XML literals as the E4X standard has them, with attribute access ".@name" and filters
   * ".(condition)"; the JSX dialects have tags but none of these.
   */
  public boolean hasE4XStandard() {
    // For example, E4X and JS_1_6 give true, while JSX and TSX give false.
    return hasFeature(JSLanguageFeature.E4X) && !isJSX;
  }

  /**
   * The lexer for this dialect's source. With jsDocSupport the contents of documentation comments
   * come out as JSDoc tokens instead of one comment token.
   */
  @NotNull
  public _JavaScriptLexer createLexer(boolean jsDocSupport) {
    // A new lexer on every call, bound to this holder.
    return new _JavaScriptLexer(this, jsDocSupport);
  }

  @Override
  public String toString() {
    // The id given at construction, such as "TS".
    return myId;
  }

  /**
   * Returns a new set on every call. With no arguments the set is empty, as for JS_1_5, GWT and
   * OTHER.
   */
  private static Set<JSLanguageFeature> features(JSLanguageFeature... features) {
    Set<JSLanguageFeature> result = EnumSet.noneOf(JSLanguageFeature.class);
    Collections.addAll(result, features);
    return result;
  }

  @SafeVarargs
  private static Set<JSLanguageFeature> union(Set<JSLanguageFeature>... sets) {
    Set<JSLanguageFeature> result = EnumSet.noneOf(JSLanguageFeature.class);
    for (Set<JSLanguageFeature> set : sets) {
      result.addAll(set);
    }
    return result;
  }

  /**
   * Each flag is its own bit, 1 through 1 << 8, so they combine with |. A new flag needs an unused
   * bit, 1 << 9. Reusing a bit would make two booleans always agree.
   */
  private interface Flags {
    int JS = 1;
    int ES6 = 1 << 1;
    int TS = 1 << 2;
    int TSX = 1 << 3;
    int JSX = 1 << 4;
    int FLOW = 1 << 5;
    int ECMA4 = 1 << 6;
    int GWT = 1 << 7;
    int NASHORN = 1 << 8;
  }
}
