/*
 * Single-method Kotlin callback taking one yes-or-no result, usable as a lambda.
 */
package permission

fun interface ResultCallback {
    fun onResult(granted: Boolean)
}
