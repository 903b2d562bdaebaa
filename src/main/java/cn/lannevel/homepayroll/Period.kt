/*
 * An inclusive date range that lists its days, reports when it is due, and titles itself.
 */
package cn.lannevel.homepayroll

import java.time.LocalDate

/** 连续的自然月或工作周期。 */
data class Period(
    val start: LocalDate,
    val end: LocalDate
) {
    /**
     * Both ends are included; if start is after end, only start is produced.
     */
    val days: Sequence<LocalDate>
        get() = generateSequence(start) { day ->
            if (day < end) day.plusDays(1) else null
        }

    fun due(today: LocalDate): Boolean = !today.isBefore(end)

    val title: String
        get() = "${start.displayDate()} 至 ${end.displayDate()}"
}
