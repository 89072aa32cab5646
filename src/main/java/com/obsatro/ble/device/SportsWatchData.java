/*
 * Holds process-wide static state for a watch sync session. This covers lists of workout and step
 * bucket files taken from the watch, plus counters of how many were read from the watch and sent
 * to the server, measured against totals expected at the start. init republishes the saved watch
 * details as sticky EventBus events and creates the two lists, so it must run before any add,
 * remove or clear call, since those use the lists directly. The completion checks compare summed
 * counters with summed initial counts. Manifest counts, the preference flag and golf progress are
 * stored separately and do not affect those checks.
 */
package com.obsatro.ble.device;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.ephemeris.EphemerisProgressEvent;
import com.obsatro.ble.model.StepBucketFile;
import com.obsatro.ble.model.WorkoutFile;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * This class will be used to save all relevant TomTom watch variables between the states, or
 * processes, of a watch.
 */
public class SportsWatchData {

  /**
   * Only written by setPreferenceFinished and read by isPreferenceFinished; nothing else in this
   * class touches it.
   */
  private static boolean sPreferencesFinished;

  /**
   * Stored exactly as given, with no range check.
   */
  private static int sGolfCourseUpdateProgress;

  //region Step Buckets / Workouts
  private final static String TAG = SportsWatchData.class.getSimpleName();
  /**
   * Replaced with a new empty list on every init; add, remove and clear calls dereference it, so
   * they require init to have run first.
   */
  private static ArrayList<WorkoutFile> sWorkoutList;
  private static ArrayList<StepBucketFile> sStepBucketList;
  /**
   * Expected totals set by callers before a transfer; both completion checks add the workout and
   * step bucket totals together.
   */
  private static int sWorkoutListInitialCount;
  private static int sStepBucketListInitialCount;
  private static int sCurrentWorkoutCountFromWatch;
  private static int sCurrentStepBucketCountFromWatch;
  /**
   * Unlike the from-watch counters, these can also be decremented, and no bound is checked in
   * either direction.
   */
  private static int sCurrentWorkoutCountToServer;
  private static int sCurrentStepBucketCountToServer;
  /**
   * Not part of either completion check; they are reset only by resetManifestableFilesCount.
   */
  private static int sManifestListInitialCount;
  private static int sCurrentManifestListCount;
  //endregion

  //region GETTERS & SETTERS
  protected SportsWatchData() {
  }

  /**
   * Ensures that the watch details are set correctly so that other modules can use these values.
   */
  public static void init(){
    // Null when no watch information has been saved, in which case nothing is posted below.
    DeviceInformationObject devInfObj = BleSharedPreferences.getCurrentWatchDeviceInformation();

    // Only set the saved values it there is a saved watch device.
    if(BleSharedPreferences.getCurrentWatchAddress() != null && devInfObj != null) {
      // Sticky posts keep the latest event, so subscribers that register after init still receive
      // the saved watch details.
      EventBus.getDefault().postSticky(devInfObj);

      WatchDevice.WatchDeviceType type = devInfObj.getWatchDeviceType();
      EventBus.getDefault().postSticky(type);
      // Removes any ephemeris progress left from an earlier session, so new subscribers do not
      // receive it as current.
      EventBus.getDefault().removeStickyEvent(EphemerisProgressEvent.class);
      // Golf course update state starts at NO_UPDATES whenever a saved watch is restored.
      EventBus.getDefault().postSticky(GolfWatchHandler.GolfWatchCourseUpdateState.NO_UPDATES);

      // Add watch information to crashlytics
      Logger.setCrashlyticsString("WatchDeviceType", type.name());
    }
    // Todo: Create the other variables on initial init so that they do not become null
    sWorkoutList = new ArrayList<>();
    // Runs whether or not a watch is saved, discarding earlier list entries; counters and initial
    // counts are not reset here.
    sStepBucketList = new ArrayList<>();
  }

  public static ArrayList<WorkoutFile> getWorkoutList() {
    // Taken from the latest sticky BleDeviceConnectionStateChanged; if none has been posted yet,
    // the device counts as disconnected.
    BleDevice.BleDeviceConnectionState currentState;
    //Get the last know state of the device
    BleDevice.BleDeviceConnectionStateChanged stickyEvent =
        EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
    if (stickyEvent != null) {
      currentState = stickyEvent.newState;
    } else {
      currentState = BleDevice.BleDeviceConnectionState.DISCONNECTED;
    }
    // When disconnected, a new empty list is returned; otherwise the shared list itself is
    // returned, so caller changes alter this class's state.
    return currentState == BleDevice.BleDeviceConnectionState.DISCONNECTED ?
           new ArrayList<WorkoutFile>(0) : sWorkoutList;
  }

  public static void setWorkoutListInitialCount(int count){
    sWorkoutListInitialCount = count;
  }

  public static int getWorkoutListInitialCount(){
    return sWorkoutListInitialCount;
  }

  public static void incrementCurrentWorkoutCountFromWatch(){
    sCurrentWorkoutCountFromWatch++;
  }

  public static int getCurrentWorkoutCountFromWatch(){
    return sCurrentWorkoutCountFromWatch;
  }

  public static void incrementCurrentStepBucketCountFromWatch(){
    sCurrentStepBucketCountFromWatch++;
  }

  public static int getCurrentStepBucketCountFromWatch(){
    return sCurrentStepBucketCountFromWatch;
  }

  public static void incrementCurrentWorkoutCountToServer(){
    sCurrentWorkoutCountToServer++;
  }

  public static void incrementCurrentStepBucketCountToServer(){
    sCurrentStepBucketCountToServer++;
  }

  public static void setManifestableListInitialCount(int count){
    sManifestListInitialCount = count;
  }

  public static int getManifestableListInitialCount(){
    return sManifestListInitialCount;
  }

  public static void incrementCurrentManifestableCountFromWatch(){
    sCurrentManifestListCount++;
  }

  public static int getCurrentManifestableCountFromWatch() {
    return sCurrentManifestListCount;
  }

  public static void decrementCurrentWorkoutCountToServer() {
    sCurrentWorkoutCountToServer--;
  }

  public static void decrementCurrentStepBucketCountToServer(){
    sCurrentStepBucketCountToServer--;
  }

  /**
   * Example: initial counts of 3 workouts and 2 buckets need a counter sum of exactly 5. Four
   * workouts plus one bucket also passes, because only sums are compared, and a sum of 6 returns
   * false.
   */
  public static boolean isTransferFromWatchComplete(){
    return sCurrentStepBucketCountFromWatch + sCurrentWorkoutCountFromWatch ==
           sStepBucketListInitialCount + sWorkoutListInitialCount;
  }

  public static int getCurrentTransferFromWatch(){
    return sCurrentStepBucketCountFromWatch + sCurrentWorkoutCountFromWatch;
  }

  public static int getCurrentTransferToServer(){
    return sCurrentStepBucketCountToServer + sCurrentWorkoutCountToServer;
  }

  /**
   * Uses the same totals and exact equality as the from-watch check, but applies them to the
   * server counters.
   */
  public static boolean isTransferToServerComplete() {
    return sCurrentStepBucketCountToServer + sCurrentWorkoutCountToServer ==
           sStepBucketListInitialCount + sWorkoutListInitialCount;
  }

  public static void setStepBucketListInitialCount(int count){
    sStepBucketListInitialCount = count;
  }

  public static int getStepBucketListInitialCount(){
    return sStepBucketListInitialCount;
  }

  public static void addWorkout(WorkoutFile workoutFile) {
    sWorkoutList.add(workoutFile);
  }

  public static void addStepBucket(StepBucketFile stepBucketFile) {
    sStepBucketList.add(stepBucketFile);
  }

  /**
   * Removes the first element equal to the argument and returns false if there is no such element.
   */
  public static Boolean removeWorkout(WorkoutFile workoutFile) {
    return sWorkoutList.remove(workoutFile);
  }

  public static Boolean removeStepBucket(StepBucketFile stepBucket){
    return sStepBucketList.remove(stepBucket);
  }

  /**
   * Resets only workout state. The step bucket list and counters stay as they are, so the
   * completion checks then depend on the step bucket figures alone.
   */
  public static void clearWorkoutList(){
    sWorkoutList.clear();
    sWorkoutListInitialCount = 0;
    sCurrentWorkoutCountFromWatch = 0;
    sCurrentWorkoutCountToServer = 0;
  }

  public static void clearStepBucketList() {
    sStepBucketList.clear();
    sStepBucketListInitialCount = 0;
    sCurrentStepBucketCountFromWatch = 0;
    sCurrentStepBucketCountToServer = 0;
  }

  /**
   * Neither clear method resets these, so they must be reset here on their own.
   */
  public static void resetManifestableFilesCount() {
    sManifestListInitialCount = 0;
    sCurrentManifestListCount = 0;
  }

  public static void setPreferenceFinished(boolean finished) {
    sPreferencesFinished = finished;
  }

  public static boolean isPreferenceFinished() {
    return sPreferencesFinished;
  }

  public static void setGolfCourseUpdateProgress(int golfCourseUpdateProgress) {
    sGolfCourseUpdateProgress = golfCourseUpdateProgress;
  }

  public static int getGolfCourseUpdateProgress() {
    return sGolfCourseUpdateProgress;
  }
  //endregion
}
