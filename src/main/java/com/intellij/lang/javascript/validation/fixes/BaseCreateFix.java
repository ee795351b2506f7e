package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatementList;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the fixes that create a missing declaration from its usage: they write the declaration
 * with a live template, so that the user can adjust names and types, at a place found from the
 * usage.
 */
public abstract class BaseCreateFix extends FixAndIntentionAction {
  /**
   * Where a declaration goes among the members around the context: before {@link #anchor}, with
   * the line breaks it needs around it.
   */
  public static class InsertPlaceInfo {
    /**
     * Null when no element between the context and the file fits; the file itself is never the
     * anchor, because both searches stop before reaching it.
     */
    @Nullable public final PsiElement anchor;
    public final boolean addNewLineBefore;
    public final boolean toInsertNewLineAfter;

    /**
     * @param context            the element the declaration is for
     * @param file               the file of the context
     * @param preferClassMember  put it among the members of the class around the context, when
     *                           there is one; otherwise before the statement holding the context
     * @param lineBreaks         whether the declaration stands on lines of its own
     */
    public InsertPlaceInfo(@NotNull PsiElement context, @NotNull PsiFile file, boolean preferClassMember, boolean lineBreaks) {
      PsiElement place = null;
      if (preferClassMember) {
        // Climbs to the direct member of the nearest enclosing class, so the declaration lands
        // beside the member that uses it.
        for (PsiElement element = context; element != null && element != file; element = element.getParent()) {
          if (element.getParent() instanceof JSClass) {
            place = element;
            break;
          }
        }
      }
      if (place == null) {
        // Falls back to the top-level statement holding the context, a direct child of a statement
        // list, embedded content or a file.
        for (PsiElement element = context; element != null && element != file; element = element.getParent()) {
          final PsiElement parent = element.getParent();
          if (parent instanceof JSStatementList || parent instanceof JSEmbeddedContent || parent instanceof PsiFile) {
            place = element;
            break;
          }
        }
      }
      anchor = place;
      // Null when the anchor is the first child, in which case no line break is added before.
      final PsiElement prev = place != null ? place.getPrevSibling() : null;
      // A declaration that would start on the line of the code before it needs its own line.
      addNewLineBefore = lineBreaks && prev != null && !(prev instanceof PsiWhiteSpace && prev.getText().contains("\n"));
      // The line break after is added whenever line breaks are wanted, whatever follows the
      // anchor.
      toInsertNewLineAfter = lineBreaks;
    }
  }

  /**
   * Moves the caret of the editor of the file to the offset, opening the file when no editor shows
   * it; returns the editor then at the offset.
   */
  @Nullable
  public static Editor navigate(@NotNull Project project, @Nullable Editor editor, int offset, @Nullable VirtualFile file) {
    // The given editor is used only when it shows this file, or when no file is given; otherwise
    // the caret would move in the wrong document.
    if (editor != null && (file == null || file.equals(FileDocumentManager.getInstance().getFile(editor.getDocument())))) {
      editor.getCaretModel().moveToOffset(offset);
      return editor;
    }
    // Reached with no file only when the editor is also null, so this returns null.
    if (file == null) return editor;
    // Opens the file and focuses its editor; the result may be null when the file cannot be shown
    // in a text editor.
    return FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file, offset), true);
  }

  /**
   * The type as written in code at the context; "any" in TypeScript for a type that cannot be
   * written, "*" in ActionScript.
   */
  @NotNull
  public static String getTypeText(@NotNull JSType type, @Nullable PsiElement context) {
    final String text = type.getTypeText(JSType.TypeTextFormat.CODE);
    // An empty text means the type cannot be written in code.
    if (!text.isEmpty()) return text;
    final DialectOptionHolder dialect = context != null ? DialectDetector.dialectOfElement(context) : null;
    // Without a known dialect the TypeScript form "any" is used.
    return dialect != null && dialect.isECMA4 ? "*" : "any";
  }

  /**
   * Adds a template variable for the type of a parameter, with the type as its value.
   */
  protected static void addTypeVariable(@NotNull Template template, @NotNull String parameterName, @NotNull PsiElement usage,
                                        @NotNull String type) {
    final Expression expression = new ConstantNode(type);
    // The same node serves as expression and default, and the variable always stops the caret. Two
    // parameters with one name would share the variable "nameType".
    template.addVariable(parameterName + "Type", expression, expression, true);
  }

  /**
   * In a dialect with types, adds ": Type" with the type the usage expects as an editable value:
   * the type of the value the call or reference is used as, or void for a function whose result is
   * not used.
   */
  protected void guessTypeAndAddTemplateVariable(@NotNull Template template,
                                                 @Nullable JSReferenceExpression expression,
                                                 @NotNull PsiElement anchorParent,
                                                 boolean isFunction) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(anchorParent);
    // Plain JavaScript gets no type annotation at all.
    if (dialect == null || !(dialect.isTypeScript || dialect.isECMA4)) return;
    String typeText = null;
    if (expression != null) {
      final PsiElement parent = expression.getParent();
      // For a function, the expected type is that of the call's result, not of the callee
      // reference.
      final JSExpression usage = isFunction && parent instanceof JSCallExpression ? (JSExpression)parent : expression;
      final JSType expected = JSDialectSpecificHandlersFactory.findExpectedType(usage);
      // An expected void counts as unknown and falls through to the defaults below.
      if (expected != null && !(expected instanceof JSVoidType)) typeText = getTypeText(expected, anchorParent);
    }
    if (typeText == null) typeText = isFunction ? "void" : dialect.isECMA4 ? "*" : "any";
    // The colon is written right where the template stands, so the caller must be at the place of
    // the type.
    template.addTextSegment(":");
    final Expression typeExpression = new ConstantNode(typeText);
    // The variable name is fixed, so a template can hold one such type.
    template.addVariable("__Type", typeExpression, typeExpression, true);
  }

  protected static void addSemicolonSegment(@NotNull Template template, @NotNull PsiElement anchorParent) {
    // The semicolon follows the code style of the file and may be empty.
    template.addTextSegment(JSCodeStyleSettings.getSemicolon(anchorParent));
  }

  /**
   * What a qualifier stands for as a place to declare members in: a class (also through "this"),
   * an object literal, a TypeScript module or a file; null when it is none of them.
   */
  @Nullable
  public static PsiElement getScope(@NotNull JSExpression qualifier, @NotNull PsiFile file) {
    if (qualifier instanceof JSThisExpression) {
      // Null when "this" is not inside a class.
      return JSResolveUtil.getClassOfContext(qualifier);
    }
    if (!(qualifier instanceof JSReferenceExpression)) return null;
    // An unresolved reference gives null and so no scope.
    PsiElement resolved = ((JSReferenceExpression)qualifier).resolve();
    if (resolved instanceof JSVariable) {
      // A variable holding an object literal takes the members into the literal.
      final JSExpression initializer = ((JSVariable)resolved).getInitializer();
      // Any other initializer gives no scope.
      resolved = initializer instanceof JSObjectLiteralExpression ? initializer : null;
    }
    if (resolved instanceof JSClass || resolved instanceof JSObjectLiteralExpression || resolved instanceof TypeScriptModule ||
        resolved instanceof JSFile) {
      return resolved;
    }
    return null;
  }

  /**
   * Whether the fix was offered for a name exported from this file ("export {name}"), which is
   * declared here without an export of its own.
   */
  protected boolean isExportWithoutFrom() {
    final PsiElement element = getRegisteredElement();
    if (!(element instanceof ES6ImportExportSpecifier)) return false;
    final ES6ExportDeclaration declaration = PsiTreeUtil.getParentOfType(element, ES6ExportDeclaration.class);
    // With a from clause the name belongs to another module, so it is not declared here.
    return declaration != null && declaration.getFromClause() == null;
  }

  /**
   * Whether the fix was offered for a default import, whose module must export the declaration as
   * the default one.
   */
  protected boolean isExportDefault() {
    final PsiElement element = getRegisteredElement();
    // A bare imported binding is the default import, as in "import X from ...".
    return element instanceof ES6ImportedBinding ||
           element instanceof ES6ImportExportSpecifier && ((ES6ImportExportSpecifier)element).isDefault();
  }

  /**
   * The import or export the fix was offered for, or null when it was offered for a reference.
   */
  @Nullable
  protected ES6ImportExportDeclarationPart getImportExportPart() {
    final PsiElement element = getRegisteredElement();
    return element instanceof ES6ImportExportDeclarationPart ? (ES6ImportExportDeclarationPart)element : null;
  }
}
