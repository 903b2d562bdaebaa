/*
 * Holds an installation's id and first-open time, both kept as strings.
 */
package cn.lannevel.analytics

internal data class Installation(val id: String, val firstOpenAt: String)
