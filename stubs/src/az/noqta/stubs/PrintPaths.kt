// Stands in for the back end's print log: panel/print-log keeps each reported print job (its
// fields as sent) under "print_log", panel/drawer-opened each drawer open under "drawer_open".
package az.noqta.stubs

internal class PrintPaths(private val stub: BackendStub) {
    val routes: Map<String, (Call) -> Any?> = mapOf(
        "panel/print-log" to { c -> stub.store.add("print_log", c.p); null },
        "panel/drawer-opened" to { c -> stub.store.add("drawer_open", c.p); null },
    )
}
