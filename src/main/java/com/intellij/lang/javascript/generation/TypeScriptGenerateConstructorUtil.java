/*
 * Generates constructor source for a TypeScript class whose superclass constructor is overloaded,
 * and offers those overloads as chooser entries. addTypeScriptOverloadCandidates turns superclass
 * constructor overload signatures into nodes. createMultiOverloadConstructor takes the chosen
 * overloads and the variables to initialise. It emits one declaration per overload, then one
 * implementation whose parameters are the variable parameters followed by the merged superclass
 * parameters. The body passes the merged parameters to super(...) and assigns each variable from
 * its own parameter.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.ecmascript6.TypeScriptMemberInfo;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenerateConstructorUtil
{

  /**
   * Only a TypeScriptClass gets overload choices; any other element leaves candidates untouched.
   * Overload implementation signatures are left out, so only declared overloads become nodes.
   */
  static void addTypeScriptOverloadCandidates(@NotNull PsiElement clazz, @NotNull Collection<? super JSChooserElementNode> candidates)
  {

    if (!(clazz instanceof TypeScriptClass))
    {
      return;
    }

    final List<JSChooserElementNode> constructors = new ArrayList<JSChooserElementNode>();
    for (JSClass superClass : ((JSClass)clazz).getSuperClasses())
    {
      if (!superClass.isInterface())
      {
        final JSFunction constructor = superClass.getConstructor();
        // A non-interface superclass with no TypeScriptFunction constructor, or with no overload
        // signatures, ends the whole method. Nodes already gathered from earlier superclasses are
        // then dropped and nothing is added.
        if (!(constructor instanceof TypeScriptFunction))
        {
          return;
        }

        final Collection<? extends JSFunctionItem> overloadSignatures = TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)constructor);

        if (overloadSignatures.size() == 0)
        {
          return;
        }

        for (JSFunctionItem signature : overloadSignatures)
        {
          if (signature instanceof TypeScriptFunction)
          {
            if (!((TypeScriptFunction)signature).isOverloadImplementation())
            {
              constructors.add(new JSNamedElementNode(signature));
            }
          }
        }
      }
    }

    // A single signature offers no choice, so candidates change only when at least two overloads
    // were found.
    if (constructors.size() > 1)
    {
      candidates.addAll(constructors);
    }
  }

  /**
   * Each overload's parent is cast to JSClass, so overloads must be declared directly in a class.
   * Every variable in toProcess must have a name, as the assertion below requires.
   */
  @NotNull
  static String createMultiOverloadConstructor(@NotNull final PsiFile file,
                                               @NotNull final JSCodeStyleSettings codeStyleSettings,
                                               @NotNull final List<? extends JSVariable> toProcess,
                                               @NotNull final Set<? extends JSFunction> overloads,
                                               @NotNull final Project project,
                                               final PsiElement jsClass)
  {
    Map<TypeScriptMemberInfo, JSClass> allMappings = new HashMap<TypeScriptMemberInfo, JSClass>();

    for (JSFunction function : overloads)
    {
      allMappings.put(TypeScriptMemberInfo.create(null, function), (JSClass) function.getParent());
    }

    TypeScriptImplementMemberUtil.Signature signature = TypeScriptImplementMemberUtil.getParametersAndReturnType(allMappings.keySet(), jsClass, allMappings);
    final List<TypeScriptImplementMemberUtil.ParameterInfo> params = signature.params;

    // Variable parameters are named once the merged superclass names are known, so they avoid
    // those names. toParameterInfo adds each chosen name to this set, so later variables also
    // avoid earlier ones.
    final Set<String> names = params.stream().map(param -> param.name).collect(Collectors.toSet());
    final List<TypeScriptImplementMemberUtil.ParameterInfo> toProcessAsParams = ContainerUtil
      .map(toProcess, variable -> toParameterInfo(variable, names, codeStyleSettings, project, jsClass));
    // Variable parameters come first: fields [x] and superclass params [a, b] give (x, a, b). The
    // local params keeps only [a, b] for the super call.
    signature.params = ContainerUtil.concat(toProcessAsParams, params);

    final StringBuilder fullBuilder = new StringBuilder();
    // Declarations are emitted by increasing parameter count, so (a) comes before (a, b) whatever
    // order the set iterates in.
    for (JSFunction overload : ContainerUtil.sorted(overloads, Comparator.comparingInt(f -> f.getParameters().length)))
    {
      final JSFunctionSignatureInfo info =
        TypeScriptImplementMemberUtil.buildFunctionInfo(TypeScriptMemberInfo.create(null, overload), jsClass, "constructor", allMappings,
                                                        false);
      final Set<String> namesInOverload = info.getParameters().stream().map(p -> p.first).collect(Collectors.toSet());
      // Each call inserts at the start, so walking in reverse leaves the variable parameters in
      // their original order. Names are checked only against this overload's parameters.
      for (TypeScriptImplementMemberUtil.ParameterInfo inf : ContainerUtil.reverse(toProcessAsParams))
      {
        info.addParameterAndTypeToStart(hackyMangleName(namesInOverload, inf.name), inf.type);
      }

      final StringBuilder singleSignature = TypeScriptImplementMemberUtil.buildSignatureText(jsClass, info);

      fullBuilder.append(singleSignature).append(";");
    }


    final StringBuilder functionText = TypeScriptImplementMemberUtil.buildCommonSignature("constructor", jsClass, signature);
    fullBuilder.append(functionText);

    fullBuilder.append("{\n");
    fullBuilder.append("super(");
    // Only the superclass parameters are forwarded, comma-separated with no trailing comma; an
    // empty list gives super();.
    for (int i = 0; i < params.size(); i++)
    {
      TypeScriptImplementMemberUtil.ParameterInfo param = params.get(i);
      fullBuilder.append(param.name);
      if (i != params.size() - 1)
      {
        fullBuilder.append(',');
      }
    }

    fullBuilder.append(");\n");

    for (int i = 0; i < toProcess.size(); i++)
    {
      final JSVariable variable = toProcess.get(i);
      final TypeScriptImplementMemberUtil.ParameterInfo info = toProcessAsParams.get(i);
      final String name = variable.getName();
      assert name != null;
      final String insertedOwnName = JSSymbolUtil.handleSpecialPropertyNames(name, JSCodeStyleSettings.getQuoteChar(file));
      final boolean hasBracket = insertedOwnName.startsWith("[");
      final boolean isValidIdentifier = JSRefactoringUtil.isValidIdentifier(name, project);

      // A valid identifier gives this.name. A name that handleSpecialPropertyNames returns
      // starting with '[' is appended as is, giving this[...]. Any other name is wrapped as
      // this[name].
      fullBuilder.append(isValidIdentifier
                         ? "this."
                         : (hasBracket
                            ? "this"
                            : "this["
                         )).append(insertedOwnName).append(isValidIdentifier || hasBracket ? "" : "]").append(" = ").append(info.name)
        .append(";\n");
    }
    fullBuilder.append("}");

    return fullBuilder.toString();
  }

  /**
   * Builds a required, non-rest parameter. Its name is the accessor-style name, made distinct from
   * names, then passed through mangleParameterName if it is still not a valid identifier. Its type
   * is the variable's processed type.
   */
  @NotNull
  private static TypeScriptImplementMemberUtil.ParameterInfo toParameterInfo(@NotNull JSVariable var,
                                                                             @NotNull Set<String> names,
                                                                             @NotNull JSCodeStyleSettings codeStyleSettings,
                                                                             @NotNull Project project,
                                                                             @NotNull PsiElement jsClass)
  {
    final String name = var.getName();

    String parameterName = JSRefactoringUtil.transformVarNameToAccessorName(name, codeStyleSettings);

    parameterName = hackyMangleName(names, parameterName);

    boolean mangle = !JSRefactoringUtil.isValidIdentifier(parameterName, project);
    if (mangle)
    {
      parameterName = JavaScriptGenerateConstructorHandler.mangleParameterName(parameterName);
    }

    names.add(parameterName);
    final TypeScriptImplementMemberUtil.ParameterInfo info = new TypeScriptImplementMemberUtil.ParameterInfo();
    info.name = parameterName;
    info.type = BaseCreateMembersFix.getProcessedType(var.getJSType(), jsClass, var);
    info.isOptional = false;
    info.isRest = false;
    return info;
  }

  /**
   * Appends "1" until the name is absent, using "p" for null; names {p, p1} with null gives p11.
   * The set is not changed here.
   */
  @NotNull
  private static String hackyMangleName(@NotNull Set<String> names, @Nullable String parameterName)
  {
    if (parameterName == null) parameterName = "p";

    while(names.contains(parameterName))
    {
      parameterName += "1";
    }

    return parameterName;
  }
}
