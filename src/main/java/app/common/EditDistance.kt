/*
 * Computes the Levenshtein edit distance between a string and one fixed card-header text by
 * filling a full dynamic-programming table.
 */
package app.common

object EditDistance {
    fun levenshteinDistance(str: String): Int {
        val cardHeader = "ROYAL OMAN POLICE D.G. OF CIVIL STATUS"
        // Cell [i][j] holds the distance between the first i chars of str and the first j chars of
        // the header.
        val dp = Array(str.length + 1) { IntArray(cardHeader.length + 1) }

        for (i in 0..str.length) {
            for (j in 0..cardHeader.length) {
                when {
                    i == 0 -> dp[i][j] = j
                    j == 0 -> dp[i][j] = i
                    else -> {
                        val cost = if (str[i - 1] == cardHeader[j - 1]) 0 else 1
                        dp[i][j] = minOf(
                            dp[i - 1][j] + 1,
                            dp[i][j - 1] + 1,
                            dp[i - 1][j - 1] + cost
                        )
                    }

                }
            }
        }

        // Matching is case-sensitive: an empty str returns the header's length, and an exact match
        // returns 0.
        return dp[str.length][cardHeader.length]
    }
}
