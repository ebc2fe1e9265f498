/*
 * Orders catalog entries by quality rank, highest first.
 */
package com.zalvavan.iptv.data

class QualityRankDescendingComparator : Comparator<CatalogEntity> {
    /**
     * Comparing b to a reverses the order, so rank 5 sorts before rank 3.
     */
    override fun compare(a: CatalogEntity, b: CatalogEntity): Int = b.qualityRank.compareTo(a.qualityRank)
}
