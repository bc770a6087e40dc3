package function

/** A callback taking one path (the comic start dialog's history pick). */
typealias OneArgFunction = (String?) -> Unit
