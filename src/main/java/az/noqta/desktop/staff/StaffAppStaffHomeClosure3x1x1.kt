package az.noqta.desktop.staff

import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.flow.FlowCollector

// Shows every collected message as a toast.
internal object StaffAppStaffHomeClosure3x1x1 : FlowCollector<String> {
    /**
     * Each emitted string becomes one toast, with no filtering, so an empty message still shows.
     */
    override suspend fun emit(value: String) {
        Toast.show(value)
    }
}
