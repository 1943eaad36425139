/*
 * A key function that ignores its argument and always returns null.
 */
package com.talrenor.app.ui.home

internal val NoItemKey: (Any?) -> Any? = { null }
