/*
 * Keeps a spread expression's type in a stub as a serialized string plus two flags. Built from
 * PSI, it serializes the type and records whether a type exists and whether it is strict. Read
 * from a stream, it reads the type string only when the has-type flag is set, and serialize writes
 * it under the same flag, so the two paths must change together.
 */
package com.intellij.lang.javascript.psi.stubs.impl

import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.index.flags.BooleanStructureElement
import com.intellij.lang.javascript.index.flags.FlagsStructure
import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl
import com.intellij.lang.javascript.psi.stubs.JSTypeOwnerStub
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.util.io.StringRef
import java.io.IOException

class JSSpreadExpressionStubImpl : JSStubBase<JSSpreadExpressionImpl>, JSTypeOwnerStub<JSSpreadExpressionImpl> {
  private val myTypeString: StringRef?

  constructor(psi: JSSpreadExpressionImpl, parent: StubElement<*>?, elementType: IStubElementType<out StubElement<*>, *>) : super(psi, parent, elementType) {
    val jsType = psi.jsType
    myTypeString = StringRef.fromString(JSTypeUtils.serializeType(jsType))
    // With no type, strictness is recorded as false.
    writeFlag(TYPE_STRICT, jsType?.isSourceStrict() ?: false)
    // The reading constructor and serialize both rely on this flag to decide whether a type string
    // is in the stream.
    writeFlag(HAS_TYPE_FLAG, jsType != null)
  }

  @Throws(IOException::class)
  constructor(dataStream: StubInputStream, parentStub: StubElement<*>?, elementType: IStubElementType<out StubElement<*>, *>) : super(dataStream, parentStub, elementType) {
    // the type string is only present in the stream when the type flag was set
    val hasType = readFlag(HAS_TYPE_FLAG)
    // The base constructor runs first, so the flags are available here before the type string is
    // read.
    myTypeString = if (hasType) dataStream.readName() else null
  }

  override fun serialize(dataStream: StubOutputStream?) {
    super.serialize(dataStream)
    // This uses the same flag the reading constructor checks, so the string is written exactly
    // when it will be read back.
    val hasType = readFlag(HAS_TYPE_FLAG)
    if (hasType) {
      writeString(myTypeString, dataStream)
    }
  }

  override fun getFlagsStructure(): FlagsStructure {
    return FLAG_STRUCTURE
  }

  override fun getTypeString(): String? {
    return StringRef.toString(myTypeString)
  }

  override fun createPsi(): JSSpreadExpressionImpl {
    return JSSpreadExpressionImpl(this, JSElementTypes.SPREAD_EXPRESSION)
  }

  override fun isTypeStrict(): Boolean {
    return readFlag(TYPE_STRICT)
  }

  /**
   * The expression adds no index entries.
   */
  override fun index(sink: IndexSink) {
  }

  companion object {
    val TYPE_STRICT = BooleanStructureElement()
    val HAS_TYPE_FLAG = BooleanStructureElement()
    val FLAG_STRUCTURE = FlagsStructure(TYPE_STRICT, HAS_TYPE_FLAG)
  }
}
