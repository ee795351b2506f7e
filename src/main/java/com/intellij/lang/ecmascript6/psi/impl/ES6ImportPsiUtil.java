/*
 * Finds, places and edits ES6 import declarations in the PSI tree of JavaScript and TypeScript
 * files. Lookup methods match an existing import to a module either by its unquoted from text or
 * by resolving its from clause to the module element. Placement methods return a pair of an
 * insert-after flag and an anchor, optionally following module-name sort order. Adding a default
 * binding or a named specifier to an existing declaration parses a temporary declaration from
 * text, copies its pieces into the real one inside a write command, then reads the result back
 * from the real tree. The insertJSImport overloads turn names into a module fix descriptor and
 * hand it to ImportES6ModuleFix, while CreateImportExportInfo renders clause text and
 * ES6ExistingImports indexes what a group of declarations already imports.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.imports.JSOptimizeImportUtil;
import com.intellij.lang.javascript.intentions.CommentsMover;
import com.intellij.lang.javascript.modules.ImportES6ModuleFix;
import com.intellij.lang.javascript.modules.JSModuleFixDescriptor;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.LastImportRequireInScope;
import com.intellij.lang.javascript.modules.ModuleFixCreator;
import com.intellij.lang.javascript.modules.NodeJSModulesSearcher;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportPsiUtil {

  /**
   * Keyword written when CreateImportExportInfo renders an export of a default, as in {foo as
   * default}.
   */
  public static final String DEFAULT = "default";

  /**
   * Holds only the ES6 import declaration type, so the stubbed-children lookup in
   * findExistingES6Import skips every other statement.
   */
  public static final TokenSet ES6_IMPORT_DECLARATION = TokenSet.create(ES6ElementTypes.IMPORT_DECLARATION);

  /**
   * Element types that findPlaceForImport treats as imports: both TypeScript import statements and
   * ES6 import declarations are skipped over, so a new import lands after the last of either kind.
   */
  public static final TokenSet IMPORT_ELEMENT_TYPES = TokenSet.create(TypeScriptElementTypes.IMPORT_STATEMENT,
                                                                      ES6ElementTypes.IMPORT_DECLARATION);
  private static final Logger LOGGER = Logger.getInstance(ES6ImportPsiUtil.class);

  /**
   * Returns the first ES6 import whose unquoted from text (or module text when there is no from
   * clause) equals the unquoted moduleName; other elements are ignored. With checkAcceptable set,
   * declarations that cannot take another name are passed over and the scan goes on. A module name
   * that is empty after unquoting returns null without scanning. Example: "'./a'" unquotes to ./a
   * and matches import {x} from "./a".
   */
  @Nullable
  public static ES6ImportDeclaration findExistingES6ImportByFromText(PsiElement[] declarations,
                                                                     @NotNull String moduleName,
                                                                     boolean checkAcceptable) {
    // Unquoting first lets quoted and bare module names compare equal to the unquoted from text.
    moduleName = StringUtil.unquoteString(moduleName);
    if (!moduleName.isEmpty()) {
      for (PsiElement declaration : declarations) {
        if (declaration instanceof ES6ImportDeclaration) {
          String fromText = getUnquotedFromClauseOrModuleText((ES6ImportDeclaration)declaration);
          if (moduleName.equals(fromText)) {
            if (!checkAcceptable || isAcceptableAsExistingImport((ES6ImportDeclaration)declaration)) {
              return (ES6ImportDeclaration)declaration;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * True when another name can be merged into this declaration: it must have no import module
   * text, and then it passes if it already has named specifiers, has no bindings at all, or has
   * exactly one binding that is not a namespace import. A lone import * as ns is rejected.
   */
  public static boolean isAcceptableAsExistingImport(@NotNull ES6ImportDeclaration declaration) {
    if (declaration.getImportModuleText() != null) {
      return false;
    }
    if (declaration.getImportSpecifiers().length > 0) {
      return true;
    }
    ES6ImportedBinding[] bindings = declaration.getImportedBindings();
    return bindings.length == 0 || (bindings.length == 1 && !bindings[0].isNamespaceImport());
  }

  /**
   * Tries to add one name to an existing declaration and reports whether it worked. BARE needs
   * nothing added and returns true at once. Declarations with parse errors are refused. DEFAULT
   * only succeeds when the declaration has no binding yet; with a binding already present it falls
   * through to false. SPECIFIER inserts a named specifier; every other type returns false.
   */
  public static boolean tryToAddImportToExistingDeclaration(@NotNull ES6ImportDeclaration declaration,
                                                            @NotNull String importedName,
                                                            @Nullable String exportedName,
                                                            @NotNull ImportExportType type) {
    if (type == ImportExportType.BARE) return true;
    if (PsiTreeUtil.hasErrorElements(declaration)) {
      return false;
    }
    if (type == ImportExportType.DEFAULT) {
      ES6ImportedBinding[] bindings = declaration.getImportedBindings();
      if (bindings.length == 0) {
        return insertBinding(declaration, importedName) != null;
      }
    }
    if (type == ImportExportType.SPECIFIER) {
      CreateImportExportInfo info = new CreateImportExportInfo(exportedName, importedName, type);
      return insertImportSpecifier(declaration, info) != null;
    }

    return false;
  }

  @NotNull
  public static Pair<Boolean, PsiElement> findPlaceByModuleName(@NotNull PsiElement scope, @NotNull String moduleName) {
    // With module-name sorting off, the import goes after the existing import block as usual.
    if (!JSCodeStyleSettings.getSettings(scope).IMPORT_SORT_MODULE_NAME) {
      return findPlaceForImport(scope);
    }

    List<ES6ImportDeclaration> declarations = getImportDeclarations(scope);
    // No ES6 imports to sort against, so the plain placement is used.
    if (declarations.isEmpty()) {
      return findPlaceForImport(scope);
    }

    Function<ES6ImportDeclaration, String> function = element -> getUnquotedFromClauseText(element);
    // Finds the last import whose from text sorts before moduleName. Example: imports from "a"
    // then "./b", inserting "c": "a" is smaller, so the index moves to 0; "./b" is relative and
    // sorts after "c", so 0 is returned and the new import goes after the "a" import.
    int position = getInsertAfterPosition(declarations, function, IMPORT_FROM_PART_COMPARATOR, moduleName);
    // Minus one means the new module sorts before every existing import, so it is inserted before
    // the first one.
    if (position == -1) {
      ES6ImportDeclaration importDeclaration = declarations.get(0);
      PsiElement insertBefore = importDeclaration;

      Document document = PsiDocumentManager.getInstance(scope.getProject()).getDocument(importDeclaration.getContainingFile());
      if (document != null) {
        List<PsiElement> comments = JSOptimizeImportUtil.getPrevComments(document, importDeclaration);
        // Comments directly above the first import are kept attached to it by inserting above the
        // first of them.
        if (comments.size() > 0) {
          insertBefore = comments.get(0);
        }
      }

      return Pair.create(false, insertBefore);
    }
    else {
      // True means insert after the chosen declaration.
      return Pair.create(true, declarations.get(position));
    }
  }

  @NotNull
  public static Pair<Boolean, PsiElement> findPlaceForImport(@NotNull PsiElement scope) {
    // Asks for the position before the first non-import element when no imports exist.
    return findAnchorToInsert(scope, IMPORT_ELEMENT_TYPES, true);
  }

  /**
   * Walks the children of scope and returns a pair of an insert-after flag and an anchor. The last
   * child whose type is in elementTypesToSkip wins and yields (true, it). If none exists,
   * first=false returns (true, last child) to append at the end, while first=true returns (false,
   * first child that is not whitespace, a compiler directive or a comment). An empty scope yields
   * (true, null).
   */
  @NotNull
  public static Pair<Boolean, PsiElement> findAnchorToInsert(@NotNull PsiElement scope, TokenSet elementTypesToSkip, boolean first) {
    PsiElement firstChild = scope.getFirstChild();
    // For a TypeScript module the walk starts after the opening brace, so only the body is
    // searched.
    if (scope instanceof TypeScriptModule) {
      final ASTNode lBraceNode = scope.getNode().findChildByType(JSTokenTypes.LBRACE);
      if (lBraceNode != null) {
        firstChild = lBraceNode.getPsi().getNextSibling();
      }
    }

    if (null == firstChild) return Pair.create(true, null);

    PsiElement currentChild = firstChild;
    // Leading whitespace in a file is skipped so the first real element can be compared against it
    // below.
    final PsiElement whitespaceEnd =
      scope instanceof JSFile && currentChild instanceof PsiWhiteSpace ? JSRefactoringUtil.skipWhitespaces(firstChild, true) : null;

    if (whitespaceEnd != null) {
      currentChild = whitespaceEnd;
    }

    PsiElement lastImportElement = null;
    PsiElement child = null;
    // The loop does not stop at the first skippable element, so lastImportElement ends as the last
    // matching child anywhere in the scope, not just the end of a leading block.
    while (currentChild != null) {
      if (elementTypesToSkip.contains(currentChild.getNode().getElementType())) {
        lastImportElement = currentChild;
      }
      else if (lastImportElement == null) {
        if (shouldInsertImportBeforeElement(currentChild)) {
          child = currentChild;
          break;
        }
      }
      currentChild = currentChild.getNextSibling();
    }
    // When the first meaningful element sits right after the file's leading whitespace, the anchor
    // becomes that whitespace so the import goes at the very top of the file.
    if (whitespaceEnd != null && whitespaceEnd == child) {
      return Pair.create(false, firstChild);
    }

    PsiElement place = lastImportElement;
    if (place == null) {
      if (!first) {
        place = scope.getLastChild();
        // Inside a TypeScript module, appending uses the element before the closing brace so the
        // import stays inside the body.
        if (scope instanceof TypeScriptModule) {
          final ASTNode rBraceNode = scope.getNode().findChildByType(JSTokenTypes.RBRACE);
          if (rBraceNode != null) {
            place = rBraceNode.getPsi().getPrevSibling();
          }
        }
        return Pair.create(true, place);
      }
      place = child;
    }

    return Pair.create(lastImportElement != null, place);
  }

  /**
   * Whitespace, compiler directive statements and comments are allowed to stay above a new import;
   * any other element is the one the import goes before.
   */
  private static boolean shouldInsertImportBeforeElement(@Nullable PsiElement currentChild) {
    return !(currentChild instanceof PsiWhiteSpace) &&
           !JSPsiImplUtils.isCompilerDirectiveStatement(currentChild) &&
           !(currentChild instanceof PsiComment);
  }

  /**
   * Looks in the direct stubbed children of placeModule, first matching by from text and then by
   * what from clauses resolve to. anyImport is forwarded as the checkAcceptable flag of both
   * lookups.
   */
  @Nullable
  public static ES6ImportDeclaration findExistingES6Import(@NotNull PsiElement placeModule,
                                                           @Nullable PsiElement module,
                                                           @NotNull String moduleName,
                                                           boolean anyImport) {
    PsiElement[] declarations = JSResolveUtil.getStubbedChildren(placeModule, ES6_IMPORT_DECLARATION);
    if (declarations.length == 0) {
      return null;
    }

    ES6ImportDeclaration result = findExistingES6ImportByFromText(declarations, moduleName, anyImport);
    if (result != null) {
      return result;
    }

    return findExistingES6ImportByFromModules(declarations, module, anyImport);
  }

  /**
   * Resolves each import's from clause and returns the first one whose resolved elements include
   * module. A null module returns null without resolving anything; imports without a from clause
   * are skipped.
   */
  @Nullable
  public static ES6ImportDeclaration findExistingES6ImportByFromModules(@NotNull PsiElement[] declarations,
                                                                        @Nullable PsiElement module,
                                                                        boolean checkAcceptable) {
    if (module != null) {
      for (PsiElement declaration : declarations) {
        if (declaration instanceof ES6ImportDeclaration) {
          ES6ImportDeclaration es6Import = (ES6ImportDeclaration)declaration;
          ES6FromClause clause = es6Import.getFromClause();
          if (clause != null) {
            Collection<PsiElement> resolvedElements = clause.resolveReferencedElements();
            if (resolvedElements.contains(module)) {
              if (!checkAcceptable || isAcceptableAsExistingImport((ES6ImportDeclaration)declaration)) {
                return es6Import;
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * An export assignment has no name of its own, so the name is taken from its containing file
   * with any implicit extension removed. Specifiers give their declared name and other elements
   * their own name.
   */
  public static String getExportedElementName(@NotNull JSElement element) {
    if (element instanceof JSExportAssignment) {
      String fileName = element.getContainingFile().getName();


      return JSFileReference.getFileNameWithoutExtension(fileName, JSFileReference.IMPLICIT_EXTENSIONS);
    }
    else if (element instanceof ES6ImportExportSpecifier) {
        return ((ES6ImportExportSpecifier)element).getDeclaredName();
    }
    else {
      return element.getName();
    }
  }

  /**
   * Uses the configured quote when quote style is forced or no literal is given; otherwise reuses
   * the literal's first character, so 'lib' gives a single quote. Empty literal text falls back to
   * a double quote.
   */
  @NotNull
  public static String getQuote(@NotNull PsiElement context, @Nullable ASTNode stringLiteralNode) {
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    if (settings.FORCE_QUOTE_STYlE || stringLiteralNode == null) {
      return JSCodeStyleSettings.getQuote(context);
    }
    else {
      final String text = stringLiteralNode.getText();
      return StringUtil.isEmpty(text) ? "\"" : String.valueOf(text.charAt(0));
    }
  }

  /**
   * True only for a Flow compile-time type element in a Flow file.
   */
  public static boolean isFlowTypeDefinition(@Nullable PsiElement current) {
    return current != null && DialectDetector.isFlow(current) && current instanceof TypeScriptCompileTimeType;
  }

  /**
   * Places a created import or require after the last import or require that
   * LastImportRequireInScope finds in scope, falling back to the general import place when there
   * is none.
   */
  public static void findPlaceAndInsertRequire(@NotNull PsiElement scope,
                                               @NotNull PsiElement created,
                                               @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor;
    PsiElement last = new LastImportRequireInScope(false).findAndSelect(scope);
    if (last != null) {
      anchor = Pair.create(true, last);
    }
    else {
      anchor = findPlaceForImport(scope);
    }

    ES6CreateImportUtil.insertPsiElementToScope(created, scope, anchor, editor);

    // When that anchor was a comment, a new line is added right after it so the inserted element
    // does not share the comment's line.
    if (last instanceof PsiComment) {
      scope.addAfter(CommentsMover.createNewLine(last), last);
    }
  }

  /**
   * Uses the configured quote character on both sides; the name is not escaped.
   */
  @NotNull
  public static String wrapWithQuotesFromSettings(String externalModuleName, @NotNull PsiElement context) {
    String quote = JSCodeStyleSettings.getQuote(context);
    return quote + externalModuleName + quote;
  }

  @NotNull
  public static List<ES6ImportDeclaration> getImportDeclarations(@NotNull PsiElement scope) {
    // Only direct stub children are returned, so imports nested deeper are not included.
    return PsiTreeUtil.getStubChildrenOfTypeAsList(scope, ES6ImportDeclaration.class);
  }

  /**
   * Collects the direct import declarations whose from text, once unquoted, equals
   * fromReferenceText exactly, so the caller must pass an unquoted module name. Declarations
   * without a from clause are skipped.
   */
  @NotNull
  public static ES6ExistingImports getExistingImports(@NotNull PsiElement scope, @NotNull String fromReferenceText) {
    Collection<ES6ImportDeclaration> elements;
    elements = getImportDeclarations(scope);

    List<ES6ImportDeclaration> result = new ArrayList<>(elements.size());
    for (ES6ImportDeclaration declaration : elements) {
      String quotedFromClauseText = getFromClauseText(declaration);
      if (quotedFromClauseText == null) continue;
      if (!fromReferenceText.equals(JSStringUtil.unquoteStringLiteralValue(quotedFromClauseText))) {
        continue;
      }
      result.add(declaration);
    }

    return new ES6ExistingImports(result);
  }

  @Nullable
  public static String getFromClauseText(@Nullable ES6ImportExportDeclaration declaration) {
    ES6FromClause clause = declaration == null ? null : declaration.getFromClause();
    // Returns the from clause's reference text as written, quotes included; empty text becomes
    // null.
    return clause == null ? null : StringUtil.nullize(clause.getReferenceText());
  }

  @Nullable
  public static String getUnquotedFromClauseOrModuleText(@NotNull ES6ImportExportDeclaration declaration) {
    String value = getUnquotedFromClauseText(declaration);
    if (value != null) return value;
    // Only import declarations carry module text; anything else without a from clause gives null.
    String moduleText = declaration instanceof ES6ImportDeclaration ? ((ES6ImportDeclaration)declaration).getImportModuleText() : null;
    return moduleText == null ? null : JSStringUtil.unquoteStringLiteralValue(moduleText);
  }

  @Nullable
  public static String getUnquotedFromClauseText(@NotNull ES6ImportExportDeclaration declaration) {
    String fromClauseText = getFromClauseText(declaration);
    return fromClauseText == null ? null : JSStringUtil.unquoteStringLiteralValue(fromClauseText);
  }

  /**
   * Adds a default binding to a declaration that has none. A temporary declaration is parsed from
   * text in the context of the real one, its binding is copied after the import keyword, and the
   * binding is then read back from the real declaration. Example: import {a} from 'm' with name x
   * becomes import x, {a} from 'm'.
   */
  @Nullable
  public static ES6ImportedBinding insertBinding(@NotNull final ES6ImportDeclaration declaration,
                                                 final String name) {
    // Precondition: callers must only ask when no binding exists, as
    // tryToAddImportToExistingDeclaration checks.
    assert declaration.getImportedBindings().length == 0;
    ASTNode originalDeclarationNode = declaration.getNode();

    final ASTNode importKeyword = originalDeclarationNode.findChildByType(JSTokenTypes.IMPORT_KEYWORD);
    assert importKeyword != null;

    // Existing braces need a comma between the new binding and them, so the temporary text
    // includes ", {}" to provide one.
    final boolean needComma = declaration.getImportSpecifiers().length > 0;

    final ES6ImportDeclaration tempDeclaration =
      JSPsiElementFactory.createJSSourceElement("import " + name + (needComma ? ", {}" : "") + " from ''", declaration,
                                                ES6ImportDeclaration.class);
    final ES6ImportedBinding binding = ArrayUtil.getFirstElement(tempDeclaration.getImportedBindings());
    assert binding != null;

    Project project = declaration.getProject();
    WriteCommandAction.writeCommandAction(project, declaration.getContainingFile())
      .withName("Add import binding to import")
      .run(() -> {
        if (needComma) {
          ES6NamedImports imports = tempDeclaration.getNamedImports();
          assert imports != null;
          // Copies the range from the binding up to the element before the temporary braces, which
          // brings the comma and spacing along.
          declaration.addRangeAfter(binding, imports.getPrevSibling(), importKeyword.getPsi());
        }
        else {
          declaration.addAfter(binding, importKeyword.getPsi());
        }
      });
    // Read back from the real declaration so the caller gets the element in the edited tree, not
    // the temporary copy.
    return ArrayUtil.getFirstElement(declaration.getImportedBindings());
  }

  /**
   * Adds a named specifier to an existing declaration and returns it, or null when it cannot.
   * Missing names are filled from each other; a specifier already present under the imported name
   * is logged and returned as is. getSpecifierInsertPlace picks host, anchor and comma needs; the
   * new text is parsed, the needed pieces are added after the anchor in a write command, the
   * declaration is reformatted and the specifier is looked up by name.
   */
  @Nullable
  public static ES6ImportSpecifier insertImportSpecifier(@NotNull ES6ImportDeclaration declaration,
                                                         @NotNull CreateImportExportInfo info) {
    final Project project = declaration.getProject();

    String importedName = info.getImportedName();
    String exportedName = info.getExportedName();
    // With neither name there is nothing to write.
    if (importedName == null && exportedName ==  null) {
      return null;
    }
    final String actualExportedName = ObjectUtils.coalesce(exportedName, importedName);
    final String actualImportedName = ObjectUtils.coalesce(importedName, exportedName);

    ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
    if (specifiers.length > 0) {
      ES6ImportSpecifier specifier = findImportSpecifierByReferenceName(declaration, actualImportedName);
      if (specifier != null) {
        LOGGER.warn("Import specifier with name '" + actualImportedName + "' already exists");
        return specifier;
      }
    }

    final InsertPlaceInDeclaration insertPlace = getSpecifierInsertPlace(declaration, actualExportedName);
    if (insertPlace == null) return null;
    // SPECIFIER uses the info's own text, e.g. exported a and imported b give {a as b}; any other
    // type imports the default under the local name, e.g. {default as x}.
    String importText = info.getImportType() == ImportExportType.SPECIFIER ? info.getRawText() : "{default as " + actualImportedName + "}";
    ASTNode importNode =
      JSChangeUtil.createStatementFromTextWithContext(info.getDeclarationPrefixWithKeyword() + " " + importText, declaration);
    if (importNode == null) return null;
    final PsiElement anchor = insertPlace.getAnchor();
    if (anchor == null) return null;
    final List<PsiElement> els = new ArrayList<>();

    ASTNode namedPart = importNode.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert namedPart != null;

    PsiElement host = insertPlace.host();

    // Existing braces only need the one specifier, with commas around it as the insert place
    // demands.
    if (insertPlace.hasSpecifiers()) {
      if (insertPlace.needCommaBefore()) {
        els.add(JSChangeUtil.createCommaPsiElement(declaration));
      }
      ASTNode specifier = namedPart.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER);
      if (isInvalid(specifier)) return null;
      els.add(specifier.getPsi());
      if (insertPlace.needCommaAfter()) {
        els.add(JSChangeUtil.createCommaPsiElement(declaration));
      }
    }
    else {
      // No braces yet, so the whole parsed brace group is copied, with a comma before it when a
      // default binding precedes it.
      final PsiElement namedImports = namedPart.getPsi().copy();
      if (insertPlace.needCommaBefore()) {
        els.add(JSChangeUtil.createCommaPsiElement(declaration));
      }
      els.add(namedImports);
    }

    WriteCommandAction.writeCommandAction(project, declaration.getContainingFile())
      .withName("Add import specifier to import")
      .run(() -> {
        PsiElement currentAnchor = anchor;
        // Each element goes after the one added before it, so commas and specifier keep the order
        // of els.
        for (PsiElement e : els) {
          currentAnchor = host.addAfter(e, currentAnchor);
        }
        CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
        // Reformatting fixes the spacing of the copied commas and specifier.
        codeStyleManager.reformat(declaration);
      });

    // Looked up by name in the reformatted declaration rather than taken from addAfter.
    return findImportSpecifierByReferenceName(declaration, actualImportedName);
  }

  /**
   * Returns the first specifier whose declared name equals referenceName, or null when none does.
   */
  @Nullable
  public static ES6ImportSpecifier findImportSpecifierByReferenceName(@NotNull ES6ImportDeclaration element,
                                                                      @NotNull String referenceName) {
    ES6ImportSpecifier[] specifiers = element.getImportSpecifiers();
    for (ES6ImportSpecifier importSpecifier : specifiers) {
      if (referenceName.equals(importSpecifier.getDeclaredName())) {
        return importSpecifier;
      }
    }
    return null;
  }

  /**
   * The contract tells null analysis that a false result means the node is not null.
   */
  @Contract("null->true")
  private static boolean isInvalid(@Nullable ASTNode node) {
    return node == null;
  }

  /**
   * Chooses DEFAULT when the target is an export assignment or is exported with default, otherwise
   * SPECIFIER; name is then used as both the exported and the local name.
   */
  public static void insertJSImport(@NotNull final PsiElement contextToInsert,
                                    @NotNull final String name,
                                    @NotNull final PsiElement targetElement,
                                    @Nullable final Editor editor) {
    boolean isDefault =
      targetElement instanceof JSExportAssignment ||
      (targetElement instanceof JSElementBase && ((JSElementBase)targetElement).isExportedWithDefault());

    ImportExportType importType = isDefault? ImportExportType.DEFAULT: ImportExportType.SPECIFIER;
    insertJSImport(contextToInsert, name, importType, targetElement, editor);
  }

  public static void insertJSImport(@NotNull final PsiElement contextToInsert,
                                    @NotNull final String name,
                                    @NotNull final ImportExportType type,
                                    @NotNull final PsiElement targetElementOrFile,
                                    @Nullable final Editor editor) {
    insertJSImport(contextToInsert, name, name, type, targetElementOrFile, editor, false);
  }

  /**
   * Fills either missing name from the other and returns silently when both are null.
   */
  public static void insertJSImport(@NotNull final PsiElement contextToInsert,
                                    @NotNull final CreateImportExportInfo info,
                                    @NotNull final PsiElement targetElementOrFile,
                                    @Nullable final Editor editor) {
    String exportedName = info.getExportedName();
    String importedName = info.getImportedName();

    final String actualExportedName = ObjectUtils.coalesce(exportedName, importedName);
    final String actualImportedName = ObjectUtils.coalesce(importedName, exportedName);
    if (actualExportedName == null) return;

    insertJSImport(contextToInsert, actualExportedName, actualImportedName, info.getImportType(), targetElementOrFile, editor,
                   info.isFlowTypeContext());
  }

  /**
   * Main path: returns without change when the target already lives in the same file as the
   * context, comparing against the original file. The module name of the target file is computed
   * relative to the context, turned into an ES6 fix descriptor carrying the local and exported
   * names, given the import type and Flow flag, and applied. A null descriptor aborts.
   */
  public static void insertJSImport(@NotNull final PsiElement contextToInsert,
                                    @NotNull final String exportedName,
                                    @NotNull final String refName,
                                    @NotNull final ImportExportType type,
                                    @NotNull final PsiElement targetElementOrFile,
                                    @Nullable final Editor editor, boolean flowTypeContext) {
    final PsiFile targetFile = targetElementOrFile.getContainingFile().getOriginalFile();

    if (targetFile.equals(contextToInsert.getContainingFile())) return;

    final JSModuleNameInfo moduleInfo =
      ES6CreateImportUtil.getExternalFileModuleName(targetElementOrFile, targetFile.getVirtualFile(), contextToInsert, true);
    final JSModuleFixDescriptor descriptor =
      NodeJSModulesSearcher.createFixDescriptionFromFile(moduleInfo, ModuleFixCreator.ModuleType.es6, refName, exportedName);
    if (descriptor == null) return;
    descriptor.setImportType(type);
    // A Flow type import is used when the caller asks for it, or when the context is Flow and the
    // target is a Flow compile-time type.
    descriptor.setIsFlowType(flowTypeContext || (DialectDetector.isFlow(contextToInsert) && isFlowTypeDefinition(targetElementOrFile)));

    insertJSImport(contextToInsert, descriptor, editor);
  }

  /**
   * Runs ImportES6ModuleFix with the configured quote; its reference check is overridden to accept
   * every reference, so the fix always proceeds for the given context.
   */
  private static void insertJSImport(@NotNull final PsiElement contextToInsert,
                                     @NotNull final JSModuleFixDescriptor descriptor,
                                     @Nullable final Editor editor) {

    final ImportES6ModuleFix fix = new ImportES6ModuleFix(contextToInsert, descriptor, JSCodeStyleSettings.getQuote(contextToInsert), false) {
      @Override
      protected boolean isAcceptableReference(@Nullable PsiElement reference) {
        return true;
      }
    };
    fix.invokeAction(contextToInsert, editor);
  }

  /**
   * Decides where a new specifier goes. Without braces: a namespace binding makes it impossible
   * and returns null; otherwise the anchor is the element before the from clause (or the import
   * keyword), a comma is needed when a binding exists and no comma is already there, and
   * hasSpecifiers is false so the caller adds a whole brace group. With braces: the anchor comes
   * from getSpecifierAnchor, or is the opening brace when the braces are empty.
   */
  @Nullable
  private static InsertPlaceInDeclaration getSpecifierInsertPlace(@NotNull ES6ImportDeclaration declaration, @NotNull String name) {
    ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
    ES6ImportedBinding[] bindings = declaration.getImportedBindings();
    ES6FromClause clause = declaration.getFromClause();

    boolean hasBindings = bindings.length > 0;
    ASTNode declarationNode = declaration.getNode();
    ASTNode namedImportsNode = declarationNode.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    if (namedImportsNode == null) {
      if (hasBindings) {
        for (ES6ImportedBinding binding : bindings) {
          if (binding.isNamespaceImport()) {
            return null;
          }
        }
      }
      PsiElement anchor = clause != null ? clause.getPrevSibling() : null;
      if (anchor == null) {
        final ASTNode importKeyword = declarationNode.findChildByType(JSTokenTypes.IMPORT_KEYWORD);
        anchor = importKeyword == null ? null : importKeyword.getPsi();
      }
      // Example: import a from 'm' has a binding and no comma before from, so the caller adds ",
      // {x}" giving import a, {x} from 'm'.
      return createInsertPlace(anchor, declaration, hasBindings && !hasComma(anchor), false, false);
    }
    else {
      ES6NamedImports namedImports = namedImportsNode.getPsi(ES6NamedImports.class);
      if (specifiers.length > 0) {
        PsiElement anchor = getSpecifierAnchor(namedImports, specifiers, name);
        // After an existing specifier a comma goes before the new one; after the opening brace it
        // goes after, ahead of the first existing specifier.
        boolean needCommaBefore = anchor instanceof ES6ImportExportSpecifier;
        return createInsertPlace(anchor, namedImports, needCommaBefore, !needCommaBefore, true);
      }
      else {
        final ASTNode node = namedImportsNode.findChildByType(JSTokenTypes.LBRACE);
        assert node != null;
        PsiElement anchor = node.getPsi();
        return createInsertPlace(anchor, namedImports, false, false, true);
      }
    }
  }

  /**
   * Chooses which element the new specifier follows. Member sorting off, or an existing list that
   * is not already sorted, appends after the last specifier. Otherwise the sorted position is
   * used: {a, c} with b gives index 0, so b follows a. Index minus one means the name sorts first,
   * so it follows the opening brace.
   */
  @Nullable
  private static PsiElement getSpecifierAnchor(@NotNull ES6NamedImports namedImports,
                                               @NotNull ES6ImportSpecifier[] specifiers,
                                               @NotNull String name) {
    if (!JSCodeStyleSettings.getSettings(namedImports).IMPORT_SORT_MEMBERS) {
      return ArrayUtil.getLastElement(specifiers);
    }

    List<String> names = ContainerUtil.map(specifiers, specifier -> specifier.getReferenceName());
    ArrayList<String> toProcess = new ArrayList<>(names);

    Comparator<String> comparator = getStringImportMemberComparator(namedImports);

    // A single specifier is always sorted, so it is only compared with itself.
    boolean severalSpecifiers = toProcess.size() > 1;
    if (severalSpecifiers) {
      ContainerUtil.sort(toProcess, comparator);
    }

    if (severalSpecifiers && !toProcess.equals(names)) {
      // do not change if specifiers are not sorted
      return ArrayUtil.getLastElement(specifiers);
    }

    int index = getInsertAfterPosition(toProcess, (Function<String, String>)element -> element, comparator, name);

    if (index == -1) {
      ASTNode lbraceNode = namedImports.getNode().findChildByType(JSTokenTypes.LBRACE);
      return lbraceNode == null ? ArrayUtil.getLastElement(specifiers) : lbraceNode.getPsi();
    }
    else {
      return specifiers[index];
    }
  }

  /**
   * Returns the index of the last element that sorts below toInsert, assuming elements are already
   * sorted. The first element that is greater or equal stops the walk, so an equal name is
   * inserted before its twin. Examples: ["a","c"] with "b" gives 0; ["c"] with "a" gives -1; ["a"]
   * with "b" gives 0 (size minus one). An empty collection gives -1.
   */
  private static <T> int getInsertAfterPosition(Collection<T> elements,
                                                @NotNull final Function<? super T, String> mapper,
                                                @NotNull final Comparator<? super String> comparator,
                                                @NotNull final String toInsert) {
    int i = -1;
    for (T element : elements) {
      final String currentString = mapper.fun(element);
      if (comparator.compare(currentString, toInsert) >= 0) {
        return i;
      }
      i++;
    }
    return elements.size() - 1;
  }

  /**
   * Wraps the chosen anchor, host and comma flags in a fixed value object.
   */
  @NotNull
  private static InsertPlaceInDeclaration createInsertPlace(@Nullable final PsiElement anchor,
                                                            @NotNull final PsiElement host,
                                                            final boolean needCommaBefore,
                                                            final boolean needCommaAfter,
                                                            final boolean hasSpecifiers) {
    return new InsertPlaceInDeclaration() {
      @Override
      @NotNull
      public PsiElement host() {
        return host;
      }

      public PsiElement getAnchor() {
        return anchor;
      }

      public boolean needCommaBefore() {
        return needCommaBefore;
      }

      public boolean needCommaAfter() {
        return needCommaAfter;
      }

      public boolean hasSpecifiers() {
        return hasSpecifiers;
      }
    };
  }

  /**
   * Compares member names ignoring case.
   */
  public static Comparator<String> getStringImportMemberComparator(@NotNull PsiElement context) {
    return (o1, o2) -> StringUtil.compare(o1, o2, true);
  }

  /**
   * Sorts module names so that ones not starting with "." come before relative ones, then ignoring
   * case: "react" sorts before "./util". Nulls skip the relative check and go straight to the
   * case-insensitive compare.
   */
  public static final Comparator<String> IMPORT_FROM_PART_COMPARATOR = (o1, o2) -> {
    if (o1 != null && o2 != null) {
      if (!o1.startsWith(".") && o2.startsWith(".")) return -1;
      if (o1.startsWith(".") && !o2.startsWith(".")) return 1;
    }
    return StringUtil.compare(o1, o2, true);
  };

  public static Comparator<String> getStringImportFromComparator() {
    return IMPORT_FROM_PART_COMPARATOR;
  }

  /**
   * Orders specifiers by reference name using the member comparator.
   */
  public static Comparator<ES6ImportSpecifier> getImportMemberComparator(@NotNull PsiElement context) {
    final Comparator<String> stringComparator = getStringImportMemberComparator(context);

    //NPE tolerance
    return (o1, o2) -> {
      String name = o1 == null ? null : o1.getReferenceName();
      String name2 = o2 == null ? null : o2.getReferenceName();
      return stringComparator.compare(name, name2);
    };
  }

  /**
   * Builds a whole import or export statement from text, e.g. import {a as b} from './m' followed
   * by the configured semicolon. BARE omits the clause and the from keyword, giving import './m'.
   * A null module name returns null.
   */
  @Nullable
  public static ES6ImportExportDeclaration createImportExport(@NotNull PsiElement context,
                                                              @NotNull CreateImportExportInfo info,
                                                              @Nullable String quotedModuleName) {
    if (quotedModuleName == null) {
      return null;
    }
    final StringBuilder stringBuilder = new StringBuilder(info.getDeclarationPrefixWithKeyword());
    stringBuilder.append(" ");
    if (info.getImportType() != ImportExportType.BARE) {
      final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
      // Spaces inside braces follow the code style setting, e.g. { a } instead of {a}.
      stringBuilder.append(info.getRawText(settings.SPACES_WITHIN_IMPORTS));
      stringBuilder.append(" from ");
    }
    stringBuilder.append(quotedModuleName);
    stringBuilder.append(JSCodeStyleSettings.getSemicolon(context.getContainingFile()));
    return JSPsiElementFactory.createJSSourceElement(stringBuilder.toString(), context, ES6ImportExportDeclaration.class);
  }

  /**
   * Walks backwards from the anchor, itself included, over whitespace only; true when a comma is
   * reached before any other element.
   */
  private static boolean hasComma(PsiElement anchor) {
    boolean hasComma = false;
    for (PsiElement element = anchor; element != null; element = element.getPrevSibling()) {
      if (isComma(element)) {
        hasComma = true;
        break;
      }
      if (!(element instanceof PsiWhiteSpace)) {
        break;
      }
    }
    return hasComma;
  }

  @NotNull
  public static String invertQuote(@NotNull String quote) {
    // Any quote other than a single quote maps to a single quote.
    return "'".equals(quote) ? "\"" : "'";
  }

  private static boolean isComma(@NotNull PsiElement element) {
    return element.getNode().getElementType() == JSTokenTypes.COMMA;
  }

  /**
   * Fixed description of one import or export clause: names that may be null, its type, whether it
   * is an import or an export, and whether it is in a Flow type context.
   */
  public static class CreateImportExportInfo implements Serializable {

    /**
     * Keywords returned by getDeclarationPrefixWithKeyword for import and export declarations.
     */
    public static final String IMPORT = "import";
    public static final String IMPORT_TYPE = "import type";
    public static final String EXPORT = "export";

    @Nullable
    private final String myExportedName;
    @Nullable
    private final String myImportedName;
    @NotNull
    private final ImportExportType myImportType;
    /**
     * Chooses the import or export keyword and changes how DEFAULT is rendered.
     */
    private final boolean myImportDeclaration;
    private final boolean myFlowTypeContext;

    @NotNull
    public ImportExportType getImportType() {
      return myImportType;
    }

    @Nullable
    public String getExportedName() {
      return myExportedName;
    }

      public CreateImportExportInfo(@Nullable String exportedName, @Nullable String importedName,
                                    @NotNull ImportExportType importType, boolean importDeclaration, boolean flowTypeContext) {
      myExportedName = exportedName;
      myImportedName = importedName;
      myImportType = importType;
      myImportDeclaration = importDeclaration;
      myFlowTypeContext = flowTypeContext;
    }

    /**
     * Shorter constructors always describe an import declaration outside a Flow type context.
     */
    public CreateImportExportInfo(@NotNull final String importedName, @NotNull final ImportExportType importType) {
      this(null, importedName, importType, true, false);
    }

    /**
     * Without a type this describes a default import under the given local name.
     */
    public CreateImportExportInfo(@Nullable final String importedName) {
      this(null, importedName, ImportExportType.DEFAULT, true, false);
    }

    public CreateImportExportInfo(@Nullable final String exportedName, @Nullable final  String importedName, @NotNull final ImportExportType importType) {
      this(exportedName, importedName, importType, true, false);
    }

    @Nullable
    public String getImportedName() {
      return myImportedName;
    }

    public boolean isImportDeclaration() {
      return myImportDeclaration;
    }

    public boolean isFlowTypeContext() {
      return myFlowTypeContext;
    }

    public String getRawText() {
      return getRawText(false);
    }

    public String getDeclarationPrefixWithKeyword() {
      return isImportDeclaration() ? IMPORT : EXPORT;
    }

    /**
     * Renders the clause between the keyword and from. SPECIFIER gives {a} or {a as b} from
     * whichever names exist; IMPORT_BINDING_ALL with a local name gives * as ns; DEFAULT in an
     * export gives {default} or {foo as default}; every other case yields the local name, else the
     * exported name, which may be null.
     */
    @Nullable
    public String getRawText(boolean spaces) {
      if (myImportType == ImportExportType.SPECIFIER) {
        if (myExportedName == null) {
          return wrapWithBraces(myImportedName, spaces);
        }
        if (myImportedName == null) {
          return wrapWithBraces(myExportedName, spaces);
        }
        // Equal names collapse to a single name, so {a as a} is never written.
        if (myImportedName.equals(myExportedName)) return wrapWithBraces(myImportedName, spaces);
        return wrapWithBraces(myExportedName + " as " + myImportedName, spaces);
      }
      if (myImportType == ImportExportType.IMPORT_BINDING_ALL && myImportedName != null) {
        return "* as " + myImportedName;
      }
      else if (myImportType == ImportExportType.DEFAULT && !(isImportDeclaration())) {
        return wrapWithBraces(DEFAULT.equals(myExportedName) ? DEFAULT : (myExportedName + " as " + DEFAULT), spaces);
      }
      else {
        return myImportedName != null ? myImportedName : myExportedName;
      }
    }

    /**
     * Optional padding puts one space inside each brace.
     */
    private static String wrapWithBraces(final String text, boolean spaces) {
      String padding = spaces ? " " : "";
      return "{" + padding + text + padding + "}";

    }

    /**
     * Equality covers both names, the type and the import/export flag; hashCode combines the same
     * four fields.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CreateImportExportInfo info = (CreateImportExportInfo)o;

      if (myImportDeclaration != info.myImportDeclaration) return false;
      if (myExportedName != null ? !myExportedName.equals(info.myExportedName) : info.myExportedName != null) return false;
      if (myImportedName != null ? !myImportedName.equals(info.myImportedName) : info.myImportedName != null) return false;
      if (myImportType != info.myImportType) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myExportedName != null ? myExportedName.hashCode() : 0;
      result = 31 * result + (myImportedName != null ? myImportedName.hashCode() : 0);
      result = 31 * result + myImportType.hashCode();
      result = 31 * result + (myImportDeclaration ? 1 : 0);
      return result;
    }

    @Override
    public String toString() {
      // Renders with spaces inside braces, or "<empty>" when there is no text.
      return ObjectUtils.coalesce(getRawText(true), "<empty>");
    }
  }

  /**
   * Result of getSpecifierInsertPlace. host is the node receiving new elements, anchor the element
   * they follow, the comma flags say where commas go, and hasSpecifiers says whether host is
   * existing braces (only a specifier is added) or the declaration (a whole brace group is added).
   */
  interface InsertPlaceInDeclaration {
    @NotNull
    PsiElement host();

    @Nullable
    PsiElement getAnchor();

    boolean needCommaBefore();

    boolean needCommaAfter();

    boolean hasSpecifiers();
  }

  /**
   * Collects what a list of import declarations already imports: specifiers keyed by reference
   * name, where a later duplicate replaces an earlier one, and all bindings in order.
   */
  public static final class ES6ExistingImports {
    @NotNull
    private final Map<String, ES6ImportSpecifier> mySpecifiers;
    @NotNull
    private final Collection<ES6ImportedBinding> myBindings;
    @NotNull
    private final List<ES6ImportDeclaration> myDeclarations;

    public ES6ExistingImports(@NotNull List<ES6ImportDeclaration> declarations) {
      myDeclarations = new ArrayList<>(declarations.size());
      mySpecifiers = new HashMap<>();
      myBindings = new ArrayList<>(declarations.size());
      for (ES6ImportDeclaration declaration : declarations) {
        addDeclaration(declaration);
      }
    }

    /**
     * Records the declaration and merges its specifiers and bindings into the shared collections.
     */
    public void addDeclaration(ES6ImportDeclaration declaration) {
      myDeclarations.add(declaration);

      ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
      for (ES6ImportSpecifier importSpecifier : specifiers) {
        mySpecifiers.put(importSpecifier.getReferenceName(), importSpecifier);
      }
      ContainerUtil.addAll(myBindings, declaration.getImportedBindings());
    }

    /**
     * Declarations with neither specifiers nor bindings, such as bare imports, leave this empty.
     */
    public boolean isEmpty() {
      return mySpecifiers.isEmpty() && myBindings.isEmpty();
    }

    @NotNull
    public Map<String, ES6ImportSpecifier> getSpecifiers() {
      // Returns the live map, so changes by the caller affect this object.
      return mySpecifiers;
    }

    @NotNull
    public Collection<ES6ImportedBinding> getBindings() {
      return myBindings;
    }

    public void addSpecifier(@NotNull ES6ImportSpecifier specifier) {
      this.mySpecifiers.put(specifier.getReferenceName(), specifier);
    }

    public void addBinding(@NotNull ES6ImportedBinding binding) {
      this.myBindings.add(binding);
    }
  }

  /**
   * Kinds of import or export clause; isES6 is false for the three TypeScript namespace, require
   * and module forms and true for all others.
   */
  public enum ImportExportType implements Serializable {
    SPECIFIER, DEFAULT, IMPORT_BINDING_ALL, BARE, EXPORT_ALL, TS_NS_AND_MODULE {
      @Override
      public boolean isES6() {return false;}
    },
    TS_REQUIRE_IMPORT {
      @Override
      public boolean isES6() {return false;}
    },
    TS_NAMESPACE {
      @Override
      public boolean isES6() {return false;}
    };

    public boolean isES6() {
      return true;
    }
  }
}
