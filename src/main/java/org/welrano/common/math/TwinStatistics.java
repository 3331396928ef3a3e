package org.welrano.common.math;

/**
 * Statistics over pairs of values (x, y): least-squares regression line of y over x.
 */
public class TwinStatistics {

    private int count;
    private double sumX;
    private double sumY;
    private double sumXX;
    private double sumXY;
    private double firstX;
    private boolean sameX = true;

    /** Forgets all pairs added so far */
    public void reset() {
        count = 0;
        sumX = 0;
        sumY = 0;
        sumXX = 0;
        sumXY = 0;
        sameX = true;
    }

    public void add(double x, double y) {
        if (count == 0) {
            firstX = x;
        } else if (x != firstX) {
            sameX = false;
        }
        count++;
        sumX += x;
        sumY += y;
        sumXX += x * x;
        sumXY += x * y;
    }

    /**
     * Value at x of the least-squares line through the pairs added since the last reset. When all x
     * are equal (or only one pair was added), the line is flat at the mean of y. NaN without pairs.
     */
    public double getRegressionY(double x) {
        double meanX = sumX / count;
        double meanY = sumY / count;
        double varX = sumXX - sumX * meanX;
        if (sameX || varX == 0) {
            return meanY;
        }
        double slope = (sumXY - sumX * meanY) / varX;
        return meanY + slope * (x - meanX);
    }
}
