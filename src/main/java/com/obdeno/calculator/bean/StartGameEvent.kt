/*
 * An event object that carries a game id, which may be null.
 */
package com.obdeno.calculator.bean

class StartGameEvent {
    var id: String? = null
}
