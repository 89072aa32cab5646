/*
 * Base type for golf scorecards of different versions; each subclass supplies its own date and
 * version.
 */
package com.obsatro.mysports.model.scorecards;

import com.obsatro.mysports.scorecards.parsers.GolfScorecardAsyncParser;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public abstract class Scorecard implements Serializable {

    private static final long serialVersionUID = 7396093788702609090L;

    public static class ScorecardReverseDateComparator implements Comparator<Scorecard> {

        @Override
        public int compare(Scorecard lhs, Scorecard rhs) {
            // Sorts the newest first. A left-hand card dated after the right-hand one gives -1,
            // and an earlier one gives 1. Equal dates, or either card being null, give 0.
            if (lhs == null || rhs == null || lhs.getScorecardDate().equals(rhs.getScorecardDate())) {
                return 0;
            }
            return lhs.getScorecardDate().after(rhs.getScorecardDate()) ? -1 : 1;
        }
    }

    public abstract Date getScorecardDate();
    public abstract GolfScorecardAsyncParser.ScorecardVersion getScorecardVersion();
}
