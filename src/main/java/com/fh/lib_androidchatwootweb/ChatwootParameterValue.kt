/*
 * Models JSON-like values as a closed set of cases that ChatwootHtmlBuilder writes as script
 * literals; objects hold a LinkedHashMap, so keys are written in insertion order.
 */
package com.fh.lib_androidchatwootweb

import java.io.Serializable

sealed class ChatwootParameterValue : Serializable {
    data class StringValue(val value: String) : ChatwootParameterValue()

    data class NumberValue(val value: Double) : ChatwootParameterValue()

    data class BoolValue(val value: Boolean) : ChatwootParameterValue()

    data class ObjectValue(val value: LinkedHashMap<String, ChatwootParameterValue>) : ChatwootParameterValue()

    data class ArrayValue(val value: ArrayList<ChatwootParameterValue>) : ChatwootParameterValue()

    object NullValue : ChatwootParameterValue()
}
