package com.ixletix.app

class ScoreDescendingComparator<T> : Comparator<T> {
    /**
     * Highest score first; throws ClassCastException unless both items are Ranker.Scored.
     */
    override fun compare(a: T, b: T): Int = (b as Ranker.Scored).score.compareTo((a as Ranker.Scored).score)
}
