// Stand-in for the shop's HTTP server, for local runs and tests (not the real server):
// starts ShopServer on 127.0.0.1, port from -Dstub.port (default 8080), seed from -Dstub.seed.
package com.calbera.stubs

import java.io.File

fun main() {
    val port = System.getProperty("stub.port", "8080").toInt()
    val server = ShopServer(File(System.getProperty("stub.seed", "stubs/seed.json")))
    println(server.start(port))
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    Thread.currentThread().join()
}
