/*
 * Builds a Measurement from a frame made by frame(mode, v1, v2, v3, parameter) and compares nine
 * formatted fields at once. The cases show how the mode picks the description, how the parameter
 * word picks accessories, limits and the Auto or Single flag, and where values show as over range.
 */
package report.it_tester.com.modeles;

import static org.junit.Assert.assertEquals;
import static report.it_tester.com.ReportTestSupport.frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Decoding of the instrument's frames, per group of modes. Each case reads
 * mode|description|value 1|value 2|value 3|value 4|limit|result|auto.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    /**
     * Empty getters leave empty fields between bars, so "V||230.0 V|50.0 Hz|||||" has a blank
     * description and fields 4 to 9 empty.
     */
    private static String m(int mode, float v1, float v2, float v3, int parameter) {
        Measurement m = new Measurement(frame(mode, v1, v2, v3, parameter), RuntimeEnvironment.getApplication());
        return String.join("|", m.getMode(), m.getDescription(), m.getValue1(), m.getValue2(), m.getValue3(),
                m.getValue4(), m.getLimite(), m.getResultat(), m.getAuto());
    }

    @Test
    public void voltageAcAtOrAbove30HzAndDcBelow() {
        // At 50 Hz the reading is AC and shows its frequency. 0.3 V shows as 0.0 V. 900 V at 1200
        // Hz shows ">799.9" and ">999.9 Hz". With a 0 Hz frequency the frequency field is blank,
        // while 1000 V at 5 Hz shows ">999.9" and "----".
        assertEquals("V||230.0 V|50.0 Hz|||||", m(1, 230f, 50f, 0, 0));
        assertEquals("V||0.0 V|50.0 Hz|||||", m(1, 0.3f, 50f, 0, 0));
        assertEquals("V||>799.9|>999.9 Hz|||||", m(1, 900f, 1200f, 0, 0));
        assertEquals("V||-12.5 V||||||", m(1, -12.5f, 0f, 0, 0));
        assertEquals("V||>999.9|----|||||", m(1, 1000f, 5f, 0, 0));
    }

    @Test
    public void currentFollowsTheClamp() {
        // With no clamp, the value is given in mA to three decimals, and 30 Hz shows "----".
        // Parameter 0x10 means the MN73A 200 A clamp, so 1500 becomes "1.50 A" and 300000 is over
        // range.
        assertEquals("I|No accessory|12.346 mA|----|||||", m(2, 12.3456f, 30f, 0, 0));
        assertEquals("I|MN73A clamp 200 A|0.00 A|50.0 Hz|||||", m(2, 20f, 50f, 0, 0x10));
        assertEquals("1.50 A", m(2, 1500f, 50f, 0, 0x10).split("\\|")[2]);
        assertEquals(">300.0 A", m(2, 300000f, 50f, 0, 0x10).split("\\|")[2]);
        assertEquals("I|C177 clamp 200 A|1.50 A|50.0 Hz|||||", m(2, 1500f, 50f, 0, 0x80));
        // With the 2 A clamp (0x20), 2000 reads "2.000 A" and 3000 is over range. 0x60 selects
        // Rogowski, and a 1500 Hz frequency is over range.
        assertEquals("I|MN73A clamp 2 A|0.0 mA|50.0 Hz|||||", m(2, 20f, 50f, 0, 0x20));
        assertEquals("2.000 A", m(2, 2000f, 50f, 0, 0x20).split("\\|")[2]);
        assertEquals(">3.000 A", m(2, 3000f, 50f, 0, 0x20).split("\\|")[2]);
        assertEquals("I|Rogowski|5.000 mA|>999.9 Hz|||||", m(2, 5f, 1500f, 0, 0x60));
    }

    @Test
    public void rotationResistanceAndEarth() {
        // Parameter 0x2 gives Direct rotation and 0 gives Reverse. Resistance 12345 shows as
        // "12.35 KΩ", and 100000 is over range.
        assertEquals("Phase rotation||230.1 V|229.9 V|231.0 V|Direct|||", m(3, 230.1f, 229.9f, 231f, 0x2));
        assertEquals("Reverse", m(3, 230f, 230f, 230f, 0).split("\\|")[5]);
        assertEquals("Resistance||150 Ω||||||", m(4, 150f, 0, 0, 0));
        assertEquals("12.35 KΩ", m(4, 12345f, 0, 0, 0).split("\\|")[2]);
        assertEquals(">99.99 kΩ", m(4, 100000f, 0, 0, 0).split("\\|")[2]);
        // Parameter 0x100 adds the compensation text and shows the 0.25 Ω in value 2. Without it,
        // the earth value is shown alone, and 2500 reads ">2000 Ω".
        assertEquals("Earth 3P|Compensation 0.25 Ω|45.68 Ω|0.25 Ω|||||", m(5, 45.678f, 0.25f, 0, 0x100));
        assertEquals("Earth 3P||500.0 Ω||||||", m(5, 500f, 0.25f, 0, 0));
        assertEquals("Earth 3P||99.50 Ω||||||", m(5, 99.5f, 0, 0, 0));
        assertEquals("Earth 3P||999.5 Ω||||||", m(5, 999.5f, 0, 0, 0));
        assertEquals(">2000 Ω", m(5, 2500f, 0, 0, 0).split("\\|")[2]);
    }

    @Test
    public void loopsWithAndWithoutCompensation() {
        // Parameter 0x2300 gives UL 50 V, Auto and the compensation. 10000 Ω and 1000 A show as
        // over range. Mode 7 with 0x104 is Zline.
        Measurement noTrip = new Measurement(frame(6, 120f, 1.9f, 0.25f, 0x2300), RuntimeEnvironment.getApplication());
        assertEquals("UL = 50V", noTrip.getUl());
        assertEquals("Zloop no trip|Compensation 0.25 Ω|120 Ω|1.9 A|0.25 Ω||||Auto", m(6, 120f, 1.9f, 0.25f, 0x2300));
        assertEquals("Zloop no trip||>9999 Ω|>999 A|||||Single", m(6, 10000f, 1000f, 0.25f, 0));
        assertEquals("Zloop trip||0.5 Ω|460.0 A|||||Single", m(7, 0.5f, 460f, 0, 0));
        assertEquals("Zline|Compensation 0.1 Ω|>999.9 Ω|>9999 A|0.1 Ω||||Single", m(7, 1000f, 20000f, 0.1f, 0x104));
    }

    @Test
    public void continuityAgainstItsThreshold() {
        // Value 3 is subtracted even without the compensation flag: 1.8 − 0.3 gives 1.50 Ω. That
        // fails the 1 Ω threshold, but passes the 2 Ω one chosen by 0x8100, and exactly 1.00 Ω at
        // 1 Ω passes.
        assertEquals("Continuity||1.50 Ω||||1Ω|FAIL|", m(8, 1.8f, 0, 0.3f, 0));
        assertEquals("Continuity|Compensation 0.3 Ω|1.50 Ω||||2Ω|OK|", m(8, 1.8f, 0, 0.3f, 0x8100));
        assertEquals("Continuity||1.00 Ω||||1Ω|OK|", m(8, 1f, 0, 0, 0));
        assertEquals(">9.99 Ω", m(8, 12f, 0, 0, 0).split("\\|")[2]);
    }

    @Test
    public void insulationWithNfcOrCeiLimits() {
        // 0x421 gives 500 VDC with a 500 kΩ limit. 0x40 gives 250 VDC with 0.5 MΩ, so 0.30 MΩ
        // fails. 0x2841 gives 1000 VDC with Auto, and 0x401 has neither a limit nor a result.
        assertEquals("Insulation|500VDC|250.0 MΩ|500.0 V|||500 kΩ|OK|Single", m(9, 500f, 250f, 0, 0x421));
        assertEquals("Insulation|250VDC|0.30 MΩ|250.0 V|||0.5 MΩ|FAIL|Single", m(9, 250f, 0.3f, 0, 0x40));
        assertEquals("Insulation|1000VDC|>999.9 MΩ|1100 V|||1 MΩ|OK|Auto", m(9, 1100f, 1200f, 0, 0x2841));
        assertEquals("Insulation|500VDC|50.00 MΩ|500.0 V|||||Single", m(9, 500f, 50f, 0, 0x401));
    }

    @Test
    public void rcdNoTripTripPulseAndRamp() {
        // 0x102D reads as AC, 100 mA x 5, SIN- with a 40 ms limit, and 25.5 ms passes. Parameter 0
        // gives A, 30 mA x 1 and SIN+, and a zero time shows "--" and fails.
        assertEquals("RCD no trip|||25.3 V||||OK|Single", m(10, 25.3f, 0, 0, 0x1));
        assertEquals("RCD trip pulse|AC|25.5 ms|230.0 V|100mA x 5|SIN-|40 ms|OK|Single", m(11, 230f, 0, 25.5f, 0x102D));
        assertEquals("RCD trip pulse|A|--|230.0 V|30mA x 1|SIN+|300 ms|FAIL|Single", m(11, 230f, 0, 0, 0));
        assertEquals(">300 ms", m(11, 230f, 0, 400f, 0).split("\\|")[2]);
        // Ramp: 0.045 A shows as 45.0 mA. Parameter 0x1 passes it, while 0x4 shows ">30 mA" and
        // fails. 0.025 A under 0x4 shows plainly as 25.0 mA.
        assertEquals("RCD ramp|A|230.0 V|45.0 mA||SIN+|30 mA|OK|Single", m(12, 230f, 0.045f, 0, 0x1));
        assertEquals("RCD ramp|AC|230.0 V|>30 mA||SIN+|30 mA|FAIL|Single", m(12, 230f, 0.045f, 0, 0x4));
        assertEquals("25.0 mA", m(12, 230f, 0.025f, 0, 0x4).split("\\|")[3]);
    }
}
