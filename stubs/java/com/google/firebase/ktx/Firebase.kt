// Stand-in for the Firebase Kotlin extensions (not served here).
package com.google.firebase.ktx

object Firebase
