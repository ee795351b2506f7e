/*
 * Registers reference providers that turn string values in TypeScript config files and in files
 * named jsconfig.json into references. Path-valued options share one file-path provider, "extends"
 * values go through TypeScriptExtendsConfigReferenceSet, and "lib" entries are looked up through
 * the project's TypeScriptLibraryProvider. Each pattern picks a literal either as an array
 * element, where the property is two levels up, or as a property's direct value, where the
 * property is one level up.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.PsiFilePattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.PlatformPatterns.psiFile;
import static com.intellij.patterns.StandardPatterns.instanceOf;
import static com.intellij.patterns.StandardPatterns.or;

public class TypeScriptConfigJsonReferenceContributor extends PsiReferenceContributor {


  /**
   * Matches by file type, so any file the IDE assigns to TypeScriptConfigFileType qualifies
   * whatever its name; jsconfig files are matched by exact name only.
   */
  private static final PsiFilePattern.Capture<JsonFile> TS_CONFIG_FILE_PATTERN = psiFile(JsonFile.class)
    .withFileType(instanceOf(TypeScriptConfigFileType.class));

  private static final PsiFilePattern.Capture<JsonFile> JS_CONFIG_FILE_PATTERN = psiFile(JsonFile.class)
    .withName("jsconfig.json");

  /**
   * Public base pattern that every pattern below narrows; a string anywhere in either kind of
   * config file matches it.
   */
  public static final PsiElementPattern.Capture<JsonStringLiteral> STRING_LITERAL_IN_CONFIG =
    psiElement(JsonStringLiteral.class).inFile(
      or(
        TS_CONFIG_FILE_PATTERN, JS_CONFIG_FILE_PATTERN
      )
    );

  /**
   * The second super-parent is the property because the literal sits inside an array, as in
   * "files": ["a.ts"]; a direct value such as "files": "a.ts" does not match.
   */
  private static final ElementPattern<? extends PsiElement> PATTERN_FILES_ARRAY = STRING_LITERAL_IN_CONFIG
    .withSuperParent(2, psiElement(JsonProperty.class).withName("files"));

  private static final ElementPattern<? extends PsiElement> PATTERN_EXCLUDE_ARRAY = STRING_LITERAL_IN_CONFIG
    .withSuperParent(2, psiElement(JsonProperty.class).withName("exclude"));

  private static final ElementPattern<? extends PsiElement> PATTERN_INCLUDE_ARRAY = STRING_LITERAL_IN_CONFIG
    .withSuperParent(2, psiElement(JsonProperty.class).withName("include"));

  private static final ElementPattern<? extends PsiElement> PATTERN_ROOT_DIRS_ARRAY = STRING_LITERAL_IN_CONFIG
    .withSuperParent(2, psiElement(JsonProperty.class).withName("rootDirs"));

  private static final ElementPattern<? extends PsiElement> PATTERN_LIB_ARRAY = STRING_LITERAL_IN_CONFIG
    .withSuperParent(2, psiElement(JsonProperty.class).withName("lib"));

  private static final ElementPattern<? extends PsiElement> PATTERN_TYPES_ROOT_ARRAY = STRING_LITERAL_IN_CONFIG
    .withSuperParent(2, psiElement(JsonProperty.class).withName("typeRoots"));


  /**
   * The first super-parent is the property, so only a direct string value matches, as in "out":
   * "dist/app.js", not an element of an array.
   */
  private static final ElementPattern<? extends PsiElement> PATTERN_OUT = STRING_LITERAL_IN_CONFIG
    .withSuperParent(1, psiElement(JsonProperty.class).withName("out"));

  private static final ElementPattern<? extends PsiElement> PATTERN_OUT_FILE = STRING_LITERAL_IN_CONFIG
    .withSuperParent(1, psiElement(JsonProperty.class).withName("outFile"));

  private static final ElementPattern<? extends PsiElement> PATTERN_BASE_URL_FILE = STRING_LITERAL_IN_CONFIG
    .withSuperParent(1, psiElement(JsonProperty.class).withName("baseUrl"));

  private static final ElementPattern<? extends PsiElement> PATTERN_OUT_DIR = STRING_LITERAL_IN_CONFIG
    .withSuperParent(1, psiElement(JsonProperty.class).withName("outDir"));

  private static final ElementPattern<? extends PsiElement> PATTERN_DECLARATION_DIR = STRING_LITERAL_IN_CONFIG
    .withSuperParent(1, psiElement(JsonProperty.class).withName("declarationDir"));

  private static final ElementPattern<? extends PsiElement> PATTERN_EXTENDS = STRING_LITERAL_IN_CONFIG.withSuperParent(1, psiElement(JsonProperty.class)
    .withName("extends"));

  /**
   * No depth restriction is applied, so a "path" property at any nesting level in the config file
   * matches.
   */
  private static final ElementPattern<? extends PsiElement> PATTERN_PATH_FILE = STRING_LITERAL_IN_CONFIG.withSuperParent(1, psiElement(JsonProperty.class)
    .withName("path"));


  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // One provider instance, set up with the TypeScript file extensions, serves all eleven path
    // patterns in the registration below.
    PsiReferenceProvider simpleReferencesPathProvider = JSFileReferencesUtil.getSimpleReferencesPathProvider(
      TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
    // "extends" and "lib" are left out of this list because each gets its own provider below; all
    // three registrations use priority 100.
    registrar.registerReferenceProvider(
      or(PATTERN_FILES_ARRAY, PATTERN_OUT_FILE, PATTERN_OUT_DIR, PATTERN_OUT, PATTERN_EXCLUDE_ARRAY, PATTERN_INCLUDE_ARRAY, PATTERN_BASE_URL_FILE, PATTERN_TYPES_ROOT_ARRAY, PATTERN_DECLARATION_DIR, PATTERN_PATH_FILE, PATTERN_ROOT_DIRS_ARRAY),
      simpleReferencesPathProvider,
      100);

    PsiReferenceProvider configExtendsProvider = new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The registered pattern already limits matches to JsonStringLiteral; this check keeps the
        // cast below from failing if the provider is called with another element.
        if (!(element instanceof JsonStringLiteral)) {
          return PsiReference.EMPTY_ARRAY;
        }
        return new TypeScriptExtendsConfigReferenceSet((JsonStringLiteral)element).getAllReferences();
      }
    };
    // Only direct string values of an "extends" property reach this provider.
    registrar.registerReferenceProvider(PATTERN_EXTENDS, configExtendsProvider, 100);

    registrar.registerReferenceProvider(PATTERN_LIB_ARRAY, new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (!(element instanceof JsonStringLiteral)) {
          return PsiReference.EMPTY_ARRAY;
        }
        JsonStringLiteral literal = ((JsonStringLiteral)element);
        String value = literal.getValue();
        // Blank entries return before the library service is queried.
        if (StringUtil.isEmptyOrSpaces(value)) {
          return PsiReference.EMPTY_ARRAY;
        }
        TypeScriptLibraryProvider libraryProvider = TypeScriptLibraryProvider.getService(element.getProject());
        // The raw value is converted by TypeScriptConfigUtil.toLibraryName before the short-name
        // lookup; when no library file is found, the entry gets no reference.
        VirtualFile virtualFile = libraryProvider.findLibraryByShortName(TypeScriptConfigUtil.toLibraryName(value));
        if (virtualFile == null) {
          return PsiReference.EMPTY_ARRAY;
        }
        // The range is relative to the literal and starts after the opening quote; for the text
        // "es2015" (8 characters, value length 6) it spans offsets 1 to 7, covering only the
        // characters inside the quotes.
        TextRange range = new TextRange(1, value.length() + 1);
        TextRange textRange = element.getTextRange();
        // If the range would run past the literal's own text, an error is logged and no reference
        // is created, so no reference is built with a range outside its element.
        if (range.getLength() > textRange.getLength()) {
          Logger.getInstance(TypeScriptConfigJsonReferenceContributor.class).error(
            "Wrong tsconfig rage, " + element.getText()
          );
          return PsiReference.EMPTY_ARRAY;
        }

        // Exactly one reference is produced, resolving only to the library file path found above.
        return new PsiReference[]{

          new JSExactFileReference(element, range, Collections.singleton(virtualFile.getPath()), ArrayUtilRt.EMPTY_STRING_ARRAY) {
            // Returning the argument unchanged leaves the literal's text as it was when its target
            // is renamed or moved.
            @Override
            public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
              // library references are not rebound
              return element;
            }
          }
        };
      }
    });
  }
}
