/*
 * Shared helpers for payroll dates, months and money, plus one fixed time zone for payroll timing.
 */
@file:JvmName("PayrollKt")

package cn.lannevel.homepayroll

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

val payrollZone: ZoneId = ZoneId.of("Asia/Shanghai")

private val dateFormatter = DateTimeFormatter.ofPattern(
    "yyyy年M月d日",
    Locale.SIMPLIFIED_CHINESE
)

fun LocalDate.displayDate(): String = format(dateFormatter)

fun YearMonth.displayMonth(): String = "${year}年${monthValue}月"

/**
 * Rounds half up to cents, so 2.345 becomes 2.35.
 */
fun BigDecimal.money(): BigDecimal = setScale(2, RoundingMode.HALF_UP)

@JvmName("moneyOf")
fun money(value: BigDecimal): BigDecimal = value.money()

/**
 * Grouped with two decimals, so 1234.5 shows as ¥1,234.50.
 */
fun BigDecimal.yuan(): String = "¥${"%,.2f".format(Locale.CHINA, this)}"
