// The README's example: a caller's program that prints addCustom of its two arguments.
package example

import uniffi.wordpress_api.addCustom

fun main(args: Array<String>) {
    println(addCustom(args[0].toInt(), args[1].toInt()))
}
