/*
 * Describes the JavaScript regular expression dialect to the regexp language support: which syntax
 * is accepted, which Unicode property names and values are valid, and what completion offers. Most
 * syntax answers depend on the dialect of the file the regexp fragment belongs to, found through
 * dialectOfHost, and are checked in a fixed order: an ECMA4 dialect first, then ES6 or TypeScript,
 * and otherwise the feature is refused. Property checks search two per-instance tables of Property
 * records, built in the instance initializer together with a precomputed top-level completion
 * list. Script names are checked against Java's Character.UnicodeScript instead of a table.
 */
package com.intellij.lang.javascript.regexp;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.resolve.FileContextUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.List;

import org.intellij.lang.regexp.DefaultRegExpPropertiesProvider;
import org.intellij.lang.regexp.RegExpLanguageHost;
import org.intellij.lang.regexp.ecmascript.EcmaScriptUnicodeRegexpLanguage;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpElement;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpNamedGroupRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRegexpHost implements RegExpLanguageHost {
  /**
   * Used only to supply the known character classes.
   */
  private final DefaultRegExpPropertiesProvider myPropertiesProvider;

  /**
   * Entries with a null description are still valid and found by name or alias, but are left out
   * of top-level completion.
   */
  private final Property[] myBinaryProperties;
  private final Property[] myGeneralCategoryProperties;
  /**
   * Built once per instance and returned as is by getAllKnownProperties; each row is {name,
   * description}.
   */
  private final String[][] myToplevelCompletionProperties;

  {
    // The initializer runs for every instance before the constructor body, so each host holds its
    // own copy of the tables.
    myPropertiesProvider = DefaultRegExpPropertiesProvider.getInstance();

    //noinspection SpellCheckingInspection
    myBinaryProperties = new Property[]{
      new Property("ASCII", "ASCII"),
      new Property("AHex", "Hexadecimal digit or ASCII", "ASCII_Hex_Digit"),
      new Property("Alpha", "Alphabetic characters", "Alphabetic"),
      new Property("Any", null),
      new Property("Assigned", null),
      new Property("Bidi_C", null, "Bidi_Control"),
      new Property("Bidi_M", null, "Bidi_Mirrored"),
      new Property("CI", null, "Case_Ignorable"),
      new Property("Cased", null),
      new Property("CWCF", null, "Changes_When_Casefolded"),
      new Property("CWCM", null, "Changes_When_Casemapped"),
      new Property("CWL", null, "Changes_When_Lowercased"),
      new Property("CWKCF", null, "Changes_When_NFKC_Casefolded"),
      new Property("CWT", null, "Changes_When_Titlecased"),
      new Property("CWU", null, "Changes_When_Uppercased"),
      new Property("Dash", null),
      new Property("DI", null, "Default_Ignorable_Code_Point"),
      new Property("Dep", null, "Deprecated"),
      new Property("Dia", null, "Diacritic"),
      new Property("Emoji", null),
      new Property("Emoji_Component", null),
      new Property("Emoji_Modifier", null),
      new Property("Emoji_Modifier_Base", null),
      new Property("Emoji_Presentation", null),
      new Property("Ext", null, "Extender"),
      new Property("Gr_Base", null, "Grapheme_Base"),
      new Property("Gr_Ext", null, "Grapheme_Extend"),
      new Property("Hex", "Hexadecimal digit", "Hex_Digit"),
      new Property("IDSB", null, "IDS_Binary_Operator"),
      new Property("IDST", null, "IDS_Trinary_Operator"),
      new Property("IDC", null, "ID_Continue"),
      new Property("IDS", null, "ID_Start"),
      new Property("Ideo", null, "Ideographic"),
      new Property("Join_C", null, "Join_Control"),
      new Property("LOE", null, "Logical_Order_Exception"),
      new Property("Lower", "Lowercase Alphabetic", "Lowercase"),
      new Property("Math", "Math symbol"),
      new Property("NChar", null, "Noncharacter_Code_Point"),
      new Property("Pat_Syn", null, "Pattern_Syntax"),
      new Property("Pat_WS", null, "Pattern_White_Space"),
      new Property("QMark", null, "Quotation_Mark"),
      new Property("Radical", null),
      new Property("RI", null, "Regional_Indicator"),
      new Property("STerm", null, "Sentence_Terminal"),
      new Property("SD", null, "Soft_Dotted"),
      new Property("Term", null, "Terminal_Punctuation"),
      new Property("UIdeo", null, "Unified_Ideograph"),
      new Property("Upper", "Uppercase Alphabetic", "Uppercase"),
      new Property("VS", null, "Variation_Selector"),
      new Property("Whitespace", "Whitespace", "White_Space", "space", "WSpace"),
      new Property("XIDC", null, "XID_Continue"),
      new Property("XIDS", null, "XID_Start")
    };

    //noinspection SpellCheckingInspection
    myGeneralCategoryProperties = new Property[]{
      new Property("L", "Letter", "Letter"),
      new Property("Lu", "Uppercase Letter", "Uppercase_Letter"),
      new Property("Ll", "Lowercase Letter", "Lowercase_Letter"),
      new Property("Lt", "Titlecase Letter", "Titlecase_Letter"),
      new Property("Lm", "Modifier Letter", "Modifier_Letter"),
      new Property("Lo", "Other Letter", "Other_Letter"),
      new Property("M", "Mark", "Mark", "Combining_Mark"),
      new Property("Mn", "Non-Spacing Mark", "Nonspacing_Mark"),
      new Property("Mc", "Spacing Combining Mark", "Spacing_Mark"),
      new Property("Me", "Enclosing Mark", "Enclosing_Mark"),
      new Property("N", "Number", "Number"),
      new Property("Nd", "Decimal Digit Number", "Decimal_Number", "digit"),
      new Property("Nl", "Letter Number", "Letter_Number"),
      new Property("No", "Other Number", "Other_Number"),
      new Property("S", "Symbol", "Symbol"),
      new Property("Sm", "Math Symbol", "Math_Symbol"),
      new Property("Sc", "Currency Symbol", "Currency_Symbol"),
      new Property("Sk", "Modifier Symbol", "Modifier_Symbol"),
      new Property("So", "Other Symbol", "Other_Symbol"),
      new Property("P", "Punctuation", "Punctuation", "punct"),
      new Property("Pc", "Connector Punctuation", "Connector_Punctuation"),
      new Property("Pd", "Dash Punctuation", "Dash_Punctuation"),
      new Property("Ps", "Open Punctuation", "Open_Punctuation"),
      new Property("Pe", "Close Punctuation", "Close_Punctuation"),
      new Property("Pi", "Initial Punctuation", "Initial_Punctuation"),
      new Property("Pf", "Final Punctuation", "Final_Punctuation"),
      new Property("Po", "Other Punctuation", "Other_Punctuation"),
      new Property("Z", "Separator", "Separator"),
      new Property("Zs", "Space Separator", "Space_Separator"),
      new Property("Zl", "Line Separator", "Line_Separator"),
      new Property("Zp", "Paragraph Separator", "Paragraph_Separator"),
      new Property("C", "Other", "Other"),
      new Property("Cc", "Control", "Control", "cntrl"),
      new Property("Cf", "Format", "Format"),
      new Property("Cs", "Surrogate", "Surrogate"),
      new Property("Co", "Private Use", "Private_Use"),
      new Property("Cn", "Unassigned", "Unassigned"),
    };

    // Only 8 binary properties (ASCII, AHex, Alpha, Hex, Lower, Math, Upper, Whitespace) have a
    // description; they come first, followed by all 37 general categories, giving 45 rows.
    List<Property> interestingBinaryProperties = ContainerUtil.filter(myBinaryProperties, property -> property.description != null);
    myToplevelCompletionProperties = ArrayUtil.mergeArrays(
      toCompletionItems(interestingBinaryProperties.toArray(new Property[0])),
      toCompletionItems(myGeneralCategoryProperties));
  }

  public JSRegexpHost() {
  }

  @Override
  public boolean characterNeedsEscaping(final char c) {
    // A bare slash would end the JavaScript literal, so it is the only character reported as
    // needing an escape.
    return c == '/';
  }

  @Override
  public boolean supportsPerl5EmbeddedComments() {
    return false;
  }

  @Override
  public boolean supportsPossessiveQuantifiers() {
    return false;
  }

  @Override
  public boolean supportsPythonConditionalRefs() {
    return false;
  }

  @Override
  public boolean supportsNamedGroupSyntax(RegExpGroup group) {
    // ECMA4 is tested first, so it accepts only Python-style named groups even if ES6 flags are
    // also set; a null (unknown) dialect accepts neither kind.
    final DialectOptionHolder dialect = dialectOfHost(group);
    if (dialect != null && dialect.isECMA4) {
      return group.getType() == RegExpGroup.Type.PYTHON_NAMED_GROUP;
    }
    if (isES6Regexp(dialect)) {
      return group.getType() == RegExpGroup.Type.NAMED_GROUP;
    }
    return false;
  }

  @Override
  public boolean isValidGroupName(String name, @NotNull RegExpGroup group) {
    final DialectOptionHolder holder = dialectOfHost(group);
    // Outside ES6 and TypeScript the interface's default naming rule applies.
    if (!isES6Regexp(holder)) {
      return RegExpLanguageHost.super.isValidGroupName(name, group);
    }
    // Rejecting empty names here also keeps codePointAt(0) from throwing.
    if (StringUtil.isEmpty(name)) {
      return false;
    }
    // Unicode escape sequences are decoded first so the code point checks see the characters they
    // stand for.
    name = StringUtil.replaceUnicodeEscapeSequences(name);
    int firstCodePoint = name.codePointAt(0);
    if (!isGroupNameStart(firstCodePoint)) {
      return false;
    }
    int codePoint;
    // Advancing by charCount checks a supplementary character as one code point instead of two
    // surrogate halves.
    for (int i = Character.charCount(firstCodePoint); i < name.length(); i += Character.charCount(codePoint)) {
      codePoint = name.codePointAt(i);
      if (!isGroupNamePart(codePoint)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isGroupNameStart(int codePoint) {
    // The dollar sign and underscore are accepted explicitly, in addition to Unicode identifier
    // start characters.
    return Character.isUnicodeIdentifierStart(codePoint) || codePoint == '$' || codePoint == '_';
  }

  private static boolean isGroupNamePart(int codePoint) {
    return Character.isUnicodeIdentifierPart(codePoint) || codePoint == '$' || codePoint == '_';
  }

  @Override
  public boolean supportsNamedGroupRefSyntax(RegExpNamedGroupRef ref) {
    // Uses the same dialect order as supportsNamedGroupSyntax, so references and groups agree on
    // the accepted style.
    final DialectOptionHolder dialect = dialectOfHost(ref);
    if (dialect != null && dialect.isECMA4) {
      return ref.isPythonNamedGroupRef();
    }
    if (isES6Regexp(dialect)) {
      return ref.isNamedGroupRef();
    }
    return false;
  }

  @Override
  @NotNull
  public EnumSet<RegExpGroup.Type> getSupportedNamedGroupTypes(final RegExpElement context) {
    final DialectOptionHolder dialect = dialectOfHost(context);
    if (dialect != null && dialect.isECMA4) {
      return EnumSet.of(RegExpGroup.Type.PYTHON_NAMED_GROUP);
    }
    if (isES6Regexp(dialect)) {
      return EnumSet.of(RegExpGroup.Type.NAMED_GROUP);
    }
    return EMPTY_NAMED_GROUP_TYPES;
  }

  @Override
  public boolean supportsExtendedHexCharacter(RegExpChar regExpChar) {
    return isUnicodeRegexpLanguage(regExpChar) && regExpChar.getUnescapedText().charAt(1) == 'u';
  }

  @Override
  public Lookbehind supportsLookbehind(@NotNull final RegExpGroup lookbehindGroup) {
    // ECMA4 allows lookbehind only with alternatives of differing lengths; ES6 and TypeScript
    // allow any lookbehind.
    final DialectOptionHolder dialect = dialectOfHost(lookbehindGroup);
    if (dialect != null && dialect.isECMA4) {
      return Lookbehind.VARIABLE_LENGTH_ALTERNATION;
    }
    if (isES6Regexp(dialect)) {
      return Lookbehind.FULL;
    }
    return Lookbehind.NOT_SUPPORTED;
  }

  private static boolean isES6Regexp(@Nullable DialectOptionHolder dialect) {
    // TypeScript is treated as at least ES6 for regexp features.
    return dialect != null && (dialect.isECMA6 || dialect.isTypeScript);
  }

  @Override
  public boolean isValidCategory(@NotNull String category) {
    // A bare name is valid as a binary property or general category (by short name or alias, e.g.
    // "Lu" or "Uppercase_Letter"), or when it is itself the General_Category or Script property
    // name.
    return findProperty(myBinaryProperties, category) != null
      || findProperty(myGeneralCategoryProperties, category) != null
      || isGeneralCategory(category)
      || isScriptPropertyName(category);
  }

  @Override
  public boolean isValidPropertyValue(@NotNull String propertyName, @NotNull String value) {
    // In name=value form, General_Category values go through the category table including aliases,
    // and Script values through isValidUnicodeScript; any other property name, including binary
    // ones, accepts no value.
    if (isGeneralCategory(propertyName)) {
      return findProperty(myGeneralCategoryProperties, value) != null;
    }
    if (isScriptPropertyName(propertyName)) {
      return isValidUnicodeScript(value);
    }
    return false;
  }

  @Override
  @NotNull
  public String[][] getAllPropertyValues(@NotNull String propertyName) {
    if (isGeneralCategory(propertyName)) {
      return toCompletionItems(myGeneralCategoryProperties);
    }
    if (isScriptPropertyName(propertyName)) {
      // Each enum name is lower-cased and its underscore-separated words capitalized, e.g.
      // OLD_ITALIC becomes Old_Italic, matching the spelling isValidUnicodeScript requires.
      return ContainerUtil.map2Array(Character.UnicodeScript.values(), String[].class,
                                     script ->
                                       new String[]{
                                           StringUtil.capitalizeWords(StringUtil.toLowerCase(script.name()), "_", true, true)
                                       });
    }
    return EMPTY_COMPLETION_ITEMS_ARRAY;
  }

  @SuppressWarnings("SpellCheckingInspection")
  @Override
  public boolean supportsPropertySyntax(@NotNull PsiElement context) {
    // Property escapes need both the Unicode regexp language and an ES6 or TypeScript dialect.
    return isUnicodeRegexpLanguage(context) && isES6Regexp(dialectOfHost(context));
  }

  @Override
  @NotNull
  public String[][] getAllKnownProperties() {
    return myToplevelCompletionProperties;
  }

  @Nullable
  @Override
  public String getPropertyDescription(@Nullable String name) {
    // The general category table is searched first; a binary property without a description still
    // gives null here.
    final Property property = ObjectUtils.coalesce(findProperty(myGeneralCategoryProperties, name),
                                                   findProperty(myBinaryProperties, name));
    return property != null ? property.description : null;
  }

  @NotNull
  public String[][] getKnownCharacterClasses() {
    return myPropertiesProvider.getKnownCharacterClasses();
  }

  private static boolean isUnicodeRegexpLanguage(@NotNull PsiElement element) {
    // The language is taken from the regexp's own file, not from the host file.
    return EcmaScriptUnicodeRegexpLanguage.INSTANCE.equals(element.getContainingFile().getLanguage());
  }

  @Nullable
  private static DialectOptionHolder dialectOfHost(@NotNull PsiElement element) {
    // The dialect is detected on the file context of the regexp file rather than on the regexp
    // file itself; null means no dialect could be determined.
    return DialectDetector.dialectOfElement(FileContextUtil.getFileContext(element.getContainingFile()));
  }

  private static boolean isValidUnicodeScript(@NotNull String value) {
    // The capitalization check runs first so that forms like "latin" or "LATIN" are rejected;
    // forName throws for unknown names, which is mapped to false.
    if (!isStrictlyCapitalizedWords(value)) return false;
    try {
      return Character.UnicodeScript.forName(value) != null;
    }
    catch (IllegalArgumentException ignore) {
      return false;
    }
  }

  private static boolean isStrictlyCapitalizedWords(@NotNull String value) {
    // Any non-letter starts a new word, and each letter must be upper case exactly when it starts
    // a word: "Old_Italic" passes, while "OLD" fails at 'L' and "old" fails at 'o'.
    boolean isWordStart = true;
    for (final char c : value.toCharArray()) {
      if (!Character.isLetter(c)) {
        isWordStart = true;
      }
      else if (Character.isUpperCase(c) != isWordStart) {
        return false;
      }
      else {
        isWordStart = false;
      }
    }
    return true;
  }

  private static boolean isGeneralCategory(@NotNull String propertyName) {
    // Both the long name and its short alias are accepted.
    return StringUtil.equals(propertyName, "General_Category") || StringUtil.equals(propertyName, "gc");
  }

  private static boolean isScriptPropertyName(@NotNull String propertyName) {
    return StringUtil.equals("Script", propertyName)
           || StringUtil.equals("sc", propertyName)
           || StringUtil.equals("Script_Extensions", propertyName)
           || StringUtil.equals("scx", propertyName);
  }

  @NotNull
  private static String[][] toCompletionItems(Property[] properties) {
    // The description slot may be null for binary properties.
    return ContainerUtil.map2Array(properties, String[].class, property -> new String[]{property.name, property.description});
  }

  @Nullable
  private static Property findProperty(Property[] properties, @Nullable String name) {
    // A null name matches nothing, which lets getPropertyDescription pass its nullable argument
    // straight through.
    if (name == null) {
      return null;
    }
    // Linear scan in table order; within each entry the name is compared before its aliases, and
    // the first match wins.
    for (Property property : properties) {
      if (StringUtil.equals(property.name, name)) {
        return property;
      }
      for (String alias : property.aliases) {
        if (StringUtil.equals(alias, name)) {
          return property;
        }
      }
    }
    return null;
  }

  /**
   * A Unicode property with its short name, optional display text and alternative spellings that
   * lookups also accept.
   */
  public static class Property {

    public final String name;
    public final String description;
    /**
     * Built from varargs, so an entry given no aliases holds an empty array.
     */
    public final String[] aliases;

    public Property(@NotNull String name, @Nullable String description, String... aliases) {
      this.name = name;
      this.description = description;
      this.aliases = aliases;
    }
  }
}
