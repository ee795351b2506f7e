package com.intellij.lang.javascript.flex;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes ActionScript import statements: {@code import a.b.C;} at the top of the package body (or
 * of the Script tag of an XML-backed class), after the imports already there.
 */
public final class ImportUtils {
  private ImportUtils() {
  }

  /**
   * The opening brace of a class or package body.
   */
  @Nullable
  public static PsiElement findLBrace(@NotNull JSElement element) {
    ASTNode lBrace = element.getNode().findChildByType(JSTokenTypes.LBRACE);
    return lBrace != null ? lBrace.getPsi() : null;
  }

  /**
   * Imports the class with the qualified name at the place, unless it is imported already or needs
   * no import.
   *
   * @param format whether the added statement is formatted at once
   */
  public static void doImport(@NotNull PsiElement place, @NotNull String qName, boolean format) {
    // A single name goes through the same checks as a list, so it too is skipped when already
    // imported or in the same package.
    FormatFixer fixer = insertImportStatements(place, Collections.singletonList(qName));
    if (fixer != null && format) {
      fixer.fixFormat();
    }
  }

  /**
   * Adds the imports of the qualified names that the scope of the place does not import yet, in
   * alphabetical order after the existing imports. Names of the default package, and of the
   * package the place is in, need no import.
   *
   * @return the fixer for the added statements, or null when nothing was added
   */
  @Nullable
  public static FormatFixer insertImportStatements(@NotNull PsiElement place, @NotNull Collection<String> qNames) {
    PsiElement scope = getImportScope(place);
    if (scope == null) return null;
    String ownPackage = getPackageName(scope);
    Set<String> existing = getImportedNames(scope);
    // Sorted and without duplicates, so the new statements come out in alphabetical order.
    Set<String> toAdd = new TreeSet<>();
    for (String qName : qNames) {
      String packageName = StringUtil.getPackageName(qName);
      // A name without a dot is in the default package; names of the own package are visible
      // without an import.
      if (packageName.isEmpty() || packageName.equals(ownPackage) || existing.contains(qName)) continue;
      // A wildcard import covers the name: "a.b.C" is skipped when "a.b.*" is imported.
      if (existing.contains(packageName + ".*")) continue;
      toAdd.add(qName);
    }
    if (toAdd.isEmpty()) return null;

    StringBuilder text = new StringBuilder();
    for (String qName : toAdd) {
      text.append("import ").append(qName).append(";\n");
    }
    PsiFile dummy = JSChangeUtil.createJSFileFromText(scope.getProject(), text.toString(), JavaScriptSupportLoader.ECMA_SCRIPT_L4);
    List<JSImportStatement> created = PsiTreeUtil.getChildrenOfTypeAsList(dummy, JSImportStatement.class);
    // Null when the text did not parse into import statements.
    if (created.isEmpty()) return null;

    // After the last import of the scope, or else after the opening brace of the package body.
    PsiElement anchor = findInsertionAnchor(scope);
    PsiElement first = null;
    PsiElement last = null;
    for (JSImportStatement statement : created) {
      // Without an anchor the statements go before the first child of the scope.
      PsiElement added = anchor != null ? scope.addAfter(statement, anchor) : scope.addBefore(statement, scope.getFirstChild());
      if (first == null) first = added;
      last = added;
      anchor = added;
    }
    // first and last are set, since at least one statement was created.
    return FormatFixer.create(first, last, FormatFixer.Mode.Reformat);
  }

  /**
   * Gives the short name to write for a type and imports it when asked. The qualified name is
   * kept when the scope imports another class of the same short name.
   *
   * @return the text to write, and whether it is the short name
   */
  @NotNull
  public static Pair<String, Boolean> importAndShortenReference(@NotNull String typeText,
                                                                @Nullable PsiElement context,
                                                                boolean doImport,
                                                                boolean shorten) {
    String shortName = StringUtil.getShortName(typeText);
    // A name without a qualifier is already short, and with shorten off or no context the full
    // text is kept.
    if (!shorten || context == null || shortName.equals(typeText)) return Pair.create(typeText, false);
    PsiElement scope = getImportScope(context);
    if (scope == null) return Pair.create(typeText, false);
    for (String imported : getImportedNames(scope)) {
      // Writing "C" for "a.C" would resolve to the imported "b.C", so the qualified name stays.
      if (!imported.equals(typeText) && StringUtil.getShortName(imported).equals(shortName)) {
        return Pair.create(typeText, false);
      }
    }
    // The short name is returned whether or not the import is written here.
    if (doImport) {
      insertImportStatements(context, Collections.singletonList(typeText));
    }
    return Pair.create(shortName, true);
  }

  /**
   * The element whose children the imports are: the package statement of an ActionScript file,
   * the file injected into the Script tag of an XML-backed class, or the file itself.
   */
  @Nullable
  static PsiElement getImportScope(@NotNull PsiElement place) {
    // For an XML-backed class only the first injected Script file is used; the processor stops
    // after it. Null when no Script tag holds one.
    if (place instanceof XmlBackedJSClassImpl) {
      PsiElement[] scope = new PsiElement[1];
      ((XmlBackedJSClassImpl)place).processInjectedFiles(file -> {
        scope[0] = file;
        return false;
      });
      return scope[0];
    }
    JSPackageStatement packageStatement = place instanceof JSPackageStatement
                                          ? (JSPackageStatement)place
                                          : PsiTreeUtil.getParentOfType(place, JSPackageStatement.class);
    if (packageStatement != null) return packageStatement;
    PsiFile file = place.getContainingFile();
    // Outside a package and outside a JavaScript file there is no scope, and nothing gets
    // imported.
    return file instanceof JSFile ? file : null;
  }

  @NotNull
  static Set<String> getImportedNames(@NotNull PsiElement scope) {
    // The texts as written, wildcards such as "a.b.*" included, sorted and distinct.
    Set<String> result = new TreeSet<>();
    for (JSImportStatement statement : getImportStatements(scope)) {
      String text = statement.getImportText();
      if (text != null) result.add(text);
    }
    return result;
  }

  @NotNull
  static List<JSImportStatement> getImportStatements(@NotNull PsiElement scope) {
    List<JSImportStatement> result = new ArrayList<>();
    // Only direct children of the scope; imports nested deeper are not collected.
    for (PsiElement child = scope.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSImportStatement) result.add((JSImportStatement)child);
    }
    return result;
  }

  @Nullable
  private static PsiElement findInsertionAnchor(@NotNull PsiElement scope) {
    List<JSImportStatement> imports = getImportStatements(scope);
    if (!imports.isEmpty()) return imports.get(imports.size() - 1);
    // A scope without an opening brace gives null.
    return scope instanceof JSElement ? findLBrace((JSElement)scope) : null;
  }

  @NotNull
  private static String getPackageName(@NotNull PsiElement scope) {
    return scope instanceof JSPackageStatement ? StringUtil.notNullize(((JSPackageStatement)scope).getQualifiedName()) : "";
  }
}
