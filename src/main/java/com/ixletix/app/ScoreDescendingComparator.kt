package com.ixletix.app

/**
 * Sorts scored entries descending by comparing b's score against a's.
 */
class ScoreDescendingComparator : Comparator<Ranker.Scored> {
    /**
     * Highest score first.
     */
    override fun compare(a: Ranker.Scored, b: Ranker.Scored): Int = b.score.compareTo(a.score)
}
