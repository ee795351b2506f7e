/*
 * Gives process.env a type built from the environment variables the project defines. When
 * addTypeFromResolveResult sees, via isProcessEnv, that the expression being evaluated is
 * process.env, it reads the current variable map from DefinedEnvironmentVariablesProvider, turns
 * each entry into a property through createMember and adds the resulting record type to the
 * evaluator. For any other expression it adds nothing and returns false.
 */
package com.intellij.javascript.nodejs.codeInsight;

import com.intellij.javascript.nodejs.execution.DefinedEnvironmentVariablesProvider;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeFrameworkIndexingHandler extends FrameworkIndexingHandler {

  /**
   * Name chain that isProcessEnv matches: process, then env, as written in source.
   */
  private static final String[] PROCESS_ENV = {"process", "env"};

  @Override
  public boolean addTypeFromResolveResult(@NotNull JSTypeEvaluator evaluator,
                                          @NotNull JSEvaluateContext context,
                                          @NotNull PsiElement result) {
    JSReferenceExpression expression = context.getProcessedExpression();

    if (expression != null && isProcessEnv(expression)) {
      // One type source, tied to the resolved element, is shared by every member and by the record
      // itself.
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(result, false);

      Map<String, String> env = DefinedEnvironmentVariablesProvider.getInstance(result.getProject()).getEnvironment();
      // Collected into an ArrayList so the index signature can be appended below; with an empty
      // variable map the record still carries that signature.
      List<JSRecordType.TypeMember> members = new ArrayList<>(ContainerUtil.map(env.entrySet(), entry -> createMember(result, source, entry.getKey(), entry.getValue())));
      JSType stringType = new JSStringType(true, source, JSTypeContext.INSTANCE);
      // String-keyed, string-valued index signature: a name absent from the map, such as
      // process.env.OTHER, still types as string, while a defined name keeps its literal type.
      members.add(new JSRecordTypeImpl.IndexSignatureImpl(stringType, stringType, expression, false));
      JSRecordType recordType = new JSSimpleRecordTypeImpl(source, members);
      evaluator.addType(recordType, result);

      // True reports that a type was added for this resolve result.
      return true;
    }

    return false;
  }

  @NotNull
  private static JSRecordType.TypeMember createMember(@NotNull PsiElement result, @NotNull JSTypeSource source,
                                                     @NotNull String envVarName, @Nullable String envVarValue) {
    // The property's backing element is synthetic, named after the variable and placed in the
    // result's file, with AST access forbidden.
    JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(envVarName, result.getContainingFile()).forbidAstAccess();
    // The property's type is the value as a string literal, e.g. NODE_ENV=production gives the
    // type "production"; a null value is turned into an empty string by notNullize.
    return new JSRecordTypeImpl.PropertySignatureImpl(envVarName, new JSStringLiteralTypeImpl(StringUtil.notNullize(envVarValue), true, source),
                                                      true, true,
                                                      new JSRecordMemberSourceFactory.SingleMemberSource(new JSImplicitElementImpl(builder)));
  }

  public static boolean isProcessEnv(@Nullable JSReferenceExpression expression) {
    return JSSymbolUtil.isAccurateReferenceExpressionName(expression, PROCESS_ENV);
  }
}
