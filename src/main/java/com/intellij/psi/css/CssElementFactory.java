/*
 * Builds stylesheet elements from text by parsing a throwaway file in the project and taking the
 * wanted element from its tree. The create methods stack: createDeclaration parses inside a
 * ruleset with selector "a", createPropertyValue inside a declaration named "a", and createUri
 * inside a value, all resting on createFile. Text that gives no such element throws
 * IncorrectOperationException instead of returning null.
 */
package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes stylesheet elements from text, by parsing a small stylesheet in the given language (plain CSS
 * when the language is null).
 */
public class CssElementFactory {
  @NonNls private static final String DUMMY_FILE_NAME = "_dummy_.css";

  @NotNull private final Project myProject;

  public CssElementFactory(@NotNull Project project) {
    myProject = project;
  }

  public static CssElementFactory getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, CssElementFactory.class);
  }

  @NotNull
  public StylesheetFile createFile(@NotNull String text, @Nullable Language language) {
    // A language whose files are not StylesheetFile fails here rather than at a later cast.
    PsiFile file = PsiFileFactory.getInstance(myProject).createFileFromText(DUMMY_FILE_NAME, language != null ? language : CSSLanguage.INSTANCE, text);
    if (!(file instanceof StylesheetFile)) {
      throw new IncorrectOperationException("Not a stylesheet language: " + language);
    }
    return (StylesheetFile)file;
  }

  @NotNull
  public CssStylesheet createStylesheet(@NotNull String text, @Nullable Language language) {
    CssStylesheet stylesheet = createFile(text, language).getStylesheet();
    if (stylesheet == null) throw new IncorrectOperationException("Cannot create a stylesheet from " + text);
    return stylesheet;
  }

  @NotNull
  public CssRuleset createRuleset(@NotNull String selector, @NotNull String body, @Nullable Language language) {
    // The body is wrapped in braces, so "p" and "color: red" parse as "p {color: red}" and the
    // first ruleset is taken.
    return findOrFail(createStylesheet(selector + " {" + body + "}", language), CssRuleset.class, selector);
  }

  @NotNull
  public CssDeclaration createDeclaration(@NotNull String name, @NotNull String value, @Nullable Language language) {
    // The selector "a" is a placeholder, so "color" and "red" parse as "a {color: red}" and yield
    // its first declaration.
    return findOrFail(createRuleset("a", name + ": " + value, language), CssDeclaration.class, name + ": " + value);
  }

  /**
   * The value of a declaration with the given text as its value.
   */
  @NotNull
  public CssTermList createPropertyValue(@NotNull String value, @Nullable Language language) {
    // Only the parsed value is used; it is null when the text does not form one.
    CssTermList termList = createDeclaration("a", value, language).getValue();
    if (termList == null) throw new IncorrectOperationException("Not a value: " + value);
    return termList;
  }

  @NotNull
  public CssSelector createSelector(@NotNull String text, @Nullable Language language) {
    return findOrFail(createRuleset(text, "", language), CssSelector.class, text);
  }

  @NotNull
  public CssImport createImport(@NotNull String path, @Nullable Language language) {
    return findOrFail(createStylesheet("@import \"" + path + "\";", language), CssImport.class, path);
  }

  /**
   * An import list holding the given @import rules.
   */
  @NotNull
  public CssImportList createImportList(@Nullable Language language, @NotNull String... imports) {
    // The imports are joined one per line and parsed together; the list is null when the text
    // holds no imports.
    CssImportList importList = createStylesheet(StringUtil.join(imports, "\n"), language).getImportList();
    if (importList == null) throw new IncorrectOperationException("Not imports: " + StringUtil.join(imports, "\n"));
    return importList;
  }

  @NotNull
  public CssUri createUri(@NotNull String address, @Nullable Language language) {
    // Written as url("address") so the parsed value holds a url element to find.
    return findOrFail(createPropertyValue("url(\"" + address + "\")", language), CssUri.class, address);
  }

  /**
   * A single token of the given text, such as ";".
   */
  @NotNull
  public PsiElement createToken(@NotNull String text, @Nullable Language language) {
    // Starts at the first leaf of the parsed file, then skips empty leaves.
    PsiElement token = PsiTreeUtil.getDeepestFirst(createFile(text, language));
    // a stylesheet of ";" alone starts with an empty error element
    while (token.getText().isEmpty() && PsiTreeUtil.nextLeaf(token) != null) token = PsiTreeUtil.nextLeaf(token);
    // The leaf must hold the whole text, so text that parses into several tokens is refused.
    if (!text.equals(token.getText())) throw new IncorrectOperationException("Not one token: " + text);
    return token;
  }

  @NotNull
  private static <T extends PsiElement> T findOrFail(@NotNull PsiElement root, @NotNull Class<T> aClass, @NotNull String text) {
    // Takes the first match in tree order, so text holding several rulesets yields only the first.
    T element = PsiTreeUtil.findChildOfType(root, aClass);
    if (element == null) throw new IncorrectOperationException("Cannot create " + aClass.getSimpleName() + " from " + text);
    return element;
  }
}
