/*
 * Gives each day's attendance choice a label, an optional pay rate and whether it counts as rest.
 */
package cn.lannevel.homepayroll

/**
 * Constant names are saved, so renaming one breaks existing ledgers. A null rate leaves the day's
 * rate to the holiday calendar; a paid rest day is no rest for the base days and the 26 days.
 */
enum class Attendance(val label: String, val rate: Int?, val isRest: Boolean) {
    AUTOMATIC("自动", null, false),
    REST("休息", 0, true),
    PAID_REST("带薪休息", 1, false)
}
