/*
 * True when the package manager can read archive info from the file at path.
 */
package com.obdeno.calculator.image

import android.content.Context

object ApkChecker {

    fun isValidApk(context: Context, path: String): Boolean =
        context.packageManager.getPackageArchiveInfo(path, 0) != null
}
