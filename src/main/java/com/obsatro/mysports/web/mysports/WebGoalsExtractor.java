/*
 * Computes progress toward today's target of the active web goal. The target value becomes the
 * maximum, and the current value sums over all grouped workouts whose activity matches the goal
 * and whose date falls between the period's start and now. Time goals add durations, distance
 * goals add distances, and other metrics count one per workout. Returns null when the goal has no
 * target for today.
 */
package com.obsatro.mysports.web.mysports;

import com.obsatro.mysports.web.model.GoalWebProgress;
import com.obsatro.mysports.web.model.Workout;
import com.obsatro.util.DateHelper;
import com.obsatro.ws.model.GoalFullType;
import com.obsatro.ws.model.GoalTarget;
import com.obsatro.ws.model.MySportsGoalResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebGoalsExtractor {
    private MySportsGoalResponse mActiveWebGoal;
    private ConcurrentHashMap<Date, CopyOnWriteArrayList<Workout>> mGroupedWorkouts;
    private String mFirstDayOfWeek;

    public WebGoalsExtractor(MySportsGoalResponse mActiveWebGoal, ConcurrentHashMap<Date, CopyOnWriteArrayList<Workout>> mGroupedWorkouts, String mFirstDayOfWeek) {
        this.mActiveWebGoal = mActiveWebGoal;
        this.mGroupedWorkouts = mGroupedWorkouts;
        this.mFirstDayOfWeek = mFirstDayOfWeek;
    }

    public GoalWebProgress extractWebGoalInfo() {
        GoalWebProgress mWebGoalTrackingProgress = null;
        Date today = new Date(System.currentTimeMillis());
        GoalTarget activeTarget = mActiveWebGoal.getTargetForDate(today);
        if (activeTarget != null) {
            mWebGoalTrackingProgress = new GoalWebProgress(mActiveWebGoal);
            mWebGoalTrackingProgress.setMaxValue(Float.valueOf(activeTarget.getValue()));

            // Periods not matched below keep the current instant as the start; for ALL the start
            // check is skipped later.
            Date startDate = today;
            if (mActiveWebGoal.getFullType().getPeriod() == GoalFullType.Period.MONTHLY) {
                startDate = DateHelper.firstDayOfMonth(today);
            } else if (mActiveWebGoal.getFullType().getPeriod() == GoalFullType.Period.WEEKLY) {
                // Only the exact lowercase string "sunday" makes the week start on Sunday; any
                // other value passes false.
                startDate = DateHelper.firstDayOfWeek(today, mFirstDayOfWeek.equals("sunday"));
            } else if (mActiveWebGoal.getFullType().getPeriod() == GoalFullType.Period.DAILY) {
                startDate = DateHelper.truncateToDate(today);
            } else if (mActiveWebGoal.getFullType().getPeriod() == GoalFullType.Period.YEARLY) {
                startDate = DateHelper.firstDayOfYear(today);
            }
            // Copies the group lists so the loop runs over a snapshot; the date keys play no part
            // in the sum.
            ArrayList<CopyOnWriteArrayList<Workout>> workoutGroups = new ArrayList<CopyOnWriteArrayList<Workout>>(
                    mGroupedWorkouts.values());

            float value = 0;
            for (CopyOnWriteArrayList<Workout> workouts : workoutGroups) {
                // A workout is skipped only if the goal activity is not "all", differs from the
                // workout's type and is not -2. With "all" no parsing happens; otherwise a
                // non-numeric activity throws NumberFormatException. Example: activity "5" skips a
                // type-3 workout, and "-2" keeps it.
                for (Workout workout: workouts) {
                    // -2 stands for any activity type
                    if (!mActiveWebGoal.getFullType().getActivity().equals("all")
                            && workout.getTypeInt() != Integer.valueOf(mActiveWebGoal.getFullType().getActivity())
                            && Integer.valueOf(mActiveWebGoal.getFullType().getActivity()) != -2) {
                        continue;
                    }

                    if (workout.getDate().before(startDate) && mActiveWebGoal.getFullType().getPeriod() != GoalFullType.Period.ALL) {
                        continue;
                    }

                    // Workouts dated after now are excluded in every period.
                    if (workout.getDate().after(today)) {
                        continue;
                    }
                    
                    if (mActiveWebGoal.getType() == MySportsGoalResponse.MySportsGoalMetricType.ACTIVITIES_TIME) {
                        value += (float) workout.getDuration();
                    } else if (mActiveWebGoal.getType() == MySportsGoalResponse.MySportsGoalMetricType.ACTIVITIES_DISTANCE) {
                        value += workout.getDistance();
                    } else {
                        value += 1.0f;
                    }
                }
            }
            
            // Stays 0 when no workout passes the filters.
            mWebGoalTrackingProgress.setCurrentValue(value);
        }
        return mWebGoalTrackingProgress;
    }

}
