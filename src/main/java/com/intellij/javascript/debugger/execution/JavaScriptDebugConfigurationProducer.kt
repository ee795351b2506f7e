/*
 * Offers a JavaScript debug run configuration for a PSI element that has a debuggable URL, filling
 * in the decoded URL, a generated name and, if one exists, the preferred browser's engine. The
 * matching check passes the context's PSI location to a shared top-level function, and clone is
 * made public so the producer can be copied.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.ide.browsers.impl.WebBrowserServiceImpl
import com.intellij.javascript.debugger.JavaScriptDebugEngine
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

private class JavaScriptDebugConfigurationProducer : LazyRunConfigurationProducer<JavaScriptDebugConfiguration>(), Cloneable {
  override fun getConfigurationFactory(): JavascriptDebugConfigurationType = ConfigurationTypeUtil.findConfigurationType(JavascriptDebugConfigurationType::class.java!!)

  override fun setupConfigurationFromContext(configuration: JavaScriptDebugConfiguration, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean {
    val url = WebBrowserServiceImpl.getDebuggableUrl(sourceElement.get())
    if (url != null) {
      val file = sourceElement.get().containingFile
      configuration.uri = url.toDecodedForm()
      configuration.setGeneratedName()
      // When the file has no preferred browser, the engine id is left as it was.
      JavaScriptDebugEngine.getPreferredBrowser(file)?.let {
        configuration.engineId = it.id.toString()
      }
      // The source element is widened to its containing file, so the created configuration points
      // at the file rather than the element.
      sourceElement.set(file)
      return true
    }
    return false
  }

  /**
   * Calls the top-level function of the same name, not this method.
   */
  override fun isConfigurationFromContext(configuration: JavaScriptDebugConfiguration, context: ConfigurationContext) = isConfigurationFromContext(configuration, context.psiLocation)

  public override fun clone(): Any = super.clone()
}
