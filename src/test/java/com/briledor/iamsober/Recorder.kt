package com.briledor.iamsober

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy

/** A Promise and a Callback that record what the module hands back to JS, e.g. "reject(code, message)". */
class Recorder {
    val received = mutableListOf<String>()

    val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        received += "${method.name}(${args.orEmpty().joinToString()})"
        null
    } as Promise

    val callback = Callback { args -> received += "callback(${args.joinToString()})" }
}
