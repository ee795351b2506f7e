/*
 * Turns JavaScript type objects, record members, parameter lists and small values into a flat
 * character string and reads them back from a CharacterIterator. Each type is written as a start
 * marker, a registered string id and then the type's own payload from its serialize method. Two
 * maps filled in the init block link each id to a class and to a reader function. Strings and
 * integers end with a separator character, and booleans and type contexts are single letters. All
 * readers advance one shared iterator, so each reader must consume exactly what its writer
 * appended, in the same order, or every later field is misread.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyTypeofType
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType
import com.intellij.lang.javascript.psi.types.primitives.JSIntType
import com.intellij.lang.javascript.psi.types.primitives.JSNullType
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveReadonlyArrayType
import com.intellij.lang.javascript.psi.types.primitives.JSStringType
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType
import com.intellij.lang.javascript.psi.types.primitives.JSUintType
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil

import java.text.CharacterIterator

object JSTypeSerializer {

  /**
   * Reads and writes one value of T. read starts at the iterator's current character and must
   * leave the iterator just past the value, so the next read can begin there.
   */
  interface JSTypeStreamSerializer<T> {
    fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): T

    fun write(value: T, outputStream: StringBuilder)
  }

  /**
   * Thrown when the input does not match the expected layout. Extending IllegalArgumentException
   * lets callers handle it together with the NumberFormatException that readInt can raise.
   */
  class JSTypeDeserializationException(message: String? = null) : IllegalArgumentException(message)

  /**
   * Maps a type id to the function that rebuilds that type from the iterator. Both maps are
   * declared before the init block because object members initialize in textual order, and the
   * block fills them.
   */
  private val JS_TYPE_CONSTRUCTORS = HashMap<String, (JSTypeSource, CharacterIterator) -> JSType>()
  /**
   * Maps an exact runtime class to its id. Lookup uses value.javaClass, so a subclass that was not
   * registered itself does not inherit its parent's id.
   */
  private val JS_TYPE_IDS = HashMap<Class<out JSType?>, String>()

  private const val SEP = '\u001E'
  private const val UNIT_SEP = '\u001F'
  private const val ESCAPE_CHAR = '\u001B'

  /**
   * Non-null wrapper over NULLABLE_TYPE_SERIALIZER. It does not fail on a stored null: it logs an
   * error and yields the any type, so callers always get a type.
   */
  @JvmField
  val TYPE_SERIALIZER: JSTypeStreamSerializer<JSType> = object : JSTypeStreamSerializer<JSType> {
    override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): JSType {
      var type = NULLABLE_TYPE_SERIALIZER.read(typeSource, inputStream)
      if (type == null) {
        Logger.getInstance(JSTypeSerializer::class.java).error("null type read")
        type = JSAnyType.get(typeSource)
      }
      return type
    }

    override fun write(value: JSType, outputStream: StringBuilder) {
      NULLABLE_TYPE_SERIALIZER.write(value, outputStream)
    }
  }

  @JvmField
  val NULLABLE_TYPE_SERIALIZER: JSTypeStreamSerializer<JSType?> = object : JSTypeStreamSerializer<JSType?> {
    override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): JSType? {
      // Every type, including null, begins with this marker, so a missing marker means the
      // iterator is not positioned at a type.
      if (inputStream.current() != '\u001D') throw JSTypeDeserializationException("Expected type start symbol")
      inputStream.next()
      // A separator right after the marker is how null is encoded: the writer emits the marker
      // followed directly by SEP, which is an empty id. Reading it this way keeps an empty id from
      // ever reaching the constructor map.
      if (inputStream.current() == SEP) {
        inputStream.next()
        return null
      }
      val jsTypeId: String = readString(inputStream)
      val constructor: ((JSTypeSource, CharacterIterator) -> JSType)? = JS_TYPE_CONSTRUCTORS[jsTypeId]
      if (constructor != null) {
        // The constructor reads the type-specific payload that follows the id, so its layout has
        // to match what the class's serialize method writes.
        return constructor(typeSource, inputStream)
      }
      throw JSTypeDeserializationException("No type constructor found: $jsTypeId")
    }

    override fun write(value: JSType?, outputStream: StringBuilder) {
      outputStream.append('\u001D')
      if (value == null) {
        outputStream.append(SEP)
        return
      }
      // Unregistered classes are logged and written under the any-type id "*", but their own
      // payload still follows. Reading that back goes through the "*" reader, so the stream stays
      // aligned only if that reader consumes the same payload.
      var typeId: String? = JS_TYPE_IDS[value.javaClass]
      if (typeId == null) {
        Logger.getInstance(JSTypeSerializer::class.java).error("No serializer found for class " + value.javaClass)
        typeId = "*"
      }
      writeString(typeId, outputStream)
      value.serialize(outputStream)
    }
  }

  @JvmField
  val TYPE_MEMBER_SERIALIZER: JSTypeStreamSerializer<JSRecordType.TypeMember> =
    object : JSTypeStreamSerializer<JSRecordType.TypeMember> {
      // The first character is a member kind tag ('p', 'c' or 'i'). It is consumed before
      // dispatch, so the call and index readers start directly at their own fields.
      override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): JSRecordType.TypeMember {
        val cur = inputStream.current()
        inputStream.next()
        when (cur) {
          'p' -> {
            // read property
            val name: String = readString(inputStream)
            // Property flags are optional single characters in fixed order, '?' then '@'. Each is
            // consumed only when present. For example "p", then "x" and SEP, then "?", then the
            // type reads as an optional, writable property x.
            val optional: Boolean = inputStream.current() == '?'
            if (optional) {
              inputStream.next()
            }
            val isReadonly: Boolean = inputStream.current() == '@'
            if (isReadonly) {
              inputStream.next()
            }
            val type = NULLABLE_TYPE_SERIALIZER.read(typeSource, inputStream)
            // The readonly flag comes from the '@' character, which write emits when isConst is
            // true.
            return JSRecordTypeImpl.PropertySignatureImpl(name, type, optional, isReadonly)
          }

          'c' -> {
            return CALL_SIGNATURE_SERIALIZER.read(typeSource, inputStream)
          }

          'i' -> {
            return INDEX_SIGNATURE_SERIALIZER.read(typeSource, inputStream)
          }

          else -> throw JSTypeDeserializationException()
        }
      }

      override fun write(value: JSRecordType.TypeMember, outputStream: StringBuilder) {
        if (value is JSRecordType.PropertySignature) {
          outputStream.append('p')
          val name: String = value.memberName
          // The name is passed through JSSymbolUtil.handleSpecialPropertyNames before writing, so
          // the stored text can differ from memberName, and read returns the adjusted form.
          val fixedName: String = JSSymbolUtil.handleSpecialPropertyNames(name, '\'')
          writeString(fixedName, outputStream)
          if (value.isOptional()) {
            outputStream.append('?')
          }
          if (value.isConst) {
            outputStream.append('@')
          }
          NULLABLE_TYPE_SERIALIZER.write(value.jsType, outputStream)
        }
        else if (value is JSRecordType.CallSignature) {
          outputStream.append('c')
          CALL_SIGNATURE_SERIALIZER.write(value, outputStream)
        }
        else if (value is JSRecordType.IndexSignature) {
          outputStream.append('i')
          INDEX_SIGNATURE_SERIALIZER.write(value, outputStream)
        }
        else {
          throw IllegalArgumentException("Unknown TypeMember " + value.javaClass)
        }
      }
    }

  @JvmField
  val TYPE_MEMBERS_SERIALIZER: JSTypeStreamSerializer<List<JSRecordType.TypeMember>> = createListSerializer(
    TYPE_MEMBER_SERIALIZER
  )

  @JvmField
  val INDEX_SIGNATURE_SERIALIZER: JSTypeStreamSerializer<JSRecordType.IndexSignature> =
    object : JSTypeStreamSerializer<JSRecordType.IndexSignature> {
      override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): JSRecordType.IndexSignature {
        // Layout is the parameter type, then the member type (each may be null), then one boolean
        // for a computed property.
        val typeParameter = NULLABLE_TYPE_SERIALIZER.read(typeSource, inputStream)
        val typeReturn = NULLABLE_TYPE_SERIALIZER.read(typeSource, inputStream)
        val isForComputedProp: Boolean = readBoolean(inputStream)
        return JSRecordTypeImpl.IndexSignatureImpl(
          typeParameter,
          typeReturn,
          JSRecordMemberSourceFactory.createEmptySource(),
          isForComputedProp
        )
      }

      override fun write(value: JSRecordType.IndexSignature, outputStream: StringBuilder) {
        NULLABLE_TYPE_SERIALIZER.write(value.memberParameterType, outputStream)
        NULLABLE_TYPE_SERIALIZER.write(value.memberType, outputStream)
        writeBoolean(value.isForComputedProperty, outputStream)
      }
    }

  @JvmField
  val CALL_SIGNATURE_SERIALIZER: JSTypeStreamSerializer<JSRecordType.CallSignature> =
    object : JSTypeStreamSerializer<JSRecordType.CallSignature> {
      override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): JSRecordType.CallSignature {
        // Layout is a boolean for the new flag, then one non-null type that is expected to be a
        // function type.
        val isNew: Boolean = readBoolean(inputStream)
        val type = TYPE_SERIALIZER.read(typeSource, inputStream)
        if (type !is JSFunctionType) {
          // A non-function type is logged rather than thrown. It is replaced by a
          // JSFunctionTypeImpl with no parameters, which keeps the iterator position and the
          // returned signature usable.
          logger<JSTypeSerializer>().error("function type expected")
        }
        val functionType = (type as? JSFunctionType
                            ?: JSFunctionTypeImpl(typeSource, emptyList<JSParameterTypeDecorator>(), null))
        return JSRecordTypeImpl.CallSignatureImpl(isNew, functionType)
      }

      override fun write(value: JSRecordType.CallSignature, outputStream: StringBuilder) {
        writeBoolean(value.hasNew(), outputStream)
        TYPE_SERIALIZER.write(value.getFunctionType(), outputStream)
      }
    }

  /**
   * Layout is the optional flag, then the rest flag, then the parameter's simple type, which may
   * be null. For example "tf" followed by a type reads as an optional, non-rest parameter.
   */
  private val PARAMETER_TYPE_DECORATOR_SERIALIZER: JSTypeStreamSerializer<JSParameterTypeDecorator> =
    object : JSTypeStreamSerializer<JSParameterTypeDecorator> {
      override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): JSParameterTypeDecorator {
        val isOptional: Boolean = readBoolean(inputStream)
        val isRest: Boolean = readBoolean(inputStream)
        val jsType = NULLABLE_TYPE_SERIALIZER.read(typeSource, inputStream)
        // The fourth constructor argument is always true for deserialized parameters.
        return JSParameterTypeDecoratorImpl(jsType, isOptional, isRest, true)
      }

      override fun write(value: JSParameterTypeDecorator, outputStream: StringBuilder) {
        writeBoolean(value.isOptional, outputStream)
        writeBoolean(value.isRest, outputStream)
        NULLABLE_TYPE_SERIALIZER.write(value.getSimpleType(), outputStream)
      }
    }

  /**
   * Serializes whole parameter lists by applying PARAMETER_TYPE_DECORATOR_SERIALIZER to each
   * element through createListSerializer.
   */
  @JvmField
  val PARAMETER_LIST: JSTypeStreamSerializer<List<JSParameterTypeDecorator>> =
    createListSerializer<JSParameterTypeDecorator>(
      PARAMETER_TYPE_DECORATOR_SERIALIZER
    )

  /**
   * Characters that writeString prefixes with ESCAPE_CHAR, so readString takes them as literal
   * text and does not stop at them.
   */
  private const val SPECIAL_CHARS = ""

  /**
   * Registers every type id with its class and reader. A repeated id is logged in
   * registerJSTypeClass and then replaced, so the last registration of an id is the one read uses,
   * while every class keeps its own entry in JS_TYPE_IDS.
   */
  init {
    // /////////// Simple ///////////
    registerJSTypeClass("*", JSAnyType::class.java, JSTypeSerializerClosure)
    registerJSTypeClass("?", JSUnknownType::class.java, JSTypeSerializerClosure2)
    registerJSTypeClass("", JSTypeImpl::class.java, JSTypeSerializerClosure3)
    registerJSTypeClass("bool", JSBooleanType::class.java, JSTypeSerializerClosure4)
    registerJSTypeClass("int", JSIntType::class.java, JSTypeSerializerClosure5)
    registerJSTypeClass("null", JSNullType::class.java, JSTypeSerializerClosure6)
    registerJSTypeClass("num", JSNumberType::class.java, JSTypeSerializerClosure7)
    registerJSTypeClass("bint", JSBigIntType::class.java, JSTypeSerializerClosure8)
    registerJSTypeClass("obj", JSObjectType::class.java, JSTypeSerializerClosure9)
    registerJSTypeClass("parr", JSPrimitiveArrayType::class.java, JSTypeSerializerClosure10)
    registerJSTypeClass("prarr", JSPrimitiveReadonlyArrayType::class.java, JSTypeSerializerClosure11)
    registerJSTypeClass("pfun", JSPrimitiveFunctionType::class.java, JSTypeSerializerClosure12)
    registerJSTypeClass("str", JSStringType::class.java, JSTypeSerializerClosure13)
    registerJSTypeClass("", JSSymbolType::class.java, JSTypeSerializerClosure14)
    registerJSTypeClass("uint", JSUintType::class.java, JSTypeSerializerClosure15)
    registerJSTypeClass("undef", JSUndefinedType::class.java, JSTypeSerializerClosure16)
    registerJSTypeClass("void", JSVoidType::class.java, JSTypeSerializerClosure17)
    // /////////// Applied ///////////
    registerJSTypeClass("appcall", JSApplyCallType::class.java, JSTypeSerializerClosure18)
    registerJSTypeClass("appnew", JSApplyNewType::class.java, JSTypeSerializerClosure19)
    registerJSTypeClass("apptypeof", JSApplyTypeofType::class.java, JSTypeSerializerClosure20)
    registerJSTypeClass("appind", JSApplyIndexedAccessType::class.java, JSTypeSerializerClosure21)
    // /////////// Arrays ///////////
    registerJSTypeClass("arr", JSArrayTypeImpl::class.java, JSTypeSerializerClosure22)
    registerJSTypeClass("rarr", JSReadonlyArrayTypeImpl::class.java, JSTypeSerializerClosure23)
    // /////////// Composite ///////////
    registerJSTypeClass("blit", JSBooleanLiteralTypeImpl::class.java, JSTypeSerializerClosure24)
    registerJSTypeClass("comp", JSCompositeTypeImpl::class.java, JSTypeSerializerClosure25)
    registerJSTypeClass("inter", JSIntersectionTypeImpl::class.java, JSTypeSerializerClosure26)
    registerJSTypeClass("dec", JSDecoratedTypeImpl::class.java, JSTypeSerializerClosure27)
    registerJSTypeClass("frec", JSFreshObjectLiteralTypeImpl::class.java, JSTypeSerializerClosure28)
    // /////////// Functions ///////////
    registerJSTypeClass("", JSFunctionTypeImpl::class.java, JSTypeSerializerClosure29)
    // /////////// Generic ///////////
    registerJSTypeClass("gpam", JSGenericParameterImpl::class.java, JSTypeSerializerClosure30)
    registerJSTypeClass("gtype", JSGenericTypeImpl::class.java, JSTypeSerializerClosure31)
    registerJSTypeClass("gnam", JSNamedTypeSubstitutorType::class.java, JSTypeSerializerClosure32)
    // /////////// Named and wrapping ///////////
    registerJSTypeClass("iter", JSIterableComponentTypeImpl::class.java, JSTypeSerializerClosure33)
    registerJSTypeClass("rest", JSRestTypeImpl::class.java, JSTypeSerializerClosure34)
    registerJSTypeClass("", JSLocalNamedType::class.java, JSTypeSerializerClosure35)
    registerJSTypeClass("mix", JSExtendingTypeImpl::class.java, JSTypeSerializerClosure36)
    registerJSTypeClass("numlit", JSNumberLiteralTypeImpl::class.java, JSTypeSerializerClosure37)
    registerJSTypeClass("bintlit", JSBigIntLiteralTypeImpl::class.java, JSTypeSerializerClosure38)
    registerJSTypeClass("rec", JSRecordTypeImpl::class.java, JSTypeSerializerClosure39)
    registerJSTypeClass("ref", JSReferenceType::class.java, JSTypeSerializerClosure40)
    registerJSTypeClass("qref", JSQualifiedReferenceType::class.java, JSTypeSerializerClosure41)
    registerJSTypeClass("req", JSRequireCallExpressionType::class.java, JSTypeSerializerClosure42)
    registerJSTypeClass("srec", JSSimpleRecordTypeImpl::class.java, JSTypeSerializerClosure43)
    registerJSTypeClass("strlit", JSStringLiteralTypeImpl::class.java, JSTypeSerializerClosure44)
    // /////////// Tuple ///////////
    registerJSTypeClass("", JSTupleTypeImpl::class.java, JSTypeSerializerClosure45)
    // /////////// Other ///////////
    registerJSTypeClass("typeof", JSTypeofTypeImpl::class.java, JSTypeSerializerClosure46)
    registerJSTypeClass("widen", JSWidenType::class.java, JSTypeSerializerClosure47)
    registerJSTypeClass("usym", JSUniqueSymbolTypeImpl::class.java, JSTypeSerializerClosure48)
    registerJSTypeClass("topl", JSTopLevelNamespace::class.java, JSTypeSerializerClosure49)
    registerJSTypeClass("this", JSThisType::class.java, JSTypeSerializerClosure50)
    registerJSTypeClass("", JSSpreadTypeImpl::class.java, JSTypeSerializerClosure51)
    // /////////// Expressions ///////////
    registerJSTypeClass("", JSReturnedExpressionType::class.java, JSTypeSerializerClosure52)
    // /////////// Other ///////////
    registerJSTypeClass("aret", JSAsyncReturnType::class.java, JSTypeSerializerClosure53)
    registerJSTypeClass("iret", JSGeneratorReturnType::class.java, JSTypeSerializerClosure54)
    registerJSTypeClass("modt", JSModuleTypeImpl::class.java, JSTypeSerializerClosure55)
  }

  /**
   * Same as the three-argument form, with the class taken from the reified type parameter.
   */
  private inline fun <reified T : JSType> registerJSTypeClass(
    id: String, noinline serializer: (JSTypeSource, CharacterIterator) -> T
  ) {
    registerJSTypeClass(id, T::class.java, serializer)
  }

  private fun <T : JSType> registerJSTypeClass(
    id: String, clazz: Class<T>, serializer: (JSTypeSource, CharacterIterator) -> T
  ) {
    // A duplicate id does not stop registration: after the error is logged, both maps are
    // overwritten below.
    if (JS_TYPE_CONSTRUCTORS.containsKey(id)) {
      Logger.getInstance(JSTypeSerializer::class.java)
        .error(id + " alreadyRegistered. " + JS_TYPE_CONSTRUCTORS.get(id) + ", " + clazz.getName())
    }
    JS_TYPE_IDS[clazz] = id
    JS_TYPE_CONSTRUCTORS[id] = serializer
  }

  /**
   * Decodes a one-letter context code written by writeTypeContext, such as 's' for STATIC. The
   * letter is consumed even when it is invalid, just before the exception is thrown.
   */
  @JvmStatic
  fun readTypeContext(inputStream: CharacterIterator): JSTypeContext {
    val cur = inputStream.current()
    inputStream.next()
    when (cur) {
      's' -> {
        return JSTypeContext.STATIC
      }

      'i' -> {
        return JSTypeContext.INSTANCE
      }

      'p' -> {
        return JSTypeContext.PROTOTYPE
      }

      'u' -> {
        return JSTypeContext.UNKNOWN
      }

      else -> throw JSTypeDeserializationException()
    }
  }

  @JvmStatic
  fun writeTypeContext(typeContext: JSTypeContext, builder: StringBuilder) {
    // Covers every enum constant, each mapped to the letter that readTypeContext accepts.
    when (typeContext) {
      JSTypeContext.STATIC -> builder.append('s')
      JSTypeContext.INSTANCE -> builder.append('i')
      JSTypeContext.PROTOTYPE -> builder.append('p')
      JSTypeContext.UNKNOWN -> builder.append('u')
    }
  }

  /**
   * Consumes one character. 't' is true, 'f' is false, and any other character throws after being
   * consumed.
   */
  @JvmStatic
  fun readBoolean(inputStream: CharacterIterator): Boolean {
    val cur = inputStream.current()
    inputStream.next()
    when (cur) {
      't' -> {
        return true
      }

      'f' -> {
        return false
      }

      else -> throw JSTypeDeserializationException()
    }
  }

  @JvmStatic
  fun writeBoolean(value: Boolean, builder: StringBuilder) {
    builder.append(if (value) 't' else 'f')
  }

  /**
   * Collects characters up to the next SEP and consumes the SEP. A character after ESCAPE_CHAR is
   * appended as it is, even when it is SEP, so escaped separators stay in the text.
   */
  @JvmStatic
  fun readString(inputStream: CharacterIterator): String {
    var cur: Char = inputStream.current()
    val builder = StringBuilder()
    // Starts from current(), not next(), so the first character of the string is not skipped. If
    // SEP comes first, the result is the empty string.
    while (cur != SEP) {
      if (cur == ESCAPE_CHAR) {
        // Unescaping char
        cur = inputStream.next()
      }
      builder.append(cur)
      cur = inputStream.next()
    }
    inputStream.next()
    return builder.toString()
  }

  /**
   * Appends the value, escaping any character listed in SPECIAL_CHARS, and ends it with SEP so
   * readString knows where it stops.
   */
  @JvmStatic
  fun writeString(value: String, builder: StringBuilder) {
    // The common case of no special characters appends the whole string at once and skips the
    // per-character loop.
    if (!StringUtil.containsAnyChar(value, SPECIAL_CHARS)) {
      builder.append(value)
    }
    else {
      for (c in value) {
        if (SPECIAL_CHARS.contains(c)) {
          builder.append(ESCAPE_CHAR)
        }
        builder.append(c)
      }
    }

    builder.append(SEP)
  }

  /**
   * Stored as two integers, start then end, each ending with SEP. For example, the range 3 to 7 is
   * written as "3", SEP, "7", SEP.
   */
  @JvmStatic
  fun readSegment(inputStream: CharacterIterator): Segment {
    val startOffset: Int = readInt(inputStream)
    val endOffset: Int = readInt(inputStream)
    return TextRange(startOffset, endOffset)
  }

  @JvmStatic
  fun writeSegment(value: Segment, builder: StringBuilder) {
    writeInt(value.startOffset, builder)
    writeInt(value.endOffset, builder)
  }

  /**
   * Accepts digits and a '-' and stops at SEP, which it consumes. The iterator's end marker or any
   * other character throws a JSTypeDeserializationException. Writing -42 gives "-42" followed by
   * SEP, which reads back as -42.
   */
  @JvmStatic
  fun readInt(inputStream: CharacterIterator): Int {
    var cur = inputStream.current()
    val builder = StringBuilder()
    var first = true
    while (cur != SEP) {
      if (cur == CharacterIterator.DONE || !Character.isDigit(cur)) {
        // The first '-' is allowed. After that, first is false, so a second '-' throws.
        if (first && cur == '-') {
          first = false
        }
        else {
          throw JSTypeDeserializationException()
        }
      }
      builder.append(cur)
      cur = inputStream.next()
    }
    inputStream.next()
    // toInt throws NumberFormatException when the collected text is empty, only "-", or outside
    // the Int range, for example "3000000000".
    return builder.toString().toInt()
  }

  /**
   * Uses Int.toString form, which readInt parses back, followed by the separator.
   */
  @JvmStatic
  fun writeInt(value: Int, builder: StringBuilder) {
    builder.append(value)
    builder.append(SEP)
  }

  /**
   * Wraps an element serializer so a whole list is read and written with it. The list framing is
   * handled by JSTypeSerializerCreateListSerializerClosure.
   */
  private fun <T> createListSerializer(elementSerializer: JSTypeStreamSerializer<T>): JSTypeStreamSerializer<List<T>> {
    return JSTypeSerializerCreateListSerializerClosure(elementSerializer)
  }

  /**
   * Declared after the init block, and it relies on NULLABLE_TYPE_SERIALIZER, which is initialized
   * earlier. Elements can be null, because each one goes through the nullable type encoding.
   */
  @JvmField
  val TYPES_SERIALIZER: JSTypeStreamSerializer<List<JSType?>> = createListSerializer<JSType?>(NULLABLE_TYPE_SERIALIZER)
}
