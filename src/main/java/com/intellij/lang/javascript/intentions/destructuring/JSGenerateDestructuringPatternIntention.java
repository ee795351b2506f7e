/*
 * Replaces a variable or parameter that has no references, and whose type is a bounded tuple or an
 * object type with one to twenty properties, with a destructuring pattern built from that type.
 * isAvailableOnElement checks the variable and its type, and invoke asks evaluateVariants for
 * every candidate pattern. evaluateVariants recurses through getObjectVariants, getTupleVariants
 * and appendSignature, and blowPrefixes forms the cross product of each element's alternatives.
 * One candidate, or the last one in unit-test mode, is inserted directly; otherwise the candidates
 * are offered in a template, and finishing it starts a second template for editing the new names.
 * A single names set is passed through the whole recursion so generated names are checked for
 * uniqueness together.
 */
package com.intellij.lang.javascript.intentions.destructuring;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateBuilder;
import com.intellij.codeInsight.template.TemplateBuilderFactory;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.MacroCallNode;
import com.intellij.codeInsight.template.impl.TemplateManagerImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.codeInsight.template.macro.EnumMacro;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSGenerateDestructuringPatternIntention extends JSDestructuringPropagationIntentionBase {
  /**
   * isApplicableType rejects types with more named properties than this, at the top level and for
   * each nested property it considers.
   */
  private static final int MAX_PROP_COUNT = 20;
  /**
   * Cap on the choices offered in the template lookup: the first nine variants plus the last one.
   */
  private static final int MAX_ITEMS_SHOWN = 10;
  /**
   * Recursion limit for nested types; past it evaluateVariants yields no nested patterns.
   */
  private static final int MAX_TYPE_DEPTH = 10;

  @Override
  @NotNull
  protected String getDescription() {
    return JSBundle.message("refactoring.destructuring.vars.intention.deconstruct");
  }

  @Override
  protected boolean isAvailableOnElement(@NotNull final PsiElement element, Project project, Editor editor) {
    // The element is the name identifier, so its parent is the variable or parameter.
    final PsiElement identifier = element;
    final PsiElement variable = identifier.getParent();
    if (!isAcceptableVariable(variable)) return false;
    JSType jsType = evaluateType(variable);
    // The search must find no references, so no code depends on the name that the pattern will
    // replace.
    return isApplicableType(jsType) && ReferencesSearch.search(variable).findAll().isEmpty();
  }


  public static boolean isApplicableType(JSType jsType) {
    if (jsType == null) return false;
    // getTupleVariants loops up to getMaxLength, so a tuple whose maximum is Integer.MAX_VALUE is
    // refused.
    if (jsType instanceof JSTupleType) {
      return ((JSTupleType)jsType).getMaxLength() != Integer.MAX_VALUE;
    }
    if (jsType instanceof JSPrimitiveType || jsType instanceof JSFunctionType) {
      return false;
    }
    final JSRecordType type = jsType.asRecordType();
    // An object type qualifies only with 1 to MAX_PROP_COUNT named properties.
    if (!type.hasProperties() || type.getPropertyNames().size() > MAX_PROP_COUNT) return false;
    return true;
  }

  private static JSType evaluateType(PsiElement parent) {
    return JSResolveUtil.getElementJSType(parent);
  }

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element)
    throws IncorrectOperationException {
    final JSVariable variable = findVariable(element);
    JSType jsType = evaluateType(variable);
    // Shared across the whole recursion; evaluateVariants receives it as the set of names already
    // taken.
    final Set<String> names = new HashSet<>();
    final List<String> variants = evaluateVariants(variable, jsType, names, 0);
    // A single variant arises when no property or element has an applicable nested type, e.g. {a:
    // number, b: string} gives only "{a, b}"; the tail re-adds the type annotation and
    // initializer.
    if (variants.size() == 1) {
      doReplace(variable, variants.iterator().next() + buildTail(variable));
    }
    else {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        // Tests take the last variant, the one that expands every nested type.
        doReplace(variable, ContainerUtil.getLastItem(variants) + buildTail(variable));
        return;
      }
      // show the first variants and always the last (fully expanded) one
      final List<String> itemsShown = new ArrayList<>(Math.min(variants.size(), MAX_ITEMS_SHOWN));
      // E.g. 15 variants give the first nine plus the 15th, ten items; 5 variants give all five,
      // and since 5 is below the cap the last is not added twice.
      itemsShown.addAll(ContainerUtil.getFirstItems(variants, MAX_ITEMS_SHOWN - 1));
      if (variants.size() >= MAX_ITEMS_SHOWN) {
        itemsShown.add(ContainerUtil.getLastItem(variants));
      }
      final PsiElement identifier = variable.getNameIdentifier();
      assert identifier != null;
      // EnumMacro presents each constant node as one choice in the lookup list.
      MacroCallNode macro = new MacroCallNode(new EnumMacro());
      for (String candidate : itemsShown) {
        macro.addParameter(new ConstantNode(candidate));
      }
      // Kept so the follow-up template can locate the inserted pattern after the identifier's text
      // has been replaced.
      final PsiFile file = identifier.getContainingFile();

      runInWriteAction(() -> {
        final TemplateBuilder builder = TemplateBuilderFactory.getInstance().createTemplateBuilder(identifier);
        builder.replaceElement(identifier, macro);

        builder.run(editor, true);
        final TemplateState templateState = TemplateManagerImpl.getTemplateState(editor);
        // Without an active template state there is nothing to attach the follow-up to.
        if (templateState == null) return;
        templateState.addTemplateStateListener(new TemplateEditingAdapter() {
          @Override
          public void templateFinished(@NotNull Template template, boolean brokenOff) {
            // Only a completed choice leads to the name-editing template; a broken-off template
            // leaves the chosen text as is.
            if (!brokenOff) {
              runInWriteAction(() -> runVariablesTemplate(project, editor, file));
            }
          }
        });
      });
    }
  }

  private static JSVariable findVariable(@NotNull PsiElement element) {
    final PsiElement parentParent = element.getParent();
    // For a declaration statement the first declared variable is used; any other parent is cast
    // directly and must be a JSVariable.
    return (JSVariable)(parentParent instanceof JSVarStatement ? ((JSVarStatement)parentParent).getVariables()[0] : parentParent);
  }

  private static void runVariablesTemplate(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // The document must be committed so the PSI reflects the text the first template inserted.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    // The caret sits just after the inserted pattern, so the element one character before it lies
    // inside that pattern.
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset() - 1);
    // climb up to the outermost destructuring element
    for (JSDestructuringElement variable = PsiTreeUtil.getParentOfType(element, JSDestructuringElement.class); variable != null; variable =
      PsiTreeUtil.getParentOfType(element, JSDestructuringElement.class)) {
      element = variable;
    }
    if (element != null) {
      final TemplateBuilder builder = TemplateBuilderFactory.getInstance().createTemplateBuilder(element);

      SyntaxTraverser.psiTraverser(element).filter(JSVariable.class).forEach(v -> {
        // A shorthand property's variable name is also its property key, so it is left as written.
        if (v.getParent() instanceof JSDestructuringShorthandedProperty) return;
        final PsiElement nameIdentifier = v.getNameIdentifier();
        if (nameIdentifier == null) return;
        // Each separately named binding becomes an editable field prefilled with its generated
        // name.
        builder.replaceElement(nameIdentifier, new ConstantNode(nameIdentifier.getText()));
      });
      builder.run(editor, true);
    }
  }

  @NotNull
  private static String buildTail(JSVariable variable) {
    StringBuilder tailBuilder = new StringBuilder();
    appendTypeAndInitializer(variable, tailBuilder);
    return tailBuilder.toString();
  }

  private static void doReplace(JSVariable variable, String destruct) {
    final PsiElement parent = variable.getParent();
    // The catch-block and parameter flags tell the factory which syntactic context to build the
    // destructuring item for.
    replaceWithDestructuring(
      variable,
      parent,
      JSPsiElementFactory
        .createParameterOrVariableItem(destruct, parent, parent instanceof JSCatchBlock, variable instanceof JSParameter));
  }

  @NotNull
  public static List<String> evaluateVariants(PsiElement context, JSType jsType, Set<String> names, int depth) {
    // Past the depth limit the empty list makes callers fall back to a plain name binding.
    if (depth > MAX_TYPE_DEPTH) {
      return ContainerUtil.emptyList();
    }
    jsType = JSTypeUtils.getValuableType(jsType);
    // For a non-strict union that includes any, the any members are dropped and a composite of the
    // remaining members is built, so those members supply the properties.
    if (jsType instanceof JSUnionType && !jsType.isSourceStrict() && ((JSUnionType)jsType).isAnyType()) {
      final List<JSType> types = ((JSUnionType)jsType).getTypes();
      List<JSType> filteredTypes = ContainerUtil.filter(types, t -> !(t instanceof JSAnyType));
      jsType = new JSCompositeTypeImpl(jsType.getSource(), filteredTypes);
    }
    // Tuples produce [ ... ] patterns; any other type is read through its record form as { ... }.
    return jsType instanceof JSTupleType ?
           getTupleVariants((JSTupleType)jsType, names, context, depth) :
           getObjectVariants(jsType.asRecordType(), names, context, depth);
  }

  private static List<String> getObjectVariants(JSRecordType type, Set<String> existing, PsiElement context, int depth) {
    if (!type.hasProperties()) return ContainerUtil.emptyList();
    List<String> prefixes = new SmartList<>();
    prefixes.add("{");
    // Named properties are sorted for a stable order; computed properties follow them, and their
    // index continues from the named count.
    List<String> allNames = ContainerUtil.sorted(type.getPropertyNames());
    final Collection<JSRecordType.PropertySignature> computedProperties =
      ContainerUtil.filter(type.getProperties(), p -> p instanceof JSRecordTypeImpl.ComputedPropertySignatureImpl);
    // size counts both kinds so the closing brace is attached to whichever element comes last.
    final int size = allNames.size() + computedProperties.size();
    int i = 0;
    for (; i < allNames.size(); i++) {
      final String name = allNames.get(i);
      final JSRecordType.PropertySignature signature = type.findPropertySignature(name);
      // E.g. {a: number, b: {c: string}}: after a the prefixes are ["{a"]; b offers ["b", "b:
      // {c}"], giving ["{a, b}", "{a, b: {c}}"].
      prefixes = appendSignature(existing, context, depth, prefixes, size, i, name, signature);
    }

    for (JSRecordType.PropertySignature property : computedProperties) {
      if (property instanceof JSRecordTypeImpl.ComputedPropertySignatureImpl) {
        prefixes = appendSignature(existing, context, depth, prefixes, size, i++,
                                   "[" + ((JSRecordTypeImpl.ComputedPropertySignatureImpl)property).getNameRef() +
                                   "]", property);
      }
    }

    return prefixes;
  }

  @NotNull
  private static List<String> appendSignature(Set<String> existing,
                                              PsiElement context,
                                              int depth,
                                              List<String> prefixes,
                                              int size,
                                              int i,
                                              String name,
                                              JSRecordType.PropertySignature signature) {
    // A missing signature gives a null type, which isApplicableType rejects, so only the plain
    // binding remains.
    final JSType type = signature == null ? null : TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(signature.getJSType());
    List<String> variants = isApplicableType(type)
                            ? ContainerUtil.map(evaluateVariants(context, type, existing, depth + 1), v -> name + ": " + v)
                            : new LinkedList<>();
    // A name that is not a valid property name, such as a computed "[key]", is bound to "prop"
    // plus its index, e.g. prop2.
    String newName = JSSymbolUtil.isValidPropertyName(name) ? name : "prop" + i;
    newName = JSNameSuggestionsUtil.ensureUniqueVariableName(newName, context, existing, false);

    // The plain binding always comes first, ahead of the nested alternatives, and is written as
    // "name: newName" whenever uniqueness or validity changed the name.
    variants.add(0, name.equals(newName) ? name : name + ": " + newName);
    prefixes = blowPrefixes(prefixes, variants, size, i, "}");
    return prefixes;
  }

  // combines every prefix with every variant of the i-th element
  @NotNull
  private static List<String> blowPrefixes(List<String> prefixes, List<String> variants, int size, int i, String rparen) {
    // Each existing prefix is joined with each variant, so 2 prefixes and 3 variants give 6
    // results.
    final List<String> newPrefixes = new ArrayList<>(prefixes.size() * variants.size());
    // Only elements after the first get a separating comma, and only the element at size - 1 gets
    // the closing bracket.
    final String comma = i == 0 ? "" : ", ";
    String rbrace = i == size - 1 ? rparen : "";
    for (String prefix : prefixes) {
      for (String variant : variants) {
        newPrefixes.add(prefix + comma + variant + rbrace);
      }
    }
    return newPrefixes;
  }

  private static List<String> getTupleVariants(JSTupleType jsType, Set<String> existing, PsiElement context, int depth) {
    List<String> prefixes = new SmartList<>();
    prefixes.add("[");
    // Every index up to the maximum length gets a binding; isApplicableType has already ruled out
    // an unbounded maximum.
    final int size = jsType.getMaxLength();
    for (int i = 0; i < size; i++) {
      JSType type = jsType.getTypeByIndex(i);
      List<String> variants =
        isApplicableType(type) ? new ArrayList<>(evaluateVariants(context, type, existing, depth + 1)) : new LinkedList<>();

      // A name derived from the element's index is checked for uniqueness and placed first, ahead
      // of any nested patterns for that element.
      variants.add(0, JSNameSuggestionsUtil.ensureUniqueVariableName(JSNameSuggestionsUtil.generateOrdinal(i), context, existing, false));
      prefixes = blowPrefixes(prefixes, variants, size, i, "]");
    }
    return prefixes;
  }
}
