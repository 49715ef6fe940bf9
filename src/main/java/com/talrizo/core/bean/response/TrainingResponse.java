/*
 * Answers a finished or skipped daily with the id of the saved training, a TrainingStat and a
 * length. No unit is stated for length, and trainingStat stays null until set.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.TrainingStat;

/**
 * The answer to a finished or skipped daily.
 */
public class TrainingResponse extends ResultUtils {

    private long userTrainingId;
    private TrainingStat trainingStat;
    private long length;

    public long getUserTrainingId() {
        return userTrainingId;
    }

    public void setUserTrainingId(long userTrainingId) {
        this.userTrainingId = userTrainingId;
    }

    public TrainingStat getTrainingStat() {
        return trainingStat;
    }

    public void setTrainingStat(TrainingStat trainingStat) {
        this.trainingStat = trainingStat;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
