/*
 * Reads another installed package's version name, version code and a SHA-256 hex fingerprint of
 * its first signing certificate, choosing the signing API by SDK level. read trims and caps the
 * package name, queries PackageManager, and turns any lookup failure into an Identity that holds
 * only the package name, so callers get a value instead of an exception.
 */
package id.lanletec.bridge.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object AppIdentity {
    data class Identity(
        val packageName: String,
        val appVersion: String?,
        val versionCode: String?,
        val certificateSha256: String?,
    )

    @Suppress("DEPRECATION")
    fun read(context: Context, packageName: String): Identity {
        /**
         * Capping at 180 characters bounds the name sent to PackageManager and stored in the
         * result; a blank name skips the lookup and returns an Identity with every field empty or
         * null.
         */
        val safePackage = packageName.trim().take(180)
        if (safePackage.isBlank()) return Identity("", null, null, null)

        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    safePackage,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
            } else {
                context.packageManager.getPackageInfo(
                    safePackage,
                    PackageManager.GET_SIGNATURES,
                )
            }

            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo
                when {
                    // With several signers the current APK content signers are used, otherwise the
                    // certificate history; either way firstOrNull below keeps only the first
                    // entry.
                    signingInfo?.hasMultipleSigners() == true -> signingInfo.apkContentsSigners
                    signingInfo != null -> signingInfo.signingCertificateHistory
                    else -> null
                }
            } else {
                packageInfo.signatures
            }?.firstOrNull()?.toByteArray()

            Identity(
                packageName = safePackage,
                appVersion = packageInfo.versionName?.take(80),
                versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From API 28 the long version code is read; older releases fall back to the
                    // int versionCode.
                    packageInfo.longVersionCode.toString()
                } else {
                    packageInfo.versionCode.toString()
                },
                certificateSha256 = signature?.let(::sha256Hex),
            )
        } catch (_: Exception) {
            Identity(safePackage, null, null, null)
        }
    }

    private fun sha256Hex(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters; a
        // byte of -1 formats as "ff".
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
