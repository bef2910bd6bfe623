// Stand-in for the libxposed service library, which no registry here serves: the framework's
// service as a module's own app sees it, with only the members the app calls.
package io.github.libxposed.service

import android.content.SharedPreferences

class XposedService(
    val frameworkName: String,
    val frameworkVersion: String,
    val scope: List<String>,
    private val preferences: (String) -> SharedPreferences,
) {
    fun getRemotePreferences(group: String): SharedPreferences = preferences(group)
}
