package com.brilevio.simpletext.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** Runtime permission checks for reading the SMS store and recording dictation. */
object SmsPermissions {
    fun hasRead(context: Context): Boolean = granted(context, Manifest.permission.READ_SMS)

    fun canRecord(context: Context): Boolean = granted(context, Manifest.permission.RECORD_AUDIO)

    private fun granted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
