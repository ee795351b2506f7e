/*
 * Suggests names for a variable while the caret is on that variable's own name identifier, except
 * in destructuring declarations. Names come from the first source that applies: an explicit type
 * element, the initializer, or the inferred type. Only when none of these exist, and settings
 * allow it, are names built from class keys and global symbol keys in the stub indexes. Class and
 * interface keys are handled first and removed from the global key set, so the remaining keys are
 * offered only as plain symbols. In typed dialects, class and interface names can also carry a ":
 * Type" tail that the insert handler writes after the name.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.names.JSNamedEntityKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSGlobalSymbolIndex;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVariableNameCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition();
    // Any other token, or an identifier whose parent is not this variable's name identifier (for
    // example one inside the initializer), produces no suggestions.
    if (!(position instanceof LeafPsiElement) || ((LeafPsiElement)position).getElementType() != JSTokenTypes.IDENTIFIER) return;
    PsiElement parent = position.getParent();
    if (!(parent instanceof JSVariable) || ((JSVariable)parent).getNameIdentifier() != position) return;
    if (JSDestructuringUtil.isDestructuring(parent.getParent())) return;
    PsiElement typeElement = ((JSVariable)parent).getTypeElement();
    // Any explicit type element ends the search, even one that is not a JSTypeDeclaration, so no
    // initializer or index-based names are offered then.
    if (typeElement != null) {
      if (typeElement instanceof JSTypeDeclaration) {
        JSType type = ((JSTypeDeclaration)typeElement).getJSType();
        addAllNamesForType(result, type, parent);
      }
      return;
    }
    JSExpression initializer = ((JSVariable)parent).getInitializerOrStub();
    if (initializer != null) {
      //noinspection SSBasedInspection
      Collection<String> names = JSNameSuggestionsUtil.generateVariableNamesFromExpression(initializer, parent, "", ContainerUtil.emptyList(),
                                                                                   JSNamedEntityKind.Variable);
      // Initializer-derived names are added at default priority, and the method returns before
      // type inference is tried.
      for (String name : names) {
        result.addElement(LookupElementBuilder.create(name));
      }
      return;
    }
    // Without an annotation or initializer, the variable's inferred type is used if one exists.
    JSType type = JSTypeUtils.getTypeOfElement(parent);
    if (type != null) {
      addAllNamesForType(result, type, parent);
      return;
    }
    JSApplicationSettings settings = JSApplicationSettings.getInstance();
    // The index-based fallback is off when the setting is disabled and is always skipped in unit
    // test mode.
    if (!settings.isUseVarNamesCompletion() || ApplicationManager.getApplication().isUnitTestMode()) return;
    JSApplicationSettings.VariableCompletionKind variableCompletionKind = settings.getVariableCompletionKind();
    if (!variableCompletionKind.allowsFields() && parent instanceof JSField) return;
    JSIconProvider iconProvider = JSIconProvider.getForLanguage(position);
    // Type annotations are only appended when the dialect supports types and the settings kind
    // covers this declaration.
    boolean addTypeAnnotations = DialectDetector.hasFeature(parent, JSLanguageFeature.TYPES) &&
                                 isMatchingContext(parent, variableCompletionKind);

    PsiFile file = parameters.getOriginalFile();
    // Class names declared in the current file, used later to raise the priority of matching
    // suggestions.
    Set<String> locals = collectLocals(file);
    Project project = file.getProject();
    StubIndex stubIndex = StubIndex.getInstance();
    // The keys are copied into a mutable set because processClassOnlyKeys removes class keys from
    // it; that call must run before the loop below.
    Set<String> keys = new HashSet<>(stubIndex.getAllKeys(JSGlobalSymbolIndex.KEY, project));
    processClassOnlyKeys(result, iconProvider, project, keys, locals, addTypeAnnotations);
    for (String key : keys) {
      addLookupItems(result, project, key, EntityKind.SYMBOL, iconProvider, locals, addTypeAnnotations);
    }
  }

  @NotNull
  private static Set<String> collectLocals(@NotNull PsiFile file) {
    Set<String> locals = new HashSet<>();
    StubIndex.getInstance().processAllKeys(JSClassIndex.KEY, key -> {
      locals.add(key);
      return true;
    }, GlobalSearchScope.fileScope(file), null);
    return locals;
  }

  private static void processClassOnlyKeys(@NotNull CompletionResultSet result,
                                           @NotNull JSIconProvider provider,
                                           @NotNull Project project,
                                           @NotNull Set<String> keys,
                                           @NotNull Set<String> locals,
                                           boolean addTypeAnnotations) {
    Collection<String> classKeys = StubIndex.getInstance().getAllKeys(JSClassIndex.KEY, project);
    for (String key : classKeys) {
      // Blank keys are skipped, which also keeps charAt(0) from failing on an empty key.
      if (StringUtil.isEmptyOrSpaces(key)) continue;
      boolean isInterface = false;
      // A leading '^' is treated as an interface key and stripped, so the stripped name is both
      // suggested and removed from the symbol keys.
      if (key.charAt(0) == '^') {
        isInterface = true;
        key = key.substring(1);
      }
      addLookupItems(result, project, key, isInterface ? EntityKind.INTERFACE : EntityKind.CLASS, provider, locals,
                     addTypeAnnotations);
      keys.remove(key);
    }
  }

  private static void addLookupItems(@NotNull CompletionResultSet result,
                                     @NotNull Project project,
                                     @NotNull String key,
                                     @NotNull EntityKind kind,
                                     @NotNull JSIconProvider provider,
                                     @NotNull Set<String> locals,
                                     boolean addTypeAnnotations) {
    // Only capitalized, not fully uppercase keys without '_' or '$' become names: "HTMLElement"
    // passes, while "URL" and "My_Type" are rejected.
    if (!StringUtil.isCapitalized(key) || StringUtil.isUpperCase(key) || StringUtil.containsChar(key, '_') ||
        StringUtil.containsChar(key, '$')) return;
    String name = normalizeVariableName(key);
    for (String variant : NameUtil.getSuggestionsByName(name, "", "", false, false, false)) {
      // Variants that are not valid identifiers for the project are dropped.
      if (!JSRefactoringUtil.isValidIdentifier(variant, project)) continue;
      LookupElementBuilder builder = LookupElementBuilder.create(variant);
      // Plain symbols get no icon or annotation; class and interface names get them only when
      // annotations are enabled.
      if (kind != EntityKind.SYMBOL && addTypeAnnotations) {
        Icon icon = kind.getIcon(provider);
        if (icon != null) {
          builder = builder.withIcon(icon);
        }
        // The tail uses the key with any interface marker removed, e.g. key "Foo" shows a greyed
        // ": Foo".
        String typeAnnotation = ": " + key;
        builder = builder.withTailText(typeAnnotation, true).withInsertHandler(new InsertHandler<LookupElement>() {
          @Override
          public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
            // The anchor is the element just before the caret, i.e. the inserted name; the
            // annotation goes after its end, and the caret moves past it. If no element is found,
            // nothing is appended.
            PsiElement anchor = getAnchor(context);
            if (anchor != null) {
              int endOffset = anchor.getTextRange().getEndOffset();
              context.getDocument().insertString(endOffset, typeAnnotation);
              context.getEditor().getCaretModel().moveToOffset(endOffset + typeAnnotation.length());
              // Commits the document so the PSI matches the inserted annotation text.
              context.commitDocument();
            }
          }

          @Nullable
          private PsiElement getAnchor(InsertionContext context) {
            return context.getFile().findElementAt(context.getEditor().getCaretModel().getOffset() - 1);
          }
        });
      }
      int priority = kind.getPriority();
      // Suggestions are never inserted automatically; names of classes in the current file rank
      // one higher, e.g. a class -2 becomes -1 and a symbol -3 becomes -2.
      result.addElement(PrioritizedLookupElement.withPriority(builder.withAutoCompletionPolicy(AutoCompletionPolicy.NEVER_AUTOCOMPLETE),
                                                              locals.contains(variant) ? priority + 1 : priority));
    }
  }

  /**
   * Maps the settings kind to whether this declaration gets a type annotation; NAMES_ONLY never
   * does.
   */
  private static boolean isMatchingContext(PsiElement parent, JSApplicationSettings.VariableCompletionKind variableCompletionKind) {
    switch (variableCompletionKind) {
      case NAMES_ONLY: return false;
      case TYPES_FOR_PARAMS: return parent instanceof JSParameter;
      case TYPES_FOR_PARAMS_FIELDS: return parent instanceof JSParameter || parent instanceof JSField;
      case TYPES_EVERYWHERE: return true;
    }
    // Reached only by a constant not listed in the switch.
    return false;
  }

  @NotNull
  private static String normalizeVariableName(@NotNull String name) {
    name = StringUtil.decapitalize(name);
    // A name whose first letter is still uppercase after decapitalize starts with a run of
    // capitals and needs the loop below.
    if (!Character.isUpperCase(name.charAt(0))) {
      return name;
    }
    // Lowercase the leading run of capitals, keeping the last one capitalized when a lowercase letter follows
    boolean prevIsLower = true;
    StringBuilder result = new StringBuilder();
    // Trace for "HTMLElement": "H","T","M","L","E" are lowercased; at 'l' the previous 'e' is
    // re-capitalized, and the rest is copied as is, giving "htmlElement". Index i-1 is valid
    // because the first character is known to be uppercase.
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (prevIsLower && !Character.isUpperCase(ch)) {
        result.replace(i - 1, i, String.valueOf(Character.toUpperCase(result.charAt(i - 1))));
        prevIsLower = false;
      }
      result.append(prevIsLower? Character.toLowerCase(ch) : ch);
    }
    return result.toString();
  }

  /**
   * Type-derived names get priority -1 and are never auto-inserted.
   */
  private static void addAllNamesForType(@NotNull CompletionResultSet result, @NotNull JSType type, @NotNull PsiElement parent) {
    //noinspection SSBasedInspection
    Collection<String> names = JSNameSuggestionsUtil.generateVariableNamesFromType(type, parent, ContainerUtil.emptyList());
    for (String name : names) {
      result.addElement(PrioritizedLookupElement.withPriority(LookupElementBuilder.create(name)
                                                                .withAutoCompletionPolicy(AutoCompletionPolicy.NEVER_AUTOCOMPLETE), -1));
    }
  }

  /**
   * Where an index key came from; this decides its icon and base priority.
   */
  private enum EntityKind {
    CLASS, INTERFACE, SYMBOL;

    /**
     * Symbols have no icon, so their lookup items stay plain.
     */
    private Icon getIcon(@NotNull JSIconProvider provider) {
      switch (this) {
        case CLASS: return provider.getClassIcon();
        case INTERFACE: return provider.getInterfaceIcon();
        default: return null;
      }
    }

    /**
     * Names from classes and interfaces rank above names from other global symbols.
     */
    private int getPriority() {
      switch (this) {
        case CLASS: return -2;
        case INTERFACE: return -2;
        default: return -3;
      }
    }
  }
}
