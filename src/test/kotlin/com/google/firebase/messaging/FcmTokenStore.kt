// Test help: puts a token into FCM's own token store, as FCM does before it calls onNewToken
// (the store's classes are package-private, hence this package).
package com.google.firebase.messaging

import android.content.Context
import com.google.firebase.FirebaseApp

fun storeFcmToken(context: Context, token: String) {
    FirebaseMessaging.getStore(context)
        .saveToken("", Metadata.getDefaultSenderId(FirebaseApp.getInstance()), token, Metadata(context).appVersionCode)
}
