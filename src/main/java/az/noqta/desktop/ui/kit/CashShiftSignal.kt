package az.noqta.desktop.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Kassa növbəsi siqnalı — sayğac artırılır, onu izləyən ekranlar dəyişikliyə reaksiya verir. */
object CashShiftSignal { var opened by mutableStateOf(0) }
