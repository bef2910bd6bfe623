// Plain stand-in for the system updater app (com.android.updater), which is not here: the classes
// and methods that UpdaterProfiles names, with the same signatures, so a profile can resolve and
// hook them under the stand-in framework. They do no updater work.
package com.android.updater

class UpdateInfo

class A {
    fun b(): UpdateInfo = UpdateInfo()
}

class C {
    fun i0(url: String, target: String) {}
}

class K {
    class b : Runnable {
        override fun run() {}
    }
}
