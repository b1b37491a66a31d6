/*
 * Sealed variants pick which sheet shows: create, edit or login.
 */
package az.noqta.desktop.sections.access

internal sealed class BranchSheet {
    /**
     * Create carries no data, so one shared object serves.
     */
    data object Create : BranchSheet()
    data class Edit(val b: AccBranch) : BranchSheet()
    data class Login(val b: AccBranch) : BranchSheet()
}
