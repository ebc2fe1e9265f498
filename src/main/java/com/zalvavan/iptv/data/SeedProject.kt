/*
 * Describes a project by id, name, summary and GitHub URL, and carries its seed feeds.
 */
package com.zalvavan.iptv.data

data class SeedProject(
    val id: String,
    val name: String,
    val summary: String,
    val githubUrl: String,
    val feeds: List<SeedFeed>
)
