// Stand-in for the OneSignal SDK's configuration model and its store.
package com.onesignal.core.internal.config

open class Model

class ConfigModel : Model() {
    var appId: String = ""
}

class ConfigModelStore(val model: Model)
