package com.obsatro.ble.model;

import com.google.common.primitives.UnsignedInteger;

import java.io.Serializable;

/**
 * Same shape as StepBucketFile but a separate type with its own state enum.
 */
public class WorkoutFile implements Serializable {

  /**
   * Creation serial version id.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Package-private, so classes in this package can set these without the setters.
   */
  String mLocalPath;
  UnsignedInteger mFileNumber;
  WorkoutState mWorkoutState;
  int mProgress;

  public WorkoutFile(UnsignedInteger fileNumber) {
    this.mFileNumber = fileNumber;
    this.mWorkoutState = WorkoutState.ON_WATCH;
    this.mProgress = 0;
  }

  public UnsignedInteger getFileNumber() {
    return mFileNumber;
  }

  public WorkoutState getWorkoutState() {
    return mWorkoutState;
  }

  public int getProgress() {
    return mProgress;
  }

  /**
   * Sets the current workout state of this workout.
   *
   * @param workoutState The workout state of this workout
   */
  public void setWorkoutState(WorkoutState workoutState) {
    this.mWorkoutState = workoutState;
  }

  /**
   * Gets the local path where this workout was stored.
   *
   * @return The local path or null if the workout hasnt been downloaded yet.
   */
  public String getLocalPath() {
    return mLocalPath;
  }

  /**
   * Sets the local path where we stored the workout.
   *
   * @param localPath The workout local storage path
   */
  public void setLocalPath(String localPath) {
    this.mLocalPath = localPath;
  }

  /**
   * Sets the progress of the workout download progress.
   *
   * @param progress The progress value
   */
  public void setProgress(int progress) {
    // Stored as given; no range check is applied.
    this.mProgress = progress;
  }

  /**
   * Constants are stored by name when serialized, so renaming one breaks stored instances.
   */
  public enum WorkoutState {ON_WATCH, DOWNLOADING, DELETING, ON_PHONE}
}
