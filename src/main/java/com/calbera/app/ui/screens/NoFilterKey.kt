/*
 * Function that ignores its argument and always returns null.
 */
package com.calbera.app.ui.screens

private object NoFilterKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
