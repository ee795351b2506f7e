package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.psi.StubBasedPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The extends or implements list of a class of ECMAScript 6 or TypeScript.
 */
public interface ES6ReferenceList extends JSReferenceList, StubBasedPsiElement<ES6ReferenceListStub> {
  @NotNull
  Collection<JSFunction> getIndirectSuperConstructors();

  /**
   * What is wrong with the class an extends list refers to, with the key of the message that tells it.
   */
  enum Errors {
    /**
     * NO_ERROR is the only constant without a key, so getString gives null for it alone.
     */
    NO_ERROR(null),
    CIRCLE("typescript.validation.message.base.class.references.itself"),
    IS_NO_CLASS("typescript.validation.message.base.type.is.not.class"),
    NO_CONSTRUCTOR("typescript.validation.message.base.type.is.not.constructor"),
    NO_COUNT_TYPE_ARGUMENTS("typescript.validation.message.no.base.constructor.with.type.arguments.count"),
    MANY_CONSTRUCTORS_WITH_DIFF_TYPES("typescript.validation.message.base.constructors.return.different.types");

    @Nullable
    private final String myMessageKey;

    Errors(@Nullable String messageKey) {
      myMessageKey = messageKey;
    }

    /**
     * Returns the message key, not the message text; null only for NO_ERROR.
     */
    @Nullable
    public String getString() {
      return myMessageKey;
    }
  }
}
