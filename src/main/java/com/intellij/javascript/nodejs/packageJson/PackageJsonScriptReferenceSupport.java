package com.intellij.javascript.nodejs.packageJson;

import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtilRt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * References in the command of an npm script of a package.json: the scripts the command runs ("npm run build",
 * "yarn test", ...) refer to those scripts of the same "scripts", the relative paths ("node ./tools/build.js")
 * to the files they name, from the directory of the package.json.
 */
public final class PackageJsonScriptReferenceSupport {
  private static final Set<String> PACKAGE_MANAGERS = Set.of("npm", "yarn", "pnpm");
  private static final Set<String> RUN_COMMANDS = Set.of("run", "run-script");
  /**
   * The scripts the package managers run by a command of their own, e.g. "npm test".
   */
  private static final Set<String> LIFECYCLE_SCRIPTS = Set.of("test", "start", "stop", "restart");
  /**
   * Single "|" and "&" are separators too; tokenize never joins more than two equal separator
   * characters into one token.
   */
  private static final Set<String> COMMAND_SEPARATORS = Set.of("&&", "||", ";", "|", "&");

  private PackageJsonScriptReferenceSupport() {
  }

  @NotNull
  public static List<PsiReference> getReferences(@NotNull JsonStringLiteral literal) {
    String text = literal.getText();
    // The text includes the quotes. Literals with backslashes get no references, since the tokens
    // are cut from the raw text, not from the value.
    if (text.length() < 2 || text.indexOf('\\') >= 0) {
      return Collections.emptyList();
    }
    // Offsets 1 and length - 1 skip the quotes, so token starts are offsets in the literal's text.
    List<Token> tokens = tokenize(text, 1, text.length() - 1);
    List<PsiReference> result = new ArrayList<>();
    for (int i = 0; i < tokens.size(); i++) {
      Token token = tokens.get(i);
      // The script-name check comes first, so a token taken as a script name never also gets file
      // references.
      if (isScriptNameToken(tokens, i)) {
        result.add(new NpmScriptReference(literal, token.range(), token.text));
      }
      else if (isPathToken(token.text)) {
        result.addAll(createFileReferences(literal, token));
      }
    }
    return result;
  }

  /**
   * Whether the token names a script: the word after "npm run" (or "yarn run", "pnpm run-script"...), a lifecycle
   * script right after the package manager ("npm test"), or any word after "yarn" (it runs scripts by their names).
   */
  private static boolean isScriptNameToken(@NotNull List<Token> tokens, int index) {
    String text = tokens.get(index).text;
    // The first token is the command itself; options and separators are never script names.
    if (index == 0 || text.startsWith("-") || COMMAND_SEPARATORS.contains(text)) {
      return false;
    }
    int previous = index - 1;
    // Options in between are skipped, so "npm run --silent build" still finds "build".
    while (previous >= 0 && tokens.get(previous).text.startsWith("-")) {
      previous--;
    }
    if (previous < 0) {
      return false;
    }
    String previousText = tokens.get(previous).text;
    if (RUN_COMMANDS.contains(previousText)) {
      // "run" or "run-script" must follow a package manager directly: "npm run build", "pnpm
      // run-script lint".
      return previous > 0 && PACKAGE_MANAGERS.contains(tokens.get(previous - 1).text);
    }
    // The package manager must start a command, as the first token or right after a separator, so
    // "echo npm test" names no script.
    if (PACKAGE_MANAGERS.contains(previousText) && isCommandStart(tokens, previous)) {
      // && binds tighter than ||: a lifecycle script after any manager, or after "yarn" a plain
      // word other than "run", such as "yarn build:prod".
      return LIFECYCLE_SCRIPTS.contains(text) || "yarn".equals(previousText) && !RUN_COMMANDS.contains(text) && isPlainWord(text);
    }
    return false;
  }

  private static boolean isCommandStart(@NotNull List<Token> tokens, int index) {
    return index == 0 || COMMAND_SEPARATORS.contains(tokens.get(index - 1).text);
  }

  private static boolean isPlainWord(@NotNull String text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != ':' && c != '-' && c != '_' && c != '.') {
        return false;
      }
    }
    return true;
  }

  /**
   * A relative path of a file: "./x", "../x" or "dir/file.js"; no option, URL or glob.
   */
  private static boolean isPathToken(@NotNull String text) {
    // Options, URLs, globs, variables and assignments are never taken as paths.
    if (text.startsWith("-") || text.contains("://") || text.contains("*") || text.contains("$") || text.contains("=")) {
      return false;
    }
    // A slash must come after the first character: "dir/file.js" counts, but "/abs" does not, and
    // neither does "@scope/pkg", which names a package.
    return text.startsWith("./") || text.startsWith("../") || text.indexOf('/') > 0 && !text.startsWith("@");
  }

  @NotNull
  private static List<PsiReference> createFileReferences(@NotNull JsonStringLiteral literal, @NotNull Token token) {
    // The references start at token.start, so they point into the literal. Being soft, an
    // unresolved path is not reported as an error.
    FileReferenceSet set = new FileReferenceSet(token.text, literal, token.start, null, true, false) {
      @Override
      protected boolean isSoft() {
        return true;
      }
    };
    FileReference[] references = set.getAllReferences();
    return Arrays.asList(references);
  }

  /**
   * The words of the command between the offsets, with their places in the literal; the quotes of the shell are
   * kept in the words.
   */
  @NotNull
  private static List<Token> tokenize(@NotNull String text, int start, int end) {
    List<Token> tokens = new ArrayList<>();
    int i = start;
    while (i < end) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      int tokenStart = i;
      // A run of one separator character is at most two long: "&&&" gives "&&" and then "&".
      if (c == '&' || c == '|' || c == ';') {
        while (i < end && text.charAt(i) == c && i - tokenStart < 2) i++;
      }
      else {
        while (i < end && !Character.isWhitespace(text.charAt(i)) && ";&|".indexOf(text.charAt(i)) < 0) i++;
      }
      tokens.add(new Token(text.substring(tokenStart, i), tokenStart));
    }
    return tokens;
  }

  private static final class Token {
    @NotNull private final String text;
    private final int start;

    private Token(@NotNull String text, int start) {
      this.text = text;
      this.start = start;
    }

    @NotNull
    private TextRange range() {
      return TextRange.from(start, text.length());
    }
  }

  /**
   * A script named in the command of another script of the same "scripts".
   */
  private static final class NpmScriptReference extends PsiReferenceBase<JsonStringLiteral> {
    @NotNull private final String myScriptName;

    private NpmScriptReference(@NotNull JsonStringLiteral literal, @NotNull TextRange range, @NotNull String scriptName) {
      // Soft: a script name that does not resolve is not reported as an error.
      super(literal, range, true);
      myScriptName = scriptName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
      JsonObject scripts = getScriptsObject();
      return scripts == null ? null : scripts.findProperty(myScriptName);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
      JsonObject scripts = getScriptsObject();
      if (scripts == null) {
        return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
      }
      // The script's own property is left out, so a script is never offered as a name inside
      // itself; properties with empty names are skipped too.
      JsonProperty own = PackageJsonUtil.findContainingProperty(getElement());
      List<String> names = new ArrayList<>();
      for (JsonProperty property : scripts.getPropertyList()) {
        if (property != own && !StringUtil.isEmpty(property.getName())) {
          names.add(property.getName());
        }
      }
      return ArrayUtilRt.toStringArray(names);
    }

    @Nullable
    private JsonObject getScriptsObject() {
      JsonProperty scriptProperty = PackageJsonUtil.findContainingProperty(getElement());
      // Only a literal inside a property of "scripts" resolves or offers variants.
      if (scriptProperty == null || !NpmScriptsUtil.isScriptProperty(scriptProperty)) {
        return null;
      }
      PsiElement parent = scriptProperty.getParent();
      return parent instanceof JsonObject ? (JsonObject)parent : null;
    }
  }
}
