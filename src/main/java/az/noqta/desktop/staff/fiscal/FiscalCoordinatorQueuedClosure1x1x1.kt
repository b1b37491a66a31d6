/*
 * Gson type token capturing List<FiscalCoordinator.Queued> for generic deserialization.
 */
package az.noqta.desktop.staff.fiscal

import com.google.gson.reflect.TypeToken

internal class FiscalCoordinatorQueuedClosure1x1x1 internal constructor() :
    TypeToken<List<FiscalCoordinator.Queued>>()
