/*
 * Plain holder for one site: its id, an array of Measurement objects and a measurement count. The
 * count is stored on its own, and neither setter updates the other, so callers keep the two in
 * step.
 */
package report.it_tester.com.modeles;

import java.util.Arrays;

public class Site {
    private Measurement[] measurements;
    private int siteId;
    /**
     * Independent of measurements.length; it stays 0 until it is set.
     */
    private int measurmentsNumber;

    public Site() {
    }

    public Site(int siteId) {
        this.siteId = siteId;
    }

    public Measurement[] getMeasurements() {
        return measurements;
    }

    public void setMeasurements(Measurement[] measurements) {
        this.measurements = measurements;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public int getMeasurmentsNumber() {
        return measurmentsNumber;
    }

    public void setMeasurmentsNumber(int measurmentsNumber) {
        this.measurmentsNumber = measurmentsNumber;
    }

    /**
     * Arrays.toString prints each Measurement's toString, or "null" if the array was never set.
     */
    @Override
    public String toString() {
        return "Site{" +
                "siteId=" + siteId +
                ", measurmentsNumber=" + measurmentsNumber +
                ", measurements=" + Arrays.toString(measurements) +
                "}";
    }
}
