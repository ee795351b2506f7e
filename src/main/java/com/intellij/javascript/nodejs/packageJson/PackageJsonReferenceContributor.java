/*
 * Makes string values in package.json act as links: URL fields become web references, file-path
 * fields become file references, dependency entries resolve to a synthetic element that opens the
 * installed package, and npm script values get references from PackageJsonScriptReferenceSupport.
 * Each provider is paired with a pattern whose condition checks where the literal sits in the JSON
 * tree. The URL and file patterns share pathMatches, which collects the key names from the literal
 * up to the file root and compares them with fixed key paths. Dependency references are lazy:
 * resolve only builds an InstalledPackageElement, and the installed package is looked up when that
 * element is navigated to.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.packageJson.codeInsight.OpenInstalledPackageQuickFix;
import com.intellij.json.JsonElementTypes;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.paths.WebReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.ObjectPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.SyntheticElement;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.text.CharArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PackageJsonReferenceContributor extends PsiReferenceContributor {

  /**
   * Path segment recorded for an array level, so {"files", ARRAY} matches each string element of
   * the top-level "files" array.
   */
  private static final String ARRAY = "[]";

  /**
   * Key paths from the file root whose string values become web references; "repository" and
   * "bugs" appear both alone and with "url", so a string directly under the key and a nested url
   * string both match.
   */
  private static final String[][] URL_PATHS = {
    { "homepage" },
    { "author", "url" },
    { "repository" },
    { "repository", "url" },
    { "bugs" },
    { "bugs", "url" },
    { "publishConfig", "registry" }
  };

  /**
   * Key paths whose values become file references; "*" matches any single key, so {"bin", "*"}
   * accepts every entry of a bin object, and {"esnext"} with {"esnext", "*"} covers both a string
   * and an object under esnext.
   */
  private static final String[][] FILE_PATHS = {
    {"main"},
    {"esnext"},
    {"esnext", "*"},
    {"module"},
    {"es2015"},
    {"esm2015"},
    {"esm5"},
    {"fesm2015"},
    {"fesm5"},
    {"files", ARRAY},
    {"eslintIgnore", ARRAY},
    {"bin", "*"},
    {"directories", "*"},
    {"man"},
  };

  /**
   * Accepts any string literal in package.json whose direct parent is a dependency property;
   * unlike the URL and file patterns it skips isValueLiteral, so the key literal can match as
   * well, and InstalledPackageElement.navigate tells key and value apart.
   */
  @NotNull
  private static PsiElementPattern.Capture<JsonStringLiteral> createDependencyPattern() {
    PsiElementPattern.Capture<JsonStringLiteral> capture =
      PlatformPatterns.psiElement(JsonStringLiteral.class)
        .with(new PatternCondition<JsonStringLiteral>("package.json dependency") {
          @Override
          public boolean accepts(@NotNull JsonStringLiteral literal, ProcessingContext context) {
            if (PackageJsonUtil.isInsidePackageJsonFile(literal)) {
              JsonProperty property = ObjectUtils.tryCast(literal.getParent(), JsonProperty.class);
              if (property != null && PackageJsonUtil.isPackageDependencyProperty(property)) {
                return true;
              }
            }
            return false;
          }
        });
    return capture;
  }

  @NotNull
  private static PsiElementPattern.Capture<JsonStringLiteral> createUrlPattern() {
    PsiElementPattern.Capture<JsonStringLiteral> capture = PlatformPatterns
      .psiElement(JsonStringLiteral.class)
      .with(new PatternCondition<JsonStringLiteral>("package.json url") {
        @Override
        public boolean accepts(@NotNull JsonStringLiteral literal, ProcessingContext context) {
          // A value starting with an http or https scheme gets a web reference anywhere in the
          // file, not only at the paths in URL_PATHS.
          return isValueLiteral(literal) &&
                 PackageJsonUtil.isInsidePackageJsonFile(literal) &&
                 (pathMatches(literal, URL_PATHS) || startsWithUrlScheme(literal));
        }
      });
    return capture;
  }

  private static boolean startsWithUrlScheme(@NotNull JsonStringLiteral literal) {
    ASTNode node = literal.getNode();
    if (node != null) {
      LeafPsiElement element = ObjectUtils.tryCast(node.getFirstChildNode(), LeafPsiElement.class);
      if (element != null && element.getElementType() == JsonElementTypes.DOUBLE_QUOTED_STRING) {
        CharSequence text = element.getChars();
        // offset 1 skips the opening quote
        return CharArrayUtil.regionMatches(text, 1, "http://") ||
               CharArrayUtil.regionMatches(text, 1, "https://");
      }
    }
    return false;
  }

  @NotNull
  private static PsiElementPattern.Capture<JsonStringLiteral> createFilePathPattern() {
    PsiElementPattern.Capture<JsonStringLiteral> capture = PlatformPatterns
      .psiElement(JsonStringLiteral.class)
      .with(new PatternCondition<JsonStringLiteral>("package.json file path") {
        @Override
        public boolean accepts(@NotNull JsonStringLiteral literal, ProcessingContext context) {
          return isValueLiteral(literal) &&
                 PackageJsonUtil.isInsidePackageJsonFile(literal) &&
                 pathMatches(literal, FILE_PATHS);
        }
      });
    return capture;
  }

  @NotNull
  public static ElementPattern<JsonStringLiteral> createScriptValuePattern() {
    ObjectPattern<JsonStringLiteral, PsiElementPattern.Capture<JsonStringLiteral>> pattern = PlatformPatterns
      .psiElement(JsonStringLiteral.class)
      .with(new PatternCondition<JsonStringLiteral>("package.json npm script") {
        @Override
        public boolean accepts(@NotNull JsonStringLiteral literal,
                               ProcessingContext context) {
          // The null check comes first so isScriptProperty is never called without a property.
          JsonProperty scriptProperty = PackageJsonUtil.findContainingProperty(literal);
          return scriptProperty != null &&
                 isValueLiteral(literal) &&
                 NpmScriptsUtil.isScriptProperty(scriptProperty);
        }
      });
    return pattern;
  }

  /**
   * True for a property's value (not its key) or for any array element; a key literal or a literal
   * with another parent gives false.
   */
  private static boolean isValueLiteral(@NotNull JsonStringLiteral literal) {
    PsiElement parent = literal.getParent();
    if (parent instanceof JsonProperty) {
      return literal.equals(((JsonProperty)parent).getValue());
    }
    return parent instanceof JsonArray;
  }

  /**
   * Example: for {"author": {"url": "x"}} the walk adds "url", skips the inner object, adds
   * "author", skips the root object and stops at the file, and after reversal the path is
   * ["author", "url"].
   */
  private static boolean pathMatches(@NotNull JsonStringLiteral literal, @NotNull String[][] patternPaths) {
    PsiElement element = literal.getParent();
    // collect property names (and array markers) from the literal up towards the file root
    List<String> pathUp = new ArrayList<>();
    while (element instanceof JsonProperty || element instanceof JsonArray) {
      if (element instanceof JsonProperty) {
        pathUp.add(((JsonProperty)element).getName());
      }
      if (element instanceof JsonArray) {
        pathUp.add(ARRAY);
      }
      element = element.getParent();
      // A top-level array or property can have the file as its direct parent, and the walk has to
      // stop there.
      if (element instanceof PsiFile) {
        break;
      }
      // Objects add no segment; only property names and array levels make up the path.
      if (element instanceof JsonObject) {
        element = element.getParent();
      }
    }
    // A null parent means the walk ran off a tree with no file at its root, so no path is matched.
    if (element == null) {
      return false;
    }
    Collections.reverse(pathUp);
    String[] actual = ArrayUtilRt.toStringArray(pathUp);
    for (String[] patternPath : patternPaths) {
      if (pathMatches(actual, patternPath)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lengths must be equal, so ["bin"] fails {"bin", "*"} while ["bin", "foo"] passes; "*" also
   * matches an ARRAY segment.
   */
  private static boolean pathMatches(@NotNull String[] path, @NotNull String[] pathPattern) {
    if (path.length != pathPattern.length) {
      return false;
    }
    for (int i = 0; i < path.length; i++) {
      if (!pathPattern[i].equals("*") && !pathPattern[i].equals(path[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * The four patterns are checked separately, so a literal can get references from more than one
   * provider; a "main" value that starts with an http scheme matches both the URL and the
   * file-path patterns.
   */
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(createUrlPattern(), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        return new PsiReference[]{new WebReference(element)};
      }
    });

    registrar.registerReferenceProvider(createFilePathPattern(), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // FileReferenceSet splits the literal's text into path segments and yields one file
        // reference per segment.
        FileReferenceSet holder = new FileReferenceSet(element);
        return holder.getAllReferences();
      }
    });

    registrar.registerReferenceProvider(createDependencyPattern(), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element,
                                                   @NotNull ProcessingContext context) {
        // If either cast fails, the literal gets no reference instead of a reference with missing
        // parts.
        JsonStringLiteral literal = ObjectUtils.tryCast(element, JsonStringLiteral.class);
        JsonProperty property = ObjectUtils.tryCast(element.getParent(), JsonProperty.class);
        if (literal != null && property != null) {
          return new PsiReference[]{new PackageJsonDependencyReference(literal, property)};
        }
        return PsiReference.EMPTY_ARRAY;
      }
    });

    registrar.registerReferenceProvider(createScriptValuePattern(), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The cast holds because the script pattern accepts only JsonStringLiteral elements.
        List<PsiReference> refs = PackageJsonScriptReferenceSupport.getReferences((JsonStringLiteral)element);
        return refs.toArray(PsiReference.ARRAY_FACTORY.create(refs.size()));
      }
    });
  }

  /**
   * resolve never returns null, so a dependency reference is always resolved, whether or not the
   * package is installed.
   */
  private static class PackageJsonDependencyReference extends PsiReferenceBase<PsiElement> {

    private final JsonStringLiteral  myLiteral;
    private final JsonProperty       myDependencyProperty;

    PackageJsonDependencyReference(@NotNull JsonStringLiteral literal, @NotNull JsonProperty dependencyProperty) {
      super(literal);
      myLiteral = literal;
      myDependencyProperty = dependencyProperty;
    }

    @Override
    public PsiElement resolve() {
      return new InstalledPackageElement(myLiteral, myDependencyProperty, this);
    }
  }

  /**
   * Synthetic target of a dependency reference; its parent is the literal and its name is the
   * dependency's key, and the installed package is only looked up in navigate.
   */
  private static class InstalledPackageElement extends FakePsiElement implements SyntheticElement {

    private final JsonProperty myDependencyProperty;
    private final JsonStringLiteral myLiteral;
    /**
     * Kept so getTextRange can place this element on the referenced part of the literal.
     */
    private final PsiReference      myReference;

    InstalledPackageElement(@NotNull JsonStringLiteral literal,
                            @NotNull JsonProperty dependencyProperty,
                            @NotNull PsiReference reference) {
      myLiteral = literal;
      myDependencyProperty = dependencyProperty;
      myReference = reference;
    }

    @Override
    public PsiElement getParent() {
      return myLiteral;
    }

    @Override
    public void navigate(boolean requestFocus) {
      // The installed package is looked up relative to the package.json file that holds the
      // literal; with no file or no installed package, navigate does nothing.
      VirtualFile file = PsiUtilCore.getVirtualFile(myLiteral);
      if (file != null) {
        NodeInstalledPackageFinder finder = new NodeInstalledPackageFinder(myLiteral.getProject(), file);
        InstalledPackageVersion pkg = finder.findInstalledPackage(myDependencyProperty.getName());
        if (pkg != null) {
          Navigatable navigatable = null;
          // Only the value literal tries the installed package's package.json; the key literal, or
          // a null from createPackageJsonNavigatable, falls back to opening the package directory.
          if (myLiteral.equals(myDependencyProperty.getValue())) {
            navigatable = OpenInstalledPackageQuickFix.createPackageJsonNavigatable(myLiteral.getProject(), pkg.getPackageDir(), true);
          }
          if (navigatable == null) {
            navigatable = new OpenFileDescriptor(myLiteral.getProject(), pkg.getPackageDir());
          }
          navigatable.navigate(true);
        }
      }
    }

    @Override
    public String getPresentableText() {
      return myDependencyProperty.getName();
    }

    @Override
    public String getName() {
      return myDependencyProperty.getName();
    }

    @Override
    public TextRange getTextRange() {
      // The reference range is relative to the literal, so it is shifted by the literal's start
      // offset; a range of (1, 6) in a literal starting at offset 120 becomes (121, 126).
      TextRange rangeInElement = myReference.getRangeInElement();
      TextRange elementRange = myLiteral.getTextRange();
      // If the literal has no text range, the relative range is returned unshifted.
      return elementRange != null ? rangeInElement.shiftRight(elementRange.getStartOffset()) : rangeInElement;
    }
  }
}
