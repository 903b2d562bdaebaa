/*
 * Builds a fixed lookup from each listed day to its holiday name and kind; callers read days with
 * get, so an unlisted day yields null and counts as an ordinary day.
 */
package cn.lannevel.homepayroll

import java.time.LocalDate

/** SPRING: the Spring Festival's statutory days; STATUTORY: other statutory days; BREAK: the rest of a break. */
enum class HolidayKind { SPRING, STATUTORY, BREAK }

data class Holiday(val name: String, val kind: HolidayKind)

/** 国务院办公厅公布的放假安排。 */
object ChinaHolidays {
    val days: Map<LocalDate, Holiday> = buildMap {
        // Puts one entry per day from from to to inclusive; to defaults to from for a single day,
        // a range of four days gives four entries, and a to before from adds nothing. A later call
        // for the same day overwrites the earlier entry.
        fun add(name: String, kind: HolidayKind, from: String, to: String = from) {
            var day = LocalDate.parse(from)
            while (day <= LocalDate.parse(to)) { put(day, Holiday(name, kind)); day = day.plusDays(1) }
        }
        // Destructuring follows the enum's declaration order, so reordering HolidayKind would
        // silently swap the kinds given to every day below.
        val (spring, statutory, breakDay) = HolidayKind.values()
        add("元旦", statutory, "2025-01-01")
        add("春节", spring, "2025-01-28", "2025-01-31")
        add("春节", breakDay, "2025-02-01", "2025-02-04")
        add("清明节", statutory, "2025-04-04")
        add("清明节", breakDay, "2025-04-05", "2025-04-06")
        add("劳动节", statutory, "2025-05-01", "2025-05-02")
        add("劳动节", breakDay, "2025-05-03", "2025-05-05")
        add("端午节", statutory, "2025-05-31")
        add("端午节", breakDay, "2025-06-01", "2025-06-02")
        add("国庆节", statutory, "2025-10-01", "2025-10-03")
        add("国庆节", breakDay, "2025-10-04", "2025-10-05")
        add("中秋节", statutory, "2025-10-06")
        add("国庆节", breakDay, "2025-10-07", "2025-10-08")

        add("元旦", statutory, "2026-01-01")
        add("元旦", breakDay, "2026-01-02", "2026-01-03")
        add("春节", breakDay, "2026-02-15")
        add("春节", spring, "2026-02-16", "2026-02-19")
        add("春节", breakDay, "2026-02-20", "2026-02-23")
        add("清明节", breakDay, "2026-04-04")
        add("清明节", statutory, "2026-04-05")
        add("清明节", breakDay, "2026-04-06")
        add("劳动节", statutory, "2026-05-01", "2026-05-02")
        add("劳动节", breakDay, "2026-05-03", "2026-05-05")
        add("端午节", statutory, "2026-06-19")
        add("端午节", breakDay, "2026-06-20", "2026-06-21")
        add("中秋节", statutory, "2026-09-25")
        add("中秋节", breakDay, "2026-09-26", "2026-09-27")
        add("国庆节", statutory, "2026-10-01", "2026-10-03")
        add("国庆节", breakDay, "2026-10-04", "2026-10-07")
    }
}
