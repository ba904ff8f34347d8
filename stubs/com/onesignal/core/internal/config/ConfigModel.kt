// Stand-in for the OneSignal SDK's configuration model and its store.
package com.onesignal.core.internal.config

class ConfigModel {
    var appId: String = ""
}

class ConfigModelStore(val model: ConfigModel)
