package az.noqta.desktop.staff.ui.tech

/**
 * Texniki bölmə open() çağırışından sonra 30 dəqiqə açıq qalır;
 * vəziyyət yalnız yaddaşda saxlanır.
 */
object TechUnlock {
    private var until = 0L
    fun isOpen(): Boolean = System.currentTimeMillis() < until
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so each call restarts a 30-minute window.
     */
    fun open() { until = System.currentTimeMillis() + 30 * 60 * 1000 }
}
