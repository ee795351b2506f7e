/*
 * Holds the TypeScript compiler and language service options as BaseState delegated properties,
 * each starting from the default given in its delegate.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.openapi.components.BaseState

class TypeScriptCompilerSettingsState : BaseState() {
    @Deprecated(message = "")
    var isCompilerEnabled by property(false)

    @Deprecated(message = "")
    var trackFileSystemChanges by property(true)

    @Deprecated(message = "")
    var useConfig by property(false)

    var enableServiceForProjectsWithoutConfig by property(true)
    var recompileOnChanges by property(false)

    var useDeprecatedSettings: Boolean by property(false)

    /**
     * A string() delegate with no argument starts as null, so code reading these three fields must
     * handle a missing value.
     */
    var typeScriptServiceDirectory by string()
    var typeScriptCompilerParams by string()
    var nodeInterpreterTextField by string()
    var scopeName by string(TypeScriptCompilerSettings.DEFAULT_SCOPE)
    var generateSourceMap by property(true)
    var hasOutDirectory by property(false)
    /**
     * The dollar signs are escaped, so the default is the literal text $FileDir$ rather than a
     * Kotlin string template.
     */
    var outDirectory by string("\$FileDir\$")
    var mainFilePath by string()
    var useMainFile by property(false)
    var showAllErrors by property(false)
    var useSingleInferredProject by property(false)
    var useService by property(true)
    var useServiceCompletion by property(true)
    var useServiceQuickNavigate by property(true)
    var useServiceParameterInfo by property(true)
    /**
     * The enum delegate stores the chosen version type and starts as EMBEDDED_OR_DETECTED.
     */
    var versionType by enum(TypeScriptCompilerSettings.TypeScriptCompilerVersionType.EMBEDDED_OR_DETECTED)


}
