/*
 * Insert handlers for JavaScript and TypeScript keyword completion are defined here, each a
 * JSKeywordInsertHandlerBase that decides what follows the keyword. Handlers for statements with
 * parens or a block, catch, require, interface and enum share JSWithFollowingElementInsertHandler.
 * That class moves the caret into an existing opening token or else starts one of the shared
 * templates. The function and class handlers choose a template from the keyword's parent element
 * and the file dialect. The return handler adds a semicolon or space based on the enclosing
 * function's return type and its other return statements. The templates are plain TemplateImpl
 * instances whose variables and reformat flag are set once in the static initializer.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.EmptyNode;
import com.intellij.codeInsight.template.impl.MacroCallNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.macro.CompleteMacro;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.macro.JSSuggestVariableNameMacro;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.JBIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSKeywordInsertHandlers {

  /**
   * These handler fields are built before the template fields below are assigned, which is fine
   * because getTemplate reads the template fields only when a completion is inserted.
   */
  public static final InsertHandler<LookupElement>
          STATEMENT_WITH_PARENS_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Nullable
    @Override
    protected Template getTemplate() {
      return STATEMENT_WITH_PARENS_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };
  public static final InsertHandler<LookupElement>
          STATEMENT_WITH_PARENS_AND_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Nullable
    @Override
    protected Template getTemplate() {
      return STATEMENT_WITH_PARENS_AND_BLOCK_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };

  /**
   * Used when completing require in TypeScript: the template writes ("…"); and runs completion
   * inside the quotes for the ARG variable.
   */
  public static final InsertHandler<LookupElement>
          TS_REQUIRE_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Nullable
    @Override
    protected Template getTemplate() {
      return REQUIRE_ARG_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };
  public static final InsertHandler<LookupElement>
          STATEMENT_WITH_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Nullable
    @Override
    protected Template getTemplate() {
      return ENTITY_WITH_BLOCK_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LBRACE;
    }
  };
  public static final InsertHandler<LookupElement>
          CATCH_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Nullable
    @Override
    protected Template getTemplate() {
      return CATCH_BLOCK_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LBRACE;
    }
  };

  /**
   * For keywords followed by a type name: an expected following IDENTIFIER means an existing name
   * is kept. stopBeforeIdentifier makes the base add only a space before a name that is already
   * there. Subclasses give getKeywordText so a keyword merged into one identifier, such as
   * "enumColor", is split by a space rather than expanded.
   */
  private static class NamedTypeInsertHandler extends JSWithFollowingElementInsertHandler {

    @Nullable
    @Override
    protected Template getTemplate() {
      return NAMED_TYPE_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.IDENTIFIER;
    }

    @Override
    protected boolean stopBeforeIdentifier() {
      return true;
    }
  }

  public static final InsertHandler<LookupElement>
          INTERFACE_KEYWORD_INSERT_HANDLER = new NamedTypeInsertHandler() {

    @Override
    protected @NotNull String getKeywordText() {
      return "interface";
    }
  };
  public static final InsertHandler<LookupElement>
          ENUM_KEYWORD_INSERT_HANDLER = new NamedTypeInsertHandler() {

    @Override
    protected @NotNull String getKeywordText() {
      return "enum";
    }
  };
  /**
   * Only acts when the leaf at the start offset is the function keyword itself, or an identifier
   * starting with "function" (see the last check).
   */
  public static final InsertHandler<LookupElement>
          FUNCTION_KEYWORD_INSERT_HANDLER = new JSKeywordInsertHandlerBase() {

    @Override
    protected @Nullable Template applyAndCreateTemplate(InsertionContext context, PsiFile file, PsiElement at) {
      Template template = null;
      if (at != null && at.getNode().getElementType() == JSTokenTypes.FUNCTION_KEYWORD) {
        if (!isFollowedByIdentifierOrReferenceName(at)) {
          final PsiElement parent = at.getParent();
          // A parameter list right after the keyword means parens already exist, so nothing is
          // added; likewise when the parent is not a function.
          if (parent instanceof JSFunction && !(at.getNextSibling() instanceof JSParameterList)) {
            if (parent instanceof JSFunctionExpression) {
              template = FUNCTION_EXPRESSION_TEMPLATE;
            }
            else if (DialectDetector.isJavaScriptFamily(file)) {
              // An ambient TypeScript declaration has no body, so it gets the form ending in ";"
              // instead of a braced block.
              template = DialectDetector.isTypeScript(file) &&
                         TypeScriptPsiUtil.isAmbientDeclaration(parent)
                         ? FUNCTION_TEMPLATE_NO_BODY
                         : FUNCTION_TEMPLATE;
            }
            else {
              insertWhitespaceIfNeeded(at, context);
            }
          }
        } else {
          insertWhitespaceIfNeeded(at, context);
        }
      }

      // Reached only when the leaf is not the keyword token, e.g. "functionfoo" lexed as one
      // identifier; a space turns it back into keyword plus name.
      if (template == null && isKeywordWithIdentifierAppended(at, "function")) {
        insertWhitespace(context);
      }

      return template;
    }
  };

  public static final InsertHandler<LookupElement>
          CLASS_KEYWORD_INSERT_HANDLER = new JSKeywordInsertHandlerBase() {

    private boolean isLBrace(PsiElement element) {
      if (!(element instanceof LeafPsiElement)) return false;

      return ((LeafPsiElement)element).getElementType() == JSTokenTypes.LBRACE;
    }

    @Override
    protected @Nullable Template applyAndCreateTemplate(InsertionContext context, PsiFile file, PsiElement at) {
      Template template = null;
      if (at != null && at.getNode().getElementType() == JSTokenTypes.CLASS_KEYWORD) {
        if (!isFollowedByIdentifierOrReferenceName(at)) {
          final PsiElement parent = at.getParent();
          // A following { means the class body already exists, and other parents are not valid
          // places for a class, so in those cases only the merged-identifier check below can still
          // act.
          if ((parent instanceof JSClass || parent instanceof JSFile || parent instanceof TypeScriptModule) &&
              !isLBrace(PsiTreeUtil.skipWhitespacesForward(at))) { // check for valid expression context
            if (parent instanceof JSClassExpression) {
              template = CLASS_EXPRESSION_TEMPLATE;
            }
            else if (DialectDetector.isJavaScriptFamily(file)) {
              template = NAMED_TYPE_TEMPLATE;
            }
            else {
              insertWhitespaceIfNeeded(at, context);
            }
          }
        } else {
          insertWhitespaceIfNeeded(at, context);
        }
      }

      // Same merged-identifier case as for function, e.g. "classFoo" becomes "class Foo".
      if (template == null && isKeywordWithIdentifierAppended(at, "class")) {
        insertWhitespace(context);
      }

      return template;
    }
  };

  /**
   * Each template has an empty key and group and is expanded right after the keyword. Its text
   * starts with a space where the keyword needs one, but the function-expression form starts
   * directly with "(". $END$ marks where the caret ends, and the other $…$ names are variables
   * bound in the static initializer.
   */
  private static final Template STATEMENT_WITH_PARENS_TEMPLATE = new TemplateImpl("", " ($END$)", "");
  private static final Template STATEMENT_WITH_PARENS_AND_BLOCK_TEMPLATE = new TemplateImpl("", " ($END$) {\n  \n}", "");
  private static final Template REQUIRE_ARG_TEMPLATE = new TemplateImpl("", "(\"$ARG$\");\n$END$", "");
  private static final Template ENTITY_WITH_BLOCK_TEMPLATE = new TemplateImpl("", " {\n  $END$\n}", "");
  private static final Template CLASS_EXPRESSION_TEMPLATE = new TemplateImpl("", " $NAME_EXTENDS$ {\n  $END$\n}", "");
  private static final Template CATCH_BLOCK_TEMPLATE = new TemplateImpl("", " $BINDING$ {\n  $END$\n}", "");
  private static final Template FUNCTION_TEMPLATE = new TemplateImpl("", " $NAME$($PARAMS$) {\n  $END$\n}", "");
  private static final Template FUNCTION_TEMPLATE_NO_BODY = new TemplateImpl("", " $NAME$($PARAMS$);", "");
  private static final Template FUNCTION_EXPRESSION_TEMPLATE = new TemplateImpl("", "($PARAMS$) {\n  $END$\n}", "");
  private static final Template NAMED_TYPE_TEMPLATE = new TemplateImpl("", " $NAME$ {\n  $END$\n}", "");
  /**
   * Uses the innermost function around the completed return; outside any function nothing is
   * inserted, and the completion character alone is applied.
   */
  public static final InsertHandler<LookupElement> RETURN_INSERT_HANDLER =
    (ctx, e) -> {
      JSFunction function = PsiTreeUtil.getParentOfType(ctx.getFile().findElementAt(ctx.getStartOffset()), JSFunction.class);
      if (function == null) return;
      JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(function.getReturnType());
      String semicolon = JSCodeStyleSettings.getSemicolon(function);

      // Example: in a function whose return type expands to void, with another bare "return;"
      // elsewhere and a non-empty semicolon setting, the new keyword gets ";" at once. A bare
      // return whose range contains the start offset is the one being completed, so it does not
      // count.
      if ((type instanceof JSVoidType || type instanceof JSUndefinedType) &&
          iterateReturns(function)
            .filter(s -> s.getExpression() == null && !s.getTextRange().contains(ctx.getStartOffset()))
            .isNotEmpty() && !semicolon.isEmpty()) {
        JSKeywordInsertHandlerBase.insertString(ctx, semicolon);
      }

      // A typed space is inserted by completion itself, so adding another one here would double
      // it.
      if (ctx.getCompletionChar() == ' ') return;

      // A space is skipped only when the return type is null, void, undefined or any and no return
      // in the function carries a value; otherwise one is added for the expression to follow.
      if (!skipWhitespaceForType(type)
          || iterateReturns(function).filter(s -> s.getExpression() != null).isNotEmpty()) {
        JSKeywordInsertHandlerBase.insertWhitespace(ctx);
      }
    };

  /**
   * A null type counts as "no value expected", the same as void, undefined and any.
   */
  private static boolean skipWhitespaceForType(@Nullable JSType type) {
    return type == null
           || type instanceof JSVoidType
           || type instanceof JSUndefinedType
           || JSTypeUtils.isAnyType(type);
  }

  /**
   * Nested functions are not entered, so returns inside inner functions or callbacks never count
   * for the outer one; the iterable is lazy and walks the tree again on each use.
   */
  private static @NotNull JBIterable<JSReturnStatement> iterateReturns(JSFunction function) {
    return SyntaxTraverser.psiTraverser(function)
      .forceIgnore(p -> p instanceof JSFunction)
      .filter(JSReturnStatement.class);
  }

  static {
    // The static initializer runs after all template fields above are assigned. NAME variables use
    // the variable-name suggestion macro, and PARAMS and NAME_EXTENDS start empty for the user to
    // fill. Setting setToReformat makes each expansion reformatted to the code style.
    FUNCTION_TEMPLATE.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    FUNCTION_TEMPLATE.addVariable("PARAMS", new EmptyNode(), true);
    FUNCTION_TEMPLATE.setToReformat(true);
    FUNCTION_TEMPLATE_NO_BODY.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    FUNCTION_TEMPLATE_NO_BODY.addVariable("PARAMS", new EmptyNode(), true);
    FUNCTION_TEMPLATE_NO_BODY.setToReformat(true);
    FUNCTION_EXPRESSION_TEMPLATE.addVariable("PARAMS", new EmptyNode(), true);
    FUNCTION_EXPRESSION_TEMPLATE.setToReformat(true);

    STATEMENT_WITH_PARENS_TEMPLATE.setToReformat(true);
    STATEMENT_WITH_PARENS_AND_BLOCK_TEMPLATE.setToReformat(true);
    REQUIRE_ARG_TEMPLATE.addVariable("ARG", new MacroCallNode(new CompleteMacro()), true);
    REQUIRE_ARG_TEMPLATE.setToReformat(true);
    ENTITY_WITH_BLOCK_TEMPLATE.setToReformat(true);
    CLASS_EXPRESSION_TEMPLATE.setToReformat(true);
    CLASS_EXPRESSION_TEMPLATE.addVariable("NAME_EXTENDS", new EmptyNode(), true);
    NAMED_TYPE_TEMPLATE.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    NAMED_TYPE_TEMPLATE.setToReformat(true);
    // The catch binding is prefilled with "(e)" as an editable default, not left empty.
    CATCH_BLOCK_TEMPLATE.addVariable("BINDING", new ConstantNode("(e)"), true);
    CATCH_BLOCK_TEMPLATE.setToReformat(true);
  }

  /**
   * Common logic for keywords followed by one known opening token. If that token already follows,
   * only the caret moves; if a name follows and stopBeforeIdentifier is set, only a space is
   * added. If the leaf is an identifier that merely starts with the keyword, only a space is
   * added. Otherwise the subclass template is returned, and a null or non-leaf element gives no
   * template.
   */
  private abstract static class JSWithFollowingElementInsertHandler extends JSKeywordInsertHandlerBase {

    @Override
    protected @Nullable Template applyAndCreateTemplate(InsertionContext context, PsiFile file, PsiElement at) {
      Template template = null;
      ASTNode node = at == null ? null : at.getNode();
      if (node instanceof LeafPsiElement) {
        // With stopBeforeIdentifier set, an existing following name is kept and no template is
        // started.
        if (stopBeforeIdentifier() && isFollowedByIdentifierOrReferenceName(at)) {
          insertWhitespaceIfNeeded(at, context);
        }
        else {
          PsiElement element = PsiTreeUtil.skipWhitespacesAndCommentsForward(at);
          if (element instanceof LeafPsiElement &&
              ((LeafPsiElement)element).getElementType() == getElementType()) {
            // The caret goes one character past the token's start, inside an existing "(" or "{",
            // so nothing is inserted again; e.g. "if" typed before "(x)" just places the caret
            // after "(".
            context.getEditor().getCaretModel().moveToOffset(((LeafPsiElement)element).getStartOffset() + 1);
          }
          else {
            // Covers a keyword fused with the text after it into one identifier, e.g.
            // "interfaceFoo": a space splits it and no template is started.
            if (stopBeforeIdentifier() && node.getElementType() == JSTokenTypes.IDENTIFIER) {
              String keywordText = getKeywordText();
              if (keywordText != null && isKeywordWithIdentifierAppended(at, keywordText)) {
                insertWhitespace(context);
                return null;
              }
            }
            template = getTemplate();
          }
        }
      }
      return template;
    }

    @Nullable
    protected abstract Template getTemplate();

    protected abstract @NotNull IElementType getElementType();

    /**
     * Defaults to false, so only handlers that override this treat a following identifier
     * specially.
     */
    protected boolean stopBeforeIdentifier() {
      return false;
    }

    protected @Nullable String getKeywordText() {
      return null;
    }
  }
}
