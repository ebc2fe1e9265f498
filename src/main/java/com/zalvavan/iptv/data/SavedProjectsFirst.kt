/*
 * Orders strings so that members of the saved set come before all others.
 */
package com.zalvavan.iptv.data

import kotlin.comparisons.compareValues

internal class SavedProjectsFirst(
    private val savedProjects: Set<String>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val aUnsaved = if (a in savedProjects) 0 else 1
        val bUnsaved = if (b in savedProjects) 0 else 1
        // Two saved or two unsaved values compare equal, so a stable sort keeps their relative
        // order.
        return compareValues(aUnsaved, bUnsaved)
    }
}
