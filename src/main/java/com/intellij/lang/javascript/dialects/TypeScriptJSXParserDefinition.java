/*
 * Supplies the lexer, file node type and parser for TypeScript JSX files. The lexer uses the TSX
 * option holder and the parser the TYPESCRIPT_JSX language, so lexing and parsing follow one
 * dialect, and each parsed file gets the single node type created here.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptJSXParserDefinition extends JavascriptParserDefinition {
  /**
   * Created once when the class loads, so all TSX files share this element type instance.
   */
  private static final JSFileElementType TSX_FILE = JSFileElementType.create(JavaScriptSupportLoader.TYPESCRIPT_JSX);

  @Override
  @NotNull
  public Lexer createLexer(Project project) {
    return new JSFlexAdapter(TypeScriptJSXLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return TSX_FILE;
  }

  @NotNull
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @Override
      @NotNull
      public ASTNode parse(final IElementType root, final PsiBuilder builder) {
        new TypeScriptParser(JavaScriptSupportLoader.TYPESCRIPT_JSX, builder).parseJS(root);
        // Read only after parseJS has consumed the input; the builder then hands back the finished
        // tree rooted at root.
        return builder.getTreeBuilt();
      }
    };
  }
}
