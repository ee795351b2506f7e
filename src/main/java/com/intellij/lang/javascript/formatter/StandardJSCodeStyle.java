/*
 * Defines a predefined JavaScript code style named "JavaScript Standard Style" that can be applied
 * to any CodeStyleSettings. apply() writes the style into the JavaScript common settings and the
 * JSCodeStyleSettings custom settings: two-space indents without tabs, single quotes, no statement
 * semicolons, no alignment of multiline constructs, and many spacing rules. install() applies it
 * to a project's settings through JSCodeStyleUtil.updateProjectCodeStyle. isInstalled() reads the
 * project's current settings and compares them against a subset of the values apply() writes. If
 * the JavaScript common settings have no indent options, apply() changes nothing and isInstalled()
 * returns false.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;

import org.jetbrains.annotations.NotNull;

public class StandardJSCodeStyle extends PredefinedCodeStyle {

  public StandardJSCodeStyle() {
    super("JavaScript Standard Style", JavascriptLanguage.INSTANCE);
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(JavascriptLanguage.INSTANCE);
    JSCodeStyleSettings jsSettings = settings.getCustomSettings(JSCodeStyleSettings.class);
    CommonCodeStyleSettings.IndentOptions indentOptions = commonSettings.getIndentOptions();
    // The check comes before every write, so a settings object with no indent options is left
    // entirely unchanged, not partly styled.
    if (indentOptions == null) return;

    // Continuation, normal and tab sizes are all 2 and tabs are off, so each indent level is
    // exactly two spaces.
    indentOptions.CONTINUATION_INDENT_SIZE = 2;
    indentOptions.INDENT_SIZE = 2;
    indentOptions.TAB_SIZE = 2;
    indentOptions.USE_TAB_CHARACTER = false;

    //Alignment
    commonSettings.ALIGN_MULTILINE_PARAMETERS_IN_CALLS = false;
    commonSettings.ALIGN_MULTILINE_PARAMETERS = false;
    commonSettings.ALIGN_MULTILINE_TERNARY_OPERATION = false;
    commonSettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION = false;
    commonSettings.ALIGN_MULTILINE_CHAINED_METHODS = false;
    commonSettings.ALIGN_MULTILINE_FOR = false;


    //String
    jsSettings.USE_DOUBLE_QUOTES = false;
    // isInstalled() requires both this flag and USE_DOUBLE_QUOTES being false, so these two
    // settings are checked as a pair.
    jsSettings.FORCE_QUOTE_STYlE = true;

    // Spaces before left braces
    commonSettings.SPACE_BEFORE_CATCH_LBRACE = true;
    commonSettings.SPACE_BEFORE_ELSE_LBRACE = true;
    commonSettings.SPACE_BEFORE_FINALLY_LBRACE = true;
    commonSettings.SPACE_BEFORE_FOR_LBRACE = true;
    commonSettings.SPACE_BEFORE_IF_LBRACE = true;
    commonSettings.SPACE_BEFORE_METHOD_LBRACE = true;
    commonSettings.SPACE_BEFORE_SWITCH_LBRACE = true;
    commonSettings.SPACE_BEFORE_TRY_LBRACE = true;
    commonSettings.SPACE_BEFORE_WHILE_LBRACE = true;
    commonSettings.SPACE_BEFORE_DO_LBRACE = true;

    // These cover the parentheses after control keywords such as if, for and while, which are
    // separate from the declaration and call settings further down.
    commonSettings.SPACE_BEFORE_FOR_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_IF_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_WHILE_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_CATCH_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_WHILE_KEYWORD = true;
    commonSettings.SPACE_BEFORE_ELSE_KEYWORD = true;
    commonSettings.SPACE_BEFORE_CATCH_KEYWORD = true;
    commonSettings.SPACE_BEFORE_FINALLY_KEYWORD = true;

    // Before method definition parentheses
    jsSettings.SPACE_BEFORE_FUNCTION_LEFT_PARENTH = true;
    // Declarations get a space before their parentheses, while
    // SPACE_BEFORE_METHOD_CALL_PARENTHESES is set to false below, so calls do not.
    commonSettings.SPACE_BEFORE_METHOD_PARENTHESES = true;

    // Around operators
    commonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS = true;
    commonSettings.SPACE_AROUND_LOGICAL_OPERATORS = true;
    commonSettings.SPACE_AROUND_EQUALITY_OPERATORS = true;
    commonSettings.SPACE_AROUND_RELATIONAL_OPERATORS = true;
    commonSettings.SPACE_AROUND_BITWISE_OPERATORS = true;
    commonSettings.SPACE_AROUND_ADDITIVE_OPERATORS = true;
    commonSettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS = true;
    commonSettings.SPACE_AROUND_SHIFT_OPERATORS = true;
    jsSettings.SPACE_AROUND_ARROW_FUNCTION_OPERATOR = true;

    commonSettings.SPACE_AFTER_COMMA = true;

    // "Keep when reformatting" and blank lines
    commonSettings.KEEP_SIMPLE_BLOCKS_IN_ONE_LINE = true;
    commonSettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE = true;
    // At most one blank line is kept inside code when reformatting.
    commonSettings.KEEP_BLANK_LINES_IN_CODE = 1;

    commonSettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE = true;
    // Both semicolon flags are set together, and isInstalled() checks both of them.
    jsSettings.USE_SEMICOLON_AFTER_STATEMENT = false;
    jsSettings.FORCE_SEMICOLON_STYLE = true;
    jsSettings.SPACES_WITHIN_IMPORTS = true;
    // Spaces
    commonSettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
    commonSettings.SPACE_AROUND_UNARY_OPERATOR = false;
    jsSettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACKETS = false;

    commonSettings.SPACE_WITHIN_METHOD_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_IF_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_FOR_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_WHILE_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_CATCH_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_SWITCH_PARENTHESES = false;
    jsSettings.SPACES_WITHIN_OBJECT_LITERAL_BRACES = false;
    commonSettings.SPACE_AFTER_QUEST = true;
    commonSettings.SPACE_BEFORE_QUEST = true;
    commonSettings.SPACE_BEFORE_COLON = true;
    commonSettings.SPACE_AFTER_COLON = true;

    commonSettings.SPACE_BEFORE_COMMA = false;
    commonSettings.SPACE_BEFORE_SEMICOLON = false;

    // Object property colons get a space after them but not before, while the ternary colon above
    // gets a space on both sides.
    jsSettings.SPACE_BEFORE_PROPERTY_COLON = false;
    jsSettings.SPACE_AFTER_PROPERTY_COLON = true;

    jsSettings.SPACE_BEFORE_GENERATOR_MULT = true;
    jsSettings.SPACE_AFTER_GENERATOR_MULT = true;

    jsSettings.SPACES_WITHIN_OBJECT_LITERAL_BRACES = true;
  }

  public static void install(@NotNull final Project project) {
    // A new instance is created on each call, and its apply() is passed as the callback that
    // updates the project's settings.
    JSCodeStyleUtil.updateProjectCodeStyle(project, settings -> new StandardJSCodeStyle().apply(settings));
  }

  public static boolean isInstalled(@NotNull Project project) {
    // Reads the project's current settings, so the result reflects whatever the project holds at
    // call time.
    final CodeStyleSettings codeStyleSettings = CodeStyle.getSettings(project);
    CommonCodeStyleSettings commonSettings = codeStyleSettings.getCommonSettings(JavascriptLanguage.INSTANCE);
    JSCodeStyleSettings jsSettings = codeStyleSettings.getCustomSettings(JSCodeStyleSettings.class);
    CommonCodeStyleSettings.IndentOptions indentOptions = commonSettings.getIndentOptions();
    if (indentOptions == null) return false;
    // Only some of apply()'s values are compared: alignment flags, USE_TAB_CHARACTER and most
    // operator spacing are not checked. For example, a project that matches the style but has
    // ALIGN_MULTILINE_FOR set to true still returns true.
    return indentOptions.CONTINUATION_INDENT_SIZE == 2 &&
           indentOptions.INDENT_SIZE == 2 &&
           indentOptions.TAB_SIZE == 2 &&
           !jsSettings.USE_DOUBLE_QUOTES &&
           jsSettings.FORCE_QUOTE_STYlE &&
           commonSettings.SPACE_BEFORE_METHOD_PARENTHESES &&
           commonSettings.KEEP_SIMPLE_BLOCKS_IN_ONE_LINE &&
           commonSettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE &&
           commonSettings.KEEP_BLANK_LINES_IN_CODE == 1 &&
           commonSettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE &&
           !jsSettings.USE_SEMICOLON_AFTER_STATEMENT &&
           jsSettings.SPACE_BEFORE_FUNCTION_LEFT_PARENTH &&
           jsSettings.FORCE_SEMICOLON_STYLE &&
           jsSettings.SPACES_WITHIN_IMPORTS &&
           jsSettings.SPACES_WITHIN_OBJECT_LITERAL_BRACES;
  }
}
