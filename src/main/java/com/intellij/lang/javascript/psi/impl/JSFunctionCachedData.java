/*
 * Holds per-function facts as mutable package-private fields: declared and referenced variable
 * names mapped to int values, parameter names with their type decorators, a return type, and flags
 * for constructor, override, and use of arguments or this.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;

import gnu.trove.THashMap;
import gnu.trove.TObjectIntHashMap;

import java.util.LinkedHashSet;
import java.util.Map;

public class JSFunctionCachedData {
    final TObjectIntHashMap<String> declaredVariableNames = new TObjectIntHashMap<String>(2);
    /**
     * A LinkedHashSet keeps parameter names in insertion order and stores each name only once.
     */
    final LinkedHashSet<String> declaredParameters = new LinkedHashSet<String>(2);
    final TObjectIntHashMap<String> referencedVariableNames = new TObjectIntHashMap<String>(2);
    final Map<String, JSParameterTypeDecorator> parameterTypes = new THashMap<String, JSParameterTypeDecorator>(2);
    boolean constructor;
    boolean overrides;
    JSType returnType;
    boolean referencesArguments;
    boolean referencesThis;
    boolean constructorCanBeInvokedWithoutNew;
}
