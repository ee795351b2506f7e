// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The code style options that many languages share. Fields keep their default values until a settings provider or the user changes them.
 */
public class CommonCodeStyleSettings {
  public static final int DO_NOT_WRAP = 0x00;
  public static final int WRAP_AS_NEEDED = 0x01;
  public static final int WRAP_ALWAYS = 0x02;
  public static final int WRAP_ON_EVERY_ITEM = 0x04;

  public static final int END_OF_LINE = 1;
  public static final int NEXT_LINE = 2;
  public static final int NEXT_LINE_SHIFTED = 3;
  public static final int NEXT_LINE_SHIFTED2 = 4;
  public static final int NEXT_LINE_IF_WRAPPED = 5;

  @Retention(RetentionPolicy.RUNTIME)
  public @interface WrapConstant {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface BraceStyleConstant {
  }

  public int KEEP_BLANK_LINES_IN_CODE = 2;
  public int BLANK_LINES_AROUND_FIELD = 0;
  public int BLANK_LINES_AROUND_FIELD_IN_INTERFACE = 0;
  public int BLANK_LINES_AROUND_METHOD = 1;
  public int BLANK_LINES_AROUND_METHOD_IN_INTERFACE = 1;
  public int BLANK_LINES_AROUND_CLASS = 1;
  public int BLANK_LINES_AFTER_IMPORTS = 1;

  public boolean KEEP_LINE_BREAKS = true;
  public boolean KEEP_SIMPLE_BLOCKS_IN_ONE_LINE = false;
  public boolean KEEP_SIMPLE_METHODS_IN_ONE_LINE = false;
  public boolean LINE_COMMENT_AT_FIRST_COLUMN = true;
  public boolean LINE_COMMENT_ADD_SPACE = false;
  public boolean INDENT_CASE_FROM_SWITCH = true;

  @BraceStyleConstant public int BRACE_STYLE = END_OF_LINE;
  @BraceStyleConstant public int CLASS_BRACE_STYLE = END_OF_LINE;
  @BraceStyleConstant public int METHOD_BRACE_STYLE = END_OF_LINE;

  public boolean ALIGN_MULTILINE_PARAMETERS = true;
  public boolean ALIGN_MULTILINE_PARAMETERS_IN_CALLS = false;
  public boolean ALIGN_MULTILINE_FOR = true;
  public boolean ALIGN_MULTILINE_BINARY_OPERATION = false;
  public boolean ALIGN_MULTILINE_TERNARY_OPERATION = false;
  public boolean ALIGN_MULTILINE_EXTENDS_LIST = false;
  public boolean ALIGN_MULTILINE_PARENTHESIZED_EXPRESSION = false;
  public boolean ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION = false;
  public boolean ALIGN_MULTILINE_CHAINED_METHODS = false;

  public boolean SPACE_AROUND_ASSIGNMENT_OPERATORS = true;
  public boolean SPACE_AROUND_LOGICAL_OPERATORS = true;
  public boolean SPACE_AROUND_EQUALITY_OPERATORS = true;
  public boolean SPACE_AROUND_RELATIONAL_OPERATORS = true;
  public boolean SPACE_AROUND_BITWISE_OPERATORS = true;
  public boolean SPACE_AROUND_ADDITIVE_OPERATORS = true;
  public boolean SPACE_AROUND_MULTIPLICATIVE_OPERATORS = true;
  public boolean SPACE_AROUND_SHIFT_OPERATORS = true;
  public boolean SPACE_AROUND_UNARY_OPERATOR = false;

  public boolean SPACE_AFTER_COMMA = true;
  public boolean SPACE_BEFORE_COMMA = false;
  public boolean SPACE_BEFORE_SEMICOLON = false;
  public boolean SPACE_BEFORE_QUEST = true;
  public boolean SPACE_AFTER_QUEST = true;
  public boolean SPACE_BEFORE_COLON = true;
  public boolean SPACE_AFTER_COLON = true;

  public boolean SPACE_WITHIN_BRACKETS = false;
  public boolean SPACE_WITHIN_PARENTHESES = false;
  public boolean SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;
  public boolean SPACE_WITHIN_METHOD_PARENTHESES = false;
  public boolean SPACE_WITHIN_IF_PARENTHESES = false;
  public boolean SPACE_WITHIN_WHILE_PARENTHESES = false;
  public boolean SPACE_WITHIN_FOR_PARENTHESES = false;
  public boolean SPACE_WITHIN_CATCH_PARENTHESES = false;
  public boolean SPACE_WITHIN_SWITCH_PARENTHESES = false;

  public boolean SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
  public boolean SPACE_BEFORE_METHOD_PARENTHESES = false;
  public boolean SPACE_BEFORE_IF_PARENTHESES = true;
  public boolean SPACE_BEFORE_WHILE_PARENTHESES = true;
  public boolean SPACE_BEFORE_FOR_PARENTHESES = true;
  public boolean SPACE_BEFORE_CATCH_PARENTHESES = true;
  public boolean SPACE_BEFORE_SWITCH_PARENTHESES = true;

  public boolean SPACE_BEFORE_METHOD_LBRACE = true;
  public boolean SPACE_BEFORE_IF_LBRACE = true;
  public boolean SPACE_BEFORE_ELSE_LBRACE = true;
  public boolean SPACE_BEFORE_WHILE_LBRACE = true;
  public boolean SPACE_BEFORE_FOR_LBRACE = true;
  public boolean SPACE_BEFORE_DO_LBRACE = true;
  public boolean SPACE_BEFORE_SWITCH_LBRACE = true;
  public boolean SPACE_BEFORE_TRY_LBRACE = true;
  public boolean SPACE_BEFORE_CATCH_LBRACE = true;
  public boolean SPACE_BEFORE_FINALLY_LBRACE = true;

  public boolean SPACE_BEFORE_ELSE_KEYWORD = true;
  public boolean SPACE_BEFORE_WHILE_KEYWORD = true;
  public boolean SPACE_BEFORE_CATCH_KEYWORD = true;
  public boolean SPACE_BEFORE_FINALLY_KEYWORD = true;

  public boolean ELSE_ON_NEW_LINE = false;
  public boolean WHILE_ON_NEW_LINE = false;
  public boolean CATCH_ON_NEW_LINE = false;
  public boolean FINALLY_ON_NEW_LINE = false;
  public boolean SPECIAL_ELSE_IF_TREATMENT = true;

  @WrapConstant public int CALL_PARAMETERS_WRAP = DO_NOT_WRAP;
  @WrapConstant public int METHOD_PARAMETERS_WRAP = DO_NOT_WRAP;
  @WrapConstant public int EXTENDS_LIST_WRAP = DO_NOT_WRAP;
  @WrapConstant public int ARRAY_INITIALIZER_WRAP = DO_NOT_WRAP;
  @WrapConstant public int ASSIGNMENT_WRAP = DO_NOT_WRAP;
  @WrapConstant public int TERNARY_OPERATION_WRAP = DO_NOT_WRAP;
  public boolean PREFER_PARAMETERS_WRAP = false;
  @WrapConstant public int METHOD_CALL_CHAIN_WRAP = DO_NOT_WRAP;
  @WrapConstant public int BINARY_OPERATION_WRAP = DO_NOT_WRAP;
  public boolean BINARY_OPERATION_SIGN_ON_NEXT_LINE = false;
  public boolean TERNARY_OPERATION_SIGNS_ON_NEXT_LINE = false;

  private final Language myLanguage;
  private IndentOptions myIndentOptions;

  public CommonCodeStyleSettings(@Nullable Language language) {
    myLanguage = language;
  }

  @Nullable
  public Language getLanguage() {
    return myLanguage;
  }

  @Nullable
  public IndentOptions getIndentOptions() {
    return myIndentOptions;
  }

  @NotNull
  public IndentOptions initIndentOptions() {
    myIndentOptions = new IndentOptions();
    return myIndentOptions;
  }

  public static class IndentOptions implements Cloneable {
    public int INDENT_SIZE = 4;
    public int CONTINUATION_INDENT_SIZE = 8;
    public int TAB_SIZE = 4;
    public boolean USE_TAB_CHARACTER = false;
    public boolean SMART_TABS = false;
    public int LABEL_INDENT_SIZE = 0;
    public boolean LABEL_INDENT_ABSOLUTE = false;
    public boolean USE_RELATIVE_INDENTS = false;
    public boolean KEEP_INDENTS_ON_EMPTY_LINES = false;

    @Override
    public IndentOptions clone() {
      try {
        return (IndentOptions)super.clone();
      }
      catch (CloneNotSupportedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
