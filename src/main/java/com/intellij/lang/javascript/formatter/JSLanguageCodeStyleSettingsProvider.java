/*
 * Supplies the JavaScript formatter's settings page: for each settings tab it tells the settings
 * UI which platform options to show, how to relabel them, which custom JavaScript options to add
 * and in which groups, and what sample code to preview. The platform calls customizeSettings once
 * per SettingsType. That call first goes through the public static addJSOrTSCommonSettings, which
 * registers options against whatever JSCodeStyleSettings class it is given, then adds
 * JavaScript-only and Flow type-annotation spacing options. Preview text comes from getCodeSample
 * and is parsed by createFileFromText. The option-name arrays and most sample strings are public
 * static constants readable outside the class.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable.*;

/**
 * Holds no instance state: every override returns either a constant or a newly built object, so
 * one instance can serve any number of settings pages.
 */
public class JSLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {

  /**
   * Read from the message bundle once, when the class is initialized, and fixed after that. Every
   * option added by addFlowSpecificSettings uses it as its group title, which keeps the four Flow
   * spacing options together under one heading.
   */
  public static final String FLOW_CATEGORY_NAME = JSBundle.message("js.spaces.in.flow.category");

  // none, on colon, on value
  public static final int[] ALIGN_OBJECT_PROPERTIES_VALUES = new int[]{0, 2, 1};

  /**
   * Labels pair by index with ALIGN_OBJECT_PROPERTIES_VALUES. Picking the second label, on colon,
   * stores 2 in ALIGN_OBJECT_PROPERTIES, and picking the third, on value, stores 1, so stored
   * numbers do not follow display order. Any new choice must go at the same index in both arrays.
   */
  public static final String[] ALIGN_OBJECT_PROPERTIES_OPTIONS = new String[]{
    JSBundle.message("js.align.properties.none"),
    JSBundle.message("js.align.properties.on.colon"),
    JSBundle.message("js.align.properties.on.value")
  };

  /**
   * Values match the labels in ALIGN_VAR_STATEMENT_OPTIONS one to one, so the chosen label's index
   * is also the stored ALIGN_VAR_STATEMENTS value: 0 for no alignment, 1 for aligned var
   * statements, 2 for var statements and assignments.
   */
  public static final int[] ALIGN_VAR_STATEMENT_VALUES = new int[]{0, 1, 2};
  public static final String[] ALIGN_VAR_STATEMENT_OPTIONS = new String[]{
    JSBundle.message("js.code.style.do.not.align.var.statement"),
    JSBundle.message("js.code.style.align.var.statements"),
    JSBundle.message("js.code.style.align.var.statements.and.assignments")
  };

  @Override
  public @NotNull Language getLanguage() {
    // Binds the provider to plain JavaScript, while the preview files built in createFileFromText
    // are parsed with the JSX_HARMONY dialect.
    return JavascriptLanguage.INSTANCE;
  }

  @Override
  public @Nullable PsiFile createFileFromText(Project project, String text) {
    // Every preview sample is parsed as JSX_HARMONY, including ES6_SPACING_CODE_SAMPLE, which
    // holds a JSX element, class syntax, a generator and template literals. "dummy" is only the
    // name handed to the factory for the in-memory file, and both trailing flags are passed as
    // false.
    return PsiFileFactory.getInstance(project).createFileFromText("dummy",
                                                                  JavaScriptSupportLoader.JSX_HARMONY, text, false, false);
  }

  @Override
  public String getCodeSample(@NotNull SettingsType settingsType) {
    // Picks one preview per settings tab. Any SettingsType not listed here, COMMENTER_SETTINGS
    // among them, falls through to GENERAL_CODE_SAMPLE.
    switch (settingsType) {
      case WRAPPING_AND_BRACES_SETTINGS:
        return WRAPPING_CODE_SAMPLE;
      case BLANK_LINES_SETTINGS:
        return BLANK_LINES_CODE_SAMPLE;
      case SPACING_SETTINGS:
        // The spacing tab previews two samples back to back. ES6_SPACING_CODE_SAMPLE already ends
        // in a newline, so the extra "\n" leaves one blank line before function foo(x,y,z).
        return ES6_SPACING_CODE_SAMPLE + "\n" + SIMPLE_SPACING_CODE_SAMPLE;
      case INDENT_SETTINGS:
        return INDENTS_CODE_SAMPLE;
      default:
        return GENERAL_CODE_SAMPLE;
    }
  }

  @Override
  public void customizeSettings(final @NotNull CodeStyleSettingsCustomizable consumer, final @NotNull SettingsType settingsType) {
    // The shared JS/TS options are registered first, against JSCodeStyleSettings itself. The
    // class-brace option and the Flow options below come only from this override, so a caller of
    // the static helper with another settings class does not get them.
    addJSOrTSCommonSettings(consumer, JSCodeStyleSettings.class, settingsType);

    if (settingsType == SettingsType.SPACING_SETTINGS) {
      // Shown only on the spacing tab, in the before-left-brace group, and always bound to
      // JSCodeStyleSettings.class rather than to a passed-in settings class.
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_BEFORE_CLASS_LBRACE", JSBundle.message("space.before.class.lbrace"),
                                SPACES_BEFORE_LEFT_BRACE);
    }
    // Called for every settings type, but addFlowSpecificSettings adds options only when
    // settingsType is SPACING_SETTINGS.
    addFlowSpecificSettings(consumer, settingsType);
  }

  /**
   * Being public and static, it can be called with JSCodeStyleSettings or a subclass. Each
   * showCustomOption here names a field of settingsClass by string, so a renamed field must be
   * renamed here too. Only the spacing, blank-lines, wrapping-and-braces and commenter types add
   * anything; any other type leaves the consumer untouched.
   */
  public static void addJSOrTSCommonSettings(final @NotNull CodeStyleSettingsCustomizable consumer,
                                             final @NotNull Class<? extends JSCodeStyleSettings> settingsClass,
                                             final @NotNull SettingsType settingsType) {
    // Spacing settings
    if (settingsType == SettingsType.SPACING_SETTINGS) {
      // Shows every platform spacing option named in STANDARD_SPACING_OPTIONS. The
      // renameStandardOption calls further down only relabel entries of that list; each renamed
      // name appears in it.
      consumer.showStandardOptions(STANDARD_SPACING_OPTIONS);

      // Spacing around the name/value colon in object literals, such as {0:"zero",1:"one"} in
      // SIMPLE_SPACING_CODE_SAMPLE. Both options sit in the generic other group.
      consumer.showCustomOption(settingsClass, "SPACE_BEFORE_PROPERTY_COLON", JSBundle.message("space.before.name.value.separator"),
                                SPACES_OTHER);
      consumer.showCustomOption(settingsClass, "SPACE_AFTER_PROPERTY_COLON", JSBundle.message("space.after.name.value.separator"),
                                SPACES_OTHER);

      // Rest/spread and generator-star spacing. The preview shows them in "...rest" and in
      // "function *fibonacci" / "yield *fibonacci" of ES6_SPACING_CODE_SAMPLE.
      consumer.showCustomOption(settingsClass, "SPACE_AFTER_DOTS_IN_REST_PARAMETER", JSBundle.message("space.after.dots.in.rest.spread"),
                                SPACES_OTHER);
      consumer.showCustomOption(settingsClass, "SPACE_BEFORE_GENERATOR_MULT", JSBundle.message("space.before.generator.mult"),
                                SPACES_OTHER);
      consumer.showCustomOption(settingsClass, "SPACE_AFTER_GENERATOR_MULT", JSBundle.message("space.after.generator.mult"),
                                SPACES_OTHER);

      // A separate custom option for the space before a function's parenthesis, alongside the
      // relabelled platform options for declarations and calls. The sample line var foo = function
      // () {} exercises it.
      consumer.showCustomOption(settingsClass, "SPACE_BEFORE_FUNCTION_LEFT_PARENTH", JSBundle.message("space.before.function.left.parenth"),
                                SPACES_BEFORE_PARENTHESES);

      // Three within-braces options, previewed by {0:"zero",1:"one"}, import {Component} and the
      // array [0,1,2]. The array one is a custom field next to the relabelled indexer-bracket
      // option.
      consumer.showCustomOption(settingsClass, "SPACES_WITHIN_OBJECT_LITERAL_BRACES", JSBundle.message("spaces.within.object.literal.braces"),
                                SPACES_WITHIN);
      consumer.showCustomOption(settingsClass, "SPACES_WITHIN_IMPORTS", JSBundle.message("spaces.within.import.braces"),
                                SPACES_WITHIN);
      consumer.showCustomOption(settingsClass, "SPACE_WITHIN_ARRAY_INITIALIZER_BRACKETS", JSBundle.message("spaces.within.array.initializer"),
                                SPACES_WITHIN);

      // Relabels the platform bracket option as indexer brackets. Array literal brackets are
      // covered separately by SPACE_WITHIN_ARRAY_INITIALIZER_BRACKETS, shown just above.
      consumer.renameStandardOption("SPACE_WITHIN_BRACKETS", JSBundle.message("spaces.within.indexer.brackets"));
      // The before and within parenthesis options for calls and declarations reuse the same two
      // messages: this call and the next match the two within-parentheses calls below. The group
      // each option appears in tells the pairs apart.
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_CALL_PARENTHESES", JSBundle.message("js.function.call.parentheses"));
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_PARENTHESES", JSBundle.message("js.function.declaration.parentheses"));

      consumer.renameStandardOption("SPACE_WITHIN_METHOD_CALL_PARENTHESES", JSBundle.message("js.function.call.parentheses"));
      consumer.renameStandardOption("SPACE_WITHIN_METHOD_PARENTHESES", JSBundle.message("js.function.declaration.parentheses"));

      // Relabels the platform method-brace spacing for functions; previewed by "function
      // foo(x,y,z) {" in the simple sample.
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_LBRACE", JSBundle.message("js.space.before.function.left.brace"));

      // The platform unary option is relabelled for unary additive operators. Logical not gets its
      // own before/after pair, previewed by "!i > 10", and the async arrow parenthesis by "async
      // (x, y, z) =>".
      consumer.renameStandardOption("SPACE_AROUND_UNARY_OPERATOR", JSBundle.message("spaces.within.unary.additive"));
      consumer.showCustomOption(settingsClass, "SPACE_AROUND_ARROW_FUNCTION_OPERATOR", JSBundle.message("spaces.arrow.function"), SPACES_AROUND_OPERATORS);
      consumer.showCustomOption(settingsClass, "SPACE_BEFORE_UNARY_NOT", JSBundle.message("spaces.before.unary.not"), SPACES_AROUND_OPERATORS);
      consumer.showCustomOption(settingsClass, "SPACE_AFTER_UNARY_NOT", JSBundle.message("spaces.after.unary.not"), SPACES_AROUND_OPERATORS);
      consumer.showCustomOption(settingsClass, "SPACE_BEFORE_ASYNC_ARROW_LPAREN", JSBundle.message("spaces.async.arrow.function"), SPACES_BEFORE_PARENTHESES);

      // Spacing inside template-literal interpolations, previewed by `Hello, ${to} from
      // ${from.join(',')}` in the ES6 sample.
      consumer.showCustomOption(settingsClass, "SPACES_WITHIN_INTERPOLATION_EXPRESSIONS", JSBundle.message("spaces.within.interpolation.expressions"),
                                SPACES_WITHIN);
    }
    // Blank lines
    else if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
      // Shows the five standard blank-line options and relabels the method one.
      // BLANK_LINES_AROUND_FUNCTION is a separate custom field; BLANK_LINES_CODE_SAMPLE has both
      // class methods foo and bar and the nested function hello, so each has something to act on.
      consumer.showStandardOptions(STANDARD_BLANK_LINES_OPTIONS);
      consumer.renameStandardOption("BLANK_LINES_AROUND_METHOD", JSBundle.message("js.blank.lines.around.method"));

      consumer.showCustomOption(settingsClass, "BLANK_LINES_AROUND_FUNCTION", JSBundle.message("js.blank.lines.around.function"),
                                BLANK_LINES);
    }
    // Wrapping and braces
    else if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      // Shows STANDARD_WRAPPING_OPTIONS. Every option renamed or used as an anchor further down
      // (ARRAY_INITIALIZER_*, METHOD_BRACE_STYLE, METHOD_PARAMETERS_WRAP, CALL_PARAMETERS_WRAP and
      // the EXTENDS_* names) is in that list.
      consumer.showStandardOptions(STANDARD_WRAPPING_OPTIONS);

      // The platform's array-initializer wrap and brace-on-next-line options are reused for array
      // literals and relabelled to speak of brackets. The preview's numbers and colors arrays
      // exercise them.
      consumer.renameStandardOption("ARRAY_INITIALIZER_WRAP", JSBundle.message("js.code.style.array.group.name"));
      consumer.renameStandardOption("ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE", JSBundle.message("js.array.new.line.after.left.bracket"));
      consumer.renameStandardOption("ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE", JSBundle.message("js.array.new.line.before.right.bracket"));


      consumer.renameStandardOption("METHOD_BRACE_STYLE", JSBundle.message("js.function.brace.style"));
      // Anchored AFTER METHOD_BRACE_STYLE in the braces group, reusing the platform's brace
      // placement labels and values. Function declarations and function expressions such as
      // fOne:function(...) { therefore get separate brace styles shown side by side.
      consumer.showCustomOption(settingsClass, "FUNCTION_EXPRESSION_BRACE_STYLE", JSBundle.message("js.function.expression.brace.style"),
                                WRAPPING_BRACES, OptionAnchor.AFTER, "METHOD_BRACE_STYLE",
                                BRACE_PLACEMENT_OPTIONS, BRACE_PLACEMENT_VALUES);

      // Platform method and call options are relabelled as function parameters and function calls.
      // fTwo(a, b, c, fThree(d, e, f, g, h)) in the wrapping sample exercises both.
      consumer.renameStandardOption("METHOD_PARAMETERS_WRAP", JSBundle.message("js.function.parameters.wrap"));
      consumer.renameStandardOption("CALL_PARAMETERS_WRAP", JSBundle.message("js.function.call.wrap"));

      // Extends-list options are relabelled for class heritage clauses; "class Foo extends
      // BarComponent implements BazService, QuuxProvider" in the wrapping sample is their preview.
      consumer.renameStandardOption("EXTENDS_LIST_WRAP", JSBundle.message("js.extends.list.wrap"));
      consumer.renameStandardOption("ALIGN_MULTILINE_EXTENDS_LIST", JSBundle.message("js.align.multiline.extends.list"));
      consumer.renameStandardOption("EXTENDS_KEYWORD_WRAP", JSBundle.message("js.extends.keyword.wrap"));

      // Placed in the comments group; the multi-line C-style block in WRAPPING_CODE_SAMPLE, with
      // its staggered indentation, is the text it reformats in the preview.
      consumer.showCustomOption(settingsClass, "REFORMAT_C_STYLE_COMMENTS", JSBundle.message("js.format.cstyle.comments"),
                                WRAPPING_COMMENTS);

      // Each of the three wrap options here passes null as its group and the platform wrap labels
      // and values. The align option after it passes the wrap option's own label message as its
      // group. This pairs object literals, var declarations and imports with their alignment
      // settings.
      consumer.showCustomOption(settingsClass, "OBJECT_LITERAL_WRAP", JSBundle.message("js.code.style.object.literals.category.name"),
                                null, WRAP_OPTIONS, WRAP_VALUES);

      // Uses ALIGN_OBJECT_PROPERTIES_OPTIONS and ALIGN_OBJECT_PROPERTIES_VALUES, so the
      // out-of-order mapping (on colon stores 2, on value stores 1) applies to what is saved. The
      // foo object with "data :" and "numbers:" previews it.
      consumer.showCustomOption(settingsClass, "ALIGN_OBJECT_PROPERTIES", JSBundle.message("js.code.style.align.caption"),
                                JSBundle.message("js.code.style.object.literals.category.name"),
                                ALIGN_OBJECT_PROPERTIES_OPTIONS, ALIGN_OBJECT_PROPERTIES_VALUES);

      consumer.showCustomOption(settingsClass, "VAR_DECLARATION_WRAP", JSBundle.message("js.wrap.settings.var.group.name"),
                                null, WRAP_OPTIONS, WRAP_VALUES);

      // Previewed by the pre-aligned "var myLink  = ..., local   = true, initial = -1;" statement
      // in the wrapping sample.
      consumer.showCustomOption(settingsClass, "ALIGN_VAR_STATEMENTS", JSBundle.message("js.code.style.align.caption"),
                                JSBundle.message("js.wrap.settings.var.group.name"),
                                ALIGN_VAR_STATEMENT_OPTIONS, ALIGN_VAR_STATEMENT_VALUES);
      // Import wrapping, previewed by "import {property1, property2, property3} from
      // './myModule.js'".
      consumer.showCustomOption(settingsClass, "IMPORTS_WRAP", JSBundle.message("js.wrap.settings.import"),
                                null, WRAP_OPTIONS, WRAP_VALUES);
      // Unlike its neighbours, passes no label or value arrays, only a caption and the import
      // group, so it is added with the consumer's default option form.
      consumer.showCustomOption(settingsClass, "ALIGN_IMPORTS", JSBundle.message("js.code.style.align.from.clause.caption"),
                                JSBundle.message("js.wrap.settings.import"));

      // Call-chain option, previewed by chainRoot.x().y() followed by .z() and the long
      // firstCall...s() chain.
      consumer.showCustomOption(settingsClass, "CHAINED_CALL_DOT_ON_NEW_LINE", JSBundle.message("js.chained.call.dot.on.next.line"),
                                WRAPPING_CALL_CHAIN);
    }
    // Comment settings
    else if (settingsType == SettingsType.COMMENTER_SETTINGS) {
      // Two separate calls each show one standard option. doCustomizeDefaults sets their defaults:
      // first column off, added space on.
      consumer.showStandardOptions("LINE_COMMENT_AT_FIRST_COLUMN");
      consumer.showStandardOptions("LINE_COMMENT_ADD_SPACE");
    }
  }

  /**
   * Adds four Flow type-annotation spacing options, all under FLOW_CATEGORY_NAME and always bound
   * to JSCodeStyleSettings.class, whatever class the shared helper was given. Any type other than
   * spacing adds nothing.
   */
  private static void addFlowSpecificSettings(@NotNull CodeStyleSettingsCustomizable consumer,
                                              @NotNull SettingsType settingsType) {
    if (settingsType == SettingsType.SPACING_SETTINGS) {
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_BEFORE_TYPE_COLON", JSBundle.message("space.before.type.colon"),
                                FLOW_CATEGORY_NAME);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_AFTER_TYPE_COLON", JSBundle.message("space.after.type.colon"),
                                FLOW_CATEGORY_NAME);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACES_WITHIN_OBJECT_TYPE_BRACES",
                                JSBundle.message("spaces.within.object.type.braces"),
                                FLOW_CATEGORY_NAME);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACES_WITHIN_UNION_TYPES",
                                JSBundle.message("js.wrap.settings.union.and.intersection.types"),
                                FLOW_CATEGORY_NAME);
    }
  }

  @Override
  protected void customizeDefaults(final @NotNull CommonCodeStyleSettings commonSettings,
                                   final @NotNull CommonCodeStyleSettings.IndentOptions indentOptions) {
    // Delegates to the static helper, which applies the same defaults without needing a provider
    // instance.
    doCustomizeDefaults(commonSettings, indentOptions);
  }

  /**
   * Changes only three values: continuation indent becomes 4, and the two commenter options shown
   * by addJSOrTSCommonSettings get their defaults. Every other common and indent default stays as
   * the platform sets it.
   */
  public static void doCustomizeDefaults(final @NotNull CommonCodeStyleSettings commonSettings,
                                         final @NotNull CommonCodeStyleSettings.IndentOptions indentOptions) {
    indentOptions.CONTINUATION_INDENT_SIZE = 4;
    // These defaults match the two options the commenter tab shows, so the tab opens with
    // first-column placement off and the space after the line-comment marker on.
    commonSettings.LINE_COMMENT_AT_FIRST_COLUMN = false;
    commonSettings.LINE_COMMENT_ADD_SPACE = true;
  }


  /**
   * Platform spacing option names shown whole on the spacing tab. Some are relabelled in
   * addJSOrTSCommonSettings, and every relabelled name appears here. A name left out of this list
   * is not shown, and its renameStandardOption call has nothing to relabel.
   */
  public static final String[] STANDARD_SPACING_OPTIONS = {
    "SPACE_AFTER_COLON",
    "SPACE_AFTER_COMMA",
    "SPACE_AFTER_QUEST",
    "SPACE_AROUND_ADDITIVE_OPERATORS",
    "SPACE_AROUND_ASSIGNMENT_OPERATORS",
    "SPACE_AROUND_BITWISE_OPERATORS",
    "SPACE_AROUND_BITWISE_OPERATORS",
    "SPACE_AROUND_EQUALITY_OPERATORS",
    "SPACE_AROUND_LOGICAL_OPERATORS",
    "SPACE_AROUND_MULTIPLICATIVE_OPERATORS",
    "SPACE_AROUND_RELATIONAL_OPERATORS",
    "SPACE_BEFORE_CATCH_LBRACE",
    "SPACE_BEFORE_COLON",
    "SPACE_BEFORE_COMMA",
    "SPACE_BEFORE_ELSE_LBRACE",
    "SPACE_BEFORE_FINALLY_LBRACE",
    "SPACE_BEFORE_FOR_LBRACE",
    "SPACE_BEFORE_FOR_PARENTHESES",
    "SPACE_BEFORE_IF_LBRACE",
    "SPACE_BEFORE_IF_PARENTHESES",
    "SPACE_BEFORE_METHOD_CALL_PARENTHESES",
    "SPACE_BEFORE_METHOD_LBRACE",
    "SPACE_BEFORE_METHOD_PARENTHESES",
    "SPACE_BEFORE_QUEST",
    "SPACE_BEFORE_SEMICOLON",
    "SPACE_BEFORE_SWITCH_LBRACE",
    "SPACE_BEFORE_SWITCH_PARENTHESES",
    "SPACE_BEFORE_TRY_LBRACE",
    "SPACE_BEFORE_TYPE",
    "SPACE_BEFORE_WHILE_LBRACE",
    "SPACE_BEFORE_WHILE_PARENTHESES",
    "SPACE_WITHIN_CATCH_PARENTHESES",
    "SPACE_WITHIN_FOR_PARENTHESES",
    "SPACE_WITHIN_IF_PARENTHESES",
    "SPACE_WITHIN_METHOD_CALL_PARENTHESES",
    "SPACE_WITHIN_METHOD_PARENTHESES",
    "SPACE_WITHIN_SWITCH_PARENTHESES",
    "SPACE_WITHIN_WHILE_PARENTHESES",
    "SPACE_WITHIN_PARENTHESES",
    "SPACE_WITHIN_BRACKETS",
    "SPACE_BEFORE_CATCH_PARENTHESES",
    "SPACE_AROUND_SHIFT_OPERATORS",
    "SPACE_AROUND_UNARY_OPERATOR",
    "SPACE_BEFORE_DO_LBRACE",
    "SPACE_BEFORE_WHILE_KEYWORD",
    "SPACE_BEFORE_ELSE_KEYWORD",
    "SPACE_BEFORE_CATCH_KEYWORD",
    "SPACE_BEFORE_FINALLY_KEYWORD",
  };

  /**
   * Five platform blank-line options. BLANK_LINES_AROUND_METHOD is relabelled, and the custom
   * BLANK_LINES_AROUND_FUNCTION is added next to these.
   */
  public static final String[] STANDARD_BLANK_LINES_OPTIONS = {
    "KEEP_BLANK_LINES_IN_CODE",
    "BLANK_LINES_AFTER_IMPORTS",
    "BLANK_LINES_AROUND_FIELD",
    "BLANK_LINES_AROUND_METHOD",
    "BLANK_LINES_AROUND_CLASS",
  };

  /**
   * Platform wrapping and brace option names for the wrapping tab. METHOD_BRACE_STYLE must stay in
   * the list because FUNCTION_EXPRESSION_BRACE_STYLE is anchored after it. The array, parameter,
   * call and extends entries are also relabelled for JavaScript.
   */
  public static final String[] STANDARD_WRAPPING_OPTIONS =  {
    "RIGHT_MARGIN",
    "WRAP_ON_TYPING",
    "KEEP_LINE_BREAKS",
    "KEEP_FIRST_COLUMN_COMMENT",
    "KEEP_SIMPLE_BLOCKS_IN_ONE_LINE",
    "KEEP_SIMPLE_METHODS_IN_ONE_LINE",
    "BRACE_STYLE",

    "METHOD_BRACE_STYLE",
    "METHOD_PARAMETERS_WRAP",
    "METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE",
    "METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE",
    "ALIGN_MULTILINE_PARAMETERS",

    "CALL_PARAMETERS_WRAP",
    "CALL_PARAMETERS_LPAREN_ON_NEXT_LINE",
    "CALL_PARAMETERS_RPAREN_ON_NEXT_LINE",
    "ALIGN_MULTILINE_PARAMETERS_IN_CALLS",
    "METHOD_CALL_CHAIN_WRAP",
    "ALIGN_MULTILINE_CHAINED_METHODS",
    "PREFER_PARAMETERS_WRAP",

    "IF_BRACE_FORCE",
    "ELSE_ON_NEW_LINE",

    "FOR_STATEMENT_WRAP",
    "ALIGN_MULTILINE_FOR",
    "FOR_STATEMENT_LPAREN_ON_NEXT_LINE",
    "FOR_STATEMENT_RPAREN_ON_NEXT_LINE",
    "FOR_BRACE_FORCE",

    "WHILE_BRACE_FORCE",
    "DOWHILE_BRACE_FORCE",
    "WHILE_ON_NEW_LINE",

    "INDENT_CASE_FROM_SWITCH",
    "CATCH_ON_NEW_LINE",
    "BINARY_OPERATION_WRAP",
    "BINARY_OPERATION_SIGN_ON_NEXT_LINE",
    "ALIGN_MULTILINE_BINARY_OPERATION",
    "PARENTHESES_EXPRESSION_LPAREN_WRAP",
    "PARENTHESES_EXPRESSION_RPAREN_WRAP",

    "ASSIGNMENT_WRAP",
    "PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE",
    "ALIGN_MULTILINE_TERNARY_OPERATION",
    "TERNARY_OPERATION_WRAP",
    "TERNARY_OPERATION_SIGNS_ON_NEXT_LINE",

    "ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION",
    "ARRAY_INITIALIZER_WRAP",
    "ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE",
    "ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE",

    "SPECIAL_ELSE_IF_TREATMENT",
    "FINALLY_ON_NEW_LINE",
    "WRAP_COMMENTS",

    "EXTENDS_LIST_WRAP",
    "ALIGN_MULTILINE_EXTENDS_LIST",
    "EXTENDS_KEYWORD_WRAP",
    "CLASS_BRACE_STYLE"
  };

  /**
   * Fallback preview for any tab getCodeSample does not match. Its mixed two- and three-space
   * indentation, missing spaces around operators and one-line blocks such as "if (Fm >=
   * Fl){Fm=Fl}" give the formatter indentation, spacing and brace changes to show.
   */
  public static final String GENERAL_CODE_SAMPLE = "import {Component} from 'react'\n" +
                                                   "\n" +
                                                   "function foo(){\n" +
                                                   "  ct(a,b)\n" +
                                                   "\n" +
                                                   "\n" +
                                                   "  c0=c0+1\n" +
                                                   "   if (c0 >= 2)cl0.left=-100\n" +
                                                   "  TC=TC+1\n" +
                                                   "  if (Fm >= Fl){Fm=Fl}\n" +
                                                   "  while (TC != Bl){Bo+=1;x++}\n" +
                                                   "  if (Bo >= 1){\n" +
                                                   "   x=x-5\n" +
                                                   "   if (x >= 0){\n" +
                                                   "    if (s!=\"C\") return\n" +
                                                   "   }\n" +
                                                   "   if (x == 0){\n" +
                                                   "    if (x <= 0){\n" +
                                                   "     if (s!=\"C\"){\n" +
                                                   "      x=1\n" +
                                                   "     }else{\n" +
                                                   "      x=10\n" +
                                                   "     }\n" +
                                                   "    }\n" +
                                                   "   }\n" +
                                                   "   x=0\n" +
                                                   "   for (x1=0; x1<10; x1++) if (EX[x1] >= -50){x=1}\n" +
                                                   "   if (x == 0) B(\"a\",\"b\")\n" +
                                                   "  }\n" +
                                                   "}";
  /**
   * Many lines are far wider than the 40-column margin getRightMargin reports for this tab. For
   * example, "var x = 1, y = 2, foregroundColor = 'transparent', ..." is about ninety characters,
   * so the var, call, chain, array and object wrap options all change the preview. The "//
   * preserve spaces" line keeps "j ++" as written.
   */
  public static final String WRAPPING_CODE_SAMPLE = "import {Component} from 'react'\n" +
                                                    "import {Rx} from 'rxjs/Observable'\n" +
                                                    "import {property1, property2, property3} from './myModule.js'\n" +
                                                    "\n" +
                                                    "class Foo extends BarComponent implements BazService, QuuxProvider {\n" +
                                                    "}\n" +
                                                    "\n" +
                                                    "function buzz() { return 0; }\n" +
                                                    "var x = 1, y = 2, foregroundColor = 'transparent', highlightColor = 'lime', font = 'Arial';\n" +
                                                    "/*\n" +
                                                    " Multiline\n" +
                                                    "   C-style\n" +
                                                    "     Comment\n" +
                                                    " */\n" +
                                                    "var myLink  = {img: \"btn.gif\"},\n" +
                                                    "    local   = true,\n" +
                                                    "    initial = -1;\n" +
                                                    "width = 400\n" +
                                                    "height = 300\n" +
                                                    "\n" +
                                                    "var foo = {\n" +
                                                    "    numbers:['one', 'two', 'three', 'four', 'five', 'six'],\n" +
                                                    "    data : {a:{id: 123, type: \"String\", isAvailable: true},\n" +
                                                    "b:{id: 456, type:\"Int\"}},\n" +
                                                    "// fBar : function (x,y);\n" +
                                                    "    fOne:function(a, b, c, d, e, f, g, h) {\n" +
                                                    "        var x = a + b + c + d + e + f + g + h;\n" +
                                                    "        fTwo(a, b, c, fThree(d, e, f, g, h));\n" +
                                                    "        var z = a == 'Some string' ? 'yes' : 'no';\n" +
                                                    "        z = a == 10 ? 'yes' : 'no';\n" +
                                                    "        var colors = ['red', 'green', 'blue', 'black', 'white', 'gray'];\n" +
                                                    "        for (j = 0; j < 2; j ++) i = a;" + // preserve spaces
                                                    "        for (var i = 0; i < colors.length; i++)\n" +
                                                    "             var colorString = this.numbers[i];\n" +
                                                    "    },\n" +
                                                    "\n" +
                                                    " chainedCallSample: function(a,b,c,d,e,f) {\n" +
                                                    "        chainRoot.firstCall(a,b,c,d,e,f,g).secondCall(a,b,c,d).thirdCall(a,b,c,d).fourthCall().q(a).r(a,b).s();\n" +
                                                    "        chainRoot.x().y()\n" +
                                                    "        .z();" +
                                                    "     },\n" +
                                                    " callArgumentsSample: function () {\n" +
                                                    "    this.fTwo(\"one\", \"two\", \"three\", \"four\");\n" +
                                                    "    this.fThree({\n" +
                                                    "      strA: 'a',\n" +
                                                    "      strB: 'b',\n" +
                                                    "      strC: 'c',\n" +
                                                    "      strD: 'd'\n" +
                                                    "    }, 'strE');\n" +
                                                    "    [1, 2, 3].reduce(function (previousValue, currentValue) {\n" +
                                                    "      return previousValue + currentValue;\n" +
                                                    "    }, 10);\n" +
                                                    "  },\n" +
                                                    "    /**\n" +
                                                    "     * Function JSDoc. Long lines can be wrapped with 'Comments'/'Wrap at right margin' option\n" +
                                                    "     * @param {string} a Parameter A description.\n" +
                                                    "     * @param {string} b Parameter B description. Can extend beyond the right margin.\n" +
                                                    "     */\n" +
                                                    "    fTwo:function(a, b, c, d) {\n" +
                                                    "        foo(a, b, c, d); // Line comment which can be wrapped if long.\n" +
                                                    "        if (true)\n" +
                                                    "            return c;\n" +
                                                    "        if (a == 'one' && (b == 'two' || c == 'three')) {\n" +
                                                    "            return a + b + c + d;\n" +
                                                    "        } else return strD;\n" +
                                                    "        if (a == 'one') {\n" +
                                                    "            return 1;\n" +
                                                    "        }\n" +
                                                    "        else if(a == 'two') {\n" +
                                                    "            return 2;\n" +
                                                    "        }\n" +
                                                    "        var number = -10;\n" +
                                                    "        while (x < 0) {\n" +
                                                    "            number = number + 1;\n" +
                                                    "        }\n" +
                                                    "        do {\n" +
                                                    "            number = number + 1;\n" +
                                                    "        } while (number < 10);\n" +
                                                    "        return d;\n" +
                                                    "    },\n" +
                                                    "\n" +
                                                    "    fThree:function({strA, strB, strC, strD}, strE) {\n" +
                                                    "        var number = prompt(\"Enter a number:\", 0);\n" +
                                                    "        switch (number) {\n" +
                                                    "            case 0 :\n" +
                                                    "                alert(\"Zero\");\n" +
                                                    "                break;\n" +
                                                    "            case 1:\n" +
                                                    "                alert(\"One\");\n" +
                                                    "                break;\n" +
                                                    "        }\n" +
                                                    "        try {\n" +
                                                    "            a[2]= 10;\n" +
                                                    "        }\n" +
                                                    "        catch(e) {\n" +
                                                    "            alert(\"Failure: \" + e.message);\n" +
                                                    "        }\n" +
                                                    "        return strA + strB + strC + strD + strE;\n" +
                                                    "    }\n" +
                                                    "};";

  /**
   * Has no blank lines between imports, fields and methods, and two blank lines in a row inside
   * bar. The around-field, around-method, after-imports and keep-blank-lines settings all change
   * the preview.
   */
  public static final String BLANK_LINES_CODE_SAMPLE = "/**\n" +
                                                       " * This is a sample file\n" +
                                                       " */\n" +
                                                       "import {Component} from 'React'\n" +
                                                       "import {add, subtract} from 'utils';\n" +
                                                       "class Foo {\n" +
                                                       "    field1 = 1;\n" +
                                                       "    field2 = 2;\n" +
                                                       "    foo() {\n" +
                                                       "        console.log('foo')\n" +
                                                       "    }\n" +
                                                       "    static bar() {\n" +
                                                       "        function hello(n) {\n" +
                                                       "            console.log('hello ' + n)\n" +
                                                       "        }\n" +
                                                       "        var x = 1;\n" +
                                                       "\n" +
                                                       "\n" +
                                                       "        while (x < 10) {\n" +
                                                       "            hello(x)\n" +
                                                       "        }\n" +
                                                       "    }\n" +
                                                       "}";
  /**
   * Private and read only by getCodeSample, which puts it ahead of SIMPLE_SPACING_CODE_SAMPLE. It
   * covers destructuring parameters, arrow functions, template interpolation, a JSX element, a
   * generator and a rest element, each tied to a custom spacing option above.
   */
  private static final String ES6_SPACING_CODE_SAMPLE =
    "import {Component} from 'react'\n" +
    "export class Greeter {\n" +
    "    greetNTimes(to, {from, times}) {\n" +
    "        return range(times).map(item => this.greet(to, from))\n" +
    "    }\n" +
    "}\n" +
    "\n" +
    "export class ConsoleGreeter extends Greeter {\n" +
    "    greet(to, from) {\n" +
    "        return `Hello, ${to} from ${from.join(',')}`\n" +
    "    }\n" +
    "}\n" +
    "\n" +
    "export class ReactGreeter extends Greeter {\n" +
    "    greet(to, from) {\n" +
    "        return (<div className=\"greeting\">\n" +
    "            Hello, {to} from\n" +
    "            {from.map(name => <Name>{name}</Name>)}\n" +
    "        </div>)\n" +
    "    }\n" +
    "}\n" +
    "\n" +
    "new ConsoleGreeter().greetNTimes('World', {name: ['Webstorm'], times: 3})\n" +
    "function *fibonacci(current = 1, next = 1) {\n" +
    "    yield current;\n" +
    "    yield *fibonacci(next, current + next);\n" +
    "}\n" +
    "\n" +
    "let [first, second, ...rest] = take(fibonacci(), 10)\n";

  /**
   * Second half of the spacing preview, with operators, commas, colons, keywords and parentheses
   * written in mixed styles, e.g. "function foo(x,y,z)" with no spaces after commas and "x.map( s
   * => s.length )" with spaces inside.
   */
  public static final String SIMPLE_SPACING_CODE_SAMPLE = "function foo(x,y,z) {\n" +
                                                          "    var i = 0;\n" +
                                                          "    var x = {0:\"zero\",1:\"one\"};\n" +
                                                          "    var a = [0,1,2];\n" +
                                                          "    var foo = function () {}\n" +
                                                          "    var asyncFoo = async (x, y, z) => { }\n" +
                                                          "    var v = x.map( s => s.length );\n" +
                                                          "    if (!i > 10) {\n" +
                                                          "        for (var j = 0; j < 10; j++) {\n" +
                                                          "            switch (j) {\n" +
                                                          "                case 0:\n" +
                                                          "                    value = \"zero\";\n" +
                                                          "                    break;\n" +
                                                          "                case 1:\n" +
                                                          "                    value = \"one\";\n" +
                                                          "                    break;\n" +
                                                          "            }\n" +
                                                          "            var c = j > 5 ? \"GT 5\" : \"LE 5\";\n" +
                                                          "        }\n" +
                                                          "    } else {\n" +
                                                          "        var j = 0;\n" +
                                                          "        try {\n" +
                                                          "            while (j < 10) {\n" +
                                                          "                if (i == j || j > 5) {\n" +
                                                          "                    a[j] = i + j * 12;\n" +
                                                          "                }\n" +
                                                          "                i = (j << 2) & 4;\n" +
                                                          "                j++;\n" +
                                                          "            }\n" +
                                                          "            do {\n" +
                                                          "                j--;\n" +
                                                          "            } while (j > 0)\n" +
                                                          "        } catch (e) {\n" +
                                                          "            alert(\"Failure: \" + e.message);\n" +
                                                          "        } finally {\n" +
                                                          "            reset(a,i);\n" +
                                                          "        }\n" +
                                                          "    }\n" +
                                                          "}";
  /**
   * Indent-tab preview: the call arguments start eight columns in, the nested object literal
   * inside firstCall is under-indented, and .secondCall() continues a chain on its own line.
   * Indent and continuation indent (default 4, from doCustomizeDefaults) then visibly reshape it.
   */
  public static final String INDENTS_CODE_SAMPLE = "foo(\n" +
                                                   "        \"demo\",\n" +
                                                   "        {\n" +
                                                   "            title:\"Demo\",\n" +
                                                   "            width:100\n" +
                                                   "        },\n" +
                                                   "        function() {\n" +
                                                   "            object.firstCall({\n" +
                                                   "            a:'a',\n" +
                                                   "            b:'b'})\n" +
                                                   "            .secondCall();\n" +
                                                   "        }\n" +
                                                   ");";

  @Override
  public IndentOptionsEditor getIndentOptionsEditor() {
    // Returns a new indent editor on each call, constructed with null.
    return new JSIndentOptionsEditor(null);
  }

  @Override
  public @Nullable CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
    // Creates a new JSCodeStyleSettings for the given settings container. That class holds the
    // fields named by the strings that customizeSettings passes to showCustomOption.
    return new JSCodeStyleSettings(settings);
  }

  @Override
  public @NotNull CodeStyleConfigurable createConfigurable(@NotNull CodeStyleSettings baseSettings, @NotNull CodeStyleSettings modelSettings) {
    // Builds a new JavaScript configurable from the base and model settings it is handed.
    return new JSCodeStyleConfigurable(baseSettings, modelSettings);
  }

  @Override
  public int getRightMargin(@NotNull SettingsType settingsType) {
    // Only the wrapping-and-braces tab reports a 40-column margin, which the long lines of
    // WRAPPING_CODE_SAMPLE exceed. Every other tab gets the superclass value.
    if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      return 40;
    }
    return super.getRightMargin(settingsType);
  }
}
