/*
 * Decodes one binary measurement frame from a tester into display strings, choosing the decoding
 * by the mode code in bytes 0-1. The constructor hands the frame to parseFrameToMesurement. That
 * method reads up to three big-endian floats through RetrieveValue1/2/3 and a 16-bit parameter
 * code from bytes 14-15, then runs the switch branch for that mode. Each branch formats its
 * numbers against range cut-offs and fills value1..value4, description, limit, result and option
 * fields. The Retrieve* helpers turn single bits or small bit groups of the parameter code into
 * labels, mostly Android string resources. The same bit can mean different things in different
 * modes, so each helper is only meaningful for the modes that call it, and nothing is reset
 * between parses.
 */
package report.it_tester.com.modeles;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;

import report.it_tester.com.Modbus_Interface.ArrayUtils;
import report.it_tester.com.R;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.FloatNumberUtils;

/**
 * Holds the decoded, display-ready text of one measurement. Every field starts as an empty string,
 * and compensation as false; only the fields written by the frame's mode change.
 */
public class Measurement {

    /**
     * Logger tagged with this class, used for the frame dumps and per-step traces in the parser.
     */
    private static final A0659Log Log = new A0659Log(Measurement.class);

    /**
     * Mode label: the literal "V" or "I" for modes 1 and 2, otherwise a localized resource string.
     */
    private String mode = "";
    private String description = "";
    /**
     * value1 to value4 are positional display slots whose meaning depends on mode. For insulation,
     * value1 is the resistance and value2 the test voltage. For rotation, value1 to value3 are
     * three voltages and value4 the direction.
     */
    private String value1 = "";
    private String value2 = "";
    private String value3 = "";
    private String value4 = "";
    /**
     * Pass threshold as display text, e.g. "1Ω" for continuity or "300 ms" for a pulse RCD test.
     */
    private String Limite = "";
    /**
     * Either "OK" or the localized KO string; left empty by modes that never set it.
     */
    private String resultat = "";
    private String sens = "";
    private String typeRCD = "";
    private String formeDOnde = "";
    private String iDeltaN = "";
    /**
     * Boxed flag set from bit 8 of the parameter code by the modes that support lead compensation.
     */
    private Boolean compensation = false;
    private String ul = "";
    /**
     * Insulation test-voltage position such as "500V"; it also selects the limit in mode 9.
     */
    private String positionMΩ = "";
    private String courantDeTest = "";
    private String auto = "";

    /**
     * Parses immediately. A frame shorter than 16 bytes makes construction throw
     * ArrayIndexOutOfBoundsException, and a null frame throws NullPointerException at the first
     * index.
     */
    public Measurement(byte[] MyByteArray, Context context) {

        parseFrameToMesurement(MyByteArray, context);
    }


    /**
     * Decodes the frame into this object's fields. The layout used is: bytes 0-1 mode code, 2-5
     * value1, 6-9 value2, 10-13 value3, 14-15 parameter code, all big-endian. It is public and
     * does not reset anything, so calling it again overwrites only the fields the new mode writes
     * and leaves the others from the earlier frame.
     */
    public void parseFrameToMesurement(byte[] MyByteArray, Context context) {
        int modecode;
        int typeconnector;
        Log.d("parseFrameToMesurement:: Measurements  value::" + Arrays.toString(MyByteArray));
        //extract info from trame
        byte[] ModeCodebyteArray = new byte[]{0, 0, MyByteArray[0], MyByteArray[1],};
        // Two zero bytes in front make a 4-byte big-endian int, so the code reads as unsigned
        // 0..65535; bytes {0x00, 0x05} give 5, the earth 3P case.
        ByteBuffer wrappedMC = ByteBuffer.wrap(ModeCodebyteArray);
        modecode = wrappedMC.getInt();

        // Same padding for the parameter code in bytes 14-15. For example, 0x2101 has bit 0 (OK),
        // bit 8 (compensation) and bit 13 (auto) set.
        byte[] TypeCodebyteArray = new byte[]{0, 0, MyByteArray[14], MyByteArray[15]};
        ByteBuffer wrappedTC = ByteBuffer.wrap(TypeCodebyteArray);
        typeconnector = wrappedTC.getInt();

        Log.d("parseFrameToMesurement:: modecode::" + modecode + " parameterCode:: " + typeconnector);



        // Any mode code outside 1..12 reaches default and changes no field.
        switch (modecode) {
            case 1:
            
                //Vac/Vdc mode
            
                setMode("V");
                // Frequency picks the reading. At 30 Hz or more the voltage is treated as AC and
                // capped above 800. Below 30 Hz it is a signed DC value with a ±999.9 range.
                // Example: 50 Hz and 230.4 give 230.4 with 1 decimal; 12 Hz and -12.3 give the
                // signed value formatted.
                float valueVoltageAC = RetrieveValue1(MyByteArray);
                float valueFrequency = RetrieveValue2(MyByteArray);
                String resultVoltageAC = "";
                String resultFrequency = "";
                // A NaN frequency fails both the >= 30 and the < 30 test, leaving both result
                // strings empty.
                if (valueFrequency >= 30) {
                    // This is a separate if, not an else-if. The next test is false for values
                    // under 0.5, so "0.0 V" is not overwritten.
                    if (valueVoltageAC < 0.5) {
                        //case <0.5 V, "0.0 V"
                        resultVoltageAC = "0.0 " + "V";
                    }
                    if (valueVoltageAC >= 0.5 && valueVoltageAC <= 800) {
                        resultVoltageAC = FloatNumberUtils.formatTensionACDC(valueVoltageAC, 1, "V");
                    } else if (valueVoltageAC > 800) {
                        resultVoltageAC = ">799.9";
                    }
                } else if (valueFrequency < 30) {
                    // The zero band is asymmetric: -0.6 < v <= 0.5 shows "0.0 V", so -0.55 reads
                    // as zero while -0.6 is printed.
                    if (valueVoltageAC > -0.6 && valueVoltageAC <= 0.5) {
                        resultVoltageAC = "0.0 " + "V";
                    } else if ((valueVoltageAC > -999.9 && valueVoltageAC <= -0.6) || (valueVoltageAC > 0.5 && valueVoltageAC < 999.9)) {
                        resultVoltageAC = FloatNumberUtils.formatTensionACDC(valueVoltageAC, 1, "V");
                    } else if (valueVoltageAC >= 999.9) {
                        resultVoltageAC = ">999.9";
                    } else if (valueVoltageAC <= -999.9) {
                        resultVoltageAC = ">-999.9";
                    }
                }
                // Below 0.1 Hz no branch matches and the frequency text stays empty; from 0.1 up
                // to just under 30 Hz it shows "----".
                if (valueFrequency >= 0.1 && valueFrequency < 30) {
                    resultFrequency = "----";
                } else if (valueFrequency >= 30 && valueFrequency <= 999.9) {
                    resultFrequency = FloatNumberUtils.formatTensionACDC(valueFrequency, 1, "Hz");
                } else if (valueFrequency > 999.9) {
                    resultFrequency = ">999.9 Hz";
                }

                setValue1(resultVoltageAC);
                setValue2(resultFrequency);
                // The value 2 field is Fréquency
                break;
            case 2:
                //I AC/DC mode
           

                setMode("I");
                // The clamp label decides how the raw current, treated as mA, is scaled. The
                // equals tests against resource strings match because RetrievePinceName returns
                // those same resource strings.
                String typePince = RetrievePinceName(typeconnector, context);
                float valueCur = RetrieveValue1(MyByteArray);
                float valueFre = RetrieveValue2(MyByteArray);
                String resulCur = "";
                String resulFre = "";
                if (typePince.equals(context.getString(R.string.absence_accessoire))) {
                    resulCur = FloatNumberUtils.formatTensionACDC(valueCur, 3, "mA");
                } else if (typePince.equals(context.getString(R.string.pince_mn73a_200_a)) || typePince.equals(context.getString(R.string.pince_c177_200a))) {
                    // For the 200 A clamps, below 40 shows zero amps. Example: 45000 becomes 45
                    // with 2 decimals in A, 150000 becomes 150 with 1 decimal, and 300000 or more
                    // is capped.
                    if (valueCur < 40) {
                        resulCur = "0.00 " + "A";
                    } else if (valueCur >= 40 && valueCur <= 99990) {
                        resulCur =  FloatNumberUtils.formatTensionACDC((valueCur/1000), 2, "A") ;
                    } else if (valueCur > 99990 && valueCur < 300000) {
                        resulCur = FloatNumberUtils.formatTensionACDC((valueCur/1000), 1, "A");
                    } else if (valueCur >= 300000) {
                        resulCur = ">300.0 A";
                    }
                } else if (typePince.equals(context.getString(R.string.pince_mn73a_2a))) {
                    // For the 2 A clamp, values up to 1000 stay in mA with 1 decimal, e.g. 850.
                    // Above that they are divided by 1000, e.g. 1500 becomes 1.5 with 3 decimals
                    // in A.
                    if (valueCur < 40) {
                        resulCur = "0.0 " + "mA";
                    } else if (valueCur >= 40 && valueCur <= 1000) {
                        resulCur = FloatNumberUtils.formatTensionACDC(valueCur, 1, "mA");
                    } else if (valueCur > 1000 && valueCur < 3000) {
                        resulCur = FloatNumberUtils.formatTensionACDC((valueCur/1000), 3, "A");
                    } else if (valueCur >= 3000) {
                        resulCur = ">3.000 A";
                    }
                } else {
                    // Any other label, including the empty one for an unmatched index, falls back
                    // to the raw value in mA with 3 decimals.
                    resulCur = FloatNumberUtils.formatTensionACDC(valueCur, 3, "mA");
                }
                // At or below 30 Hz the frequency shows "----"; a NaN frequency matches no branch
                // and leaves it empty.
                if (valueFre <= 30) {
                    resulFre = "----";
                } else if (valueFre > 30 && valueFre <= 999.9) {
                    resulFre = FloatNumberUtils.formatTensionACDC(valueFre, 1, "Hz");
                } else if (valueFre > 999.9) {
                    resulFre = ">999.9 Hz";
                }
                setValue1(resulCur);
                setValue2(resulFre);
                setDescription(typePince);
                break;

            case 3:
                // rotation case
                setMode(context.getString(R.string.rotation));
                // Three voltages from value1..value3, each with 1 decimal, plus the phase
                // direction from bit 1 of the parameter code in value4.
                String valueRot1 = FloatNumberUtils.formatTensionACDC(RetrieveValue1(MyByteArray), 1, "V");
                String valueRot2 = FloatNumberUtils.formatTensionACDC(RetrieveValue2(MyByteArray), 1, "V");
                String valueRot3 = FloatNumberUtils.formatTensionACDC(RetrieveValue3(MyByteArray), 1, "V");
                setValue1(valueRot1);
                setValue2(valueRot2);
                setValue3(valueRot3);
                setValue4(RetrieveSense(typeconnector, context));
                break;

            case 4:
                //Resistence case
                setMode(context.getString(R.string.resistance));
                float valueResistance = RetrieveValue1(MyByteArray);
                String resulResistence = "";
                // Below 10000 the value is shown in Ω with no decimals. From 10000 it switches to
                // kΩ, so 12345 becomes 12.345 before formatting to 2 decimals.
                if (valueResistance < 10000) {
                    resulResistence = FloatNumberUtils.formatTensionACDC(valueResistance, 0, "Ω");
                }
                // A NaN reading fails every test in this case and leaves the resistance text
                // empty.
                if ((valueResistance >= 10000) && (valueResistance <= 99999)) {
                    resulResistence = FloatNumberUtils.formatTensionACDC((valueResistance/1000), 2, "KΩ");
                } else if (valueResistance > 99999) {
                    resulResistence = ">99.99 kΩ";
                }
                setValue1(resulResistence);
                break;
            case 5:
                //case Terre 3P
                setMode(context.getString(R.string.terre_3p));
                float valueTerre3P = RetrieveValue1(MyByteArray);
                String resulTerre3P = "";
                // Fewer decimals are kept as the value grows: 2 below 100, 1 from 100 below 1000,
                // and none from 1000 to 2000.
                if (valueTerre3P < 100) {
                    resulTerre3P = FloatNumberUtils.formatTensionACDC(valueTerre3P, 2, "Ω");
                }
                if ((valueTerre3P >= 100) && (valueTerre3P < 1000)) {
                    resulTerre3P = FloatNumberUtils.formatTensionACDC(valueTerre3P, 1, "Ω");
                }
                if ((valueTerre3P >= 1000) && (valueTerre3P <= 2000)) {
                    resulTerre3P = FloatNumberUtils.formatTensionACDC(valueTerre3P, 0, "Ω");
                } else if (valueTerre3P > 2000) {
                    resulTerre3P = ">2000 Ω";
                }
                setValue1(resulTerre3P);
                // Compensation (bit 8) adds value2 as the lead resistance with 2 decimals. It is
                // shown both in value2 and after the localized compensation label in description.
                setCompensation(RetrieveCompensation(typeconnector));
                if (getCompensation()) {
                    String valueToCompensation = FloatNumberUtils.formatTensionACDC(RetrieveValue2(MyByteArray), 2, "Ω");

                    setValue2(valueToCompensation);
                    setDescription(context.getString(R.string.compensation) + " " + valueToCompensation);
                }

                break;
            case 6:
                //case Loop no trip

                setMode(context.getString(R.string.zloop_no_trip));

                // Loop impedance is shown in whole ohms up to 9999 and capped above; a NaN reading
                // leaves value1 empty.
                float valueLoopNoTrip = RetrieveValue1(MyByteArray);
                Log.d("Measurement::valueLoopNoTrip::" + valueLoopNoTrip);
                String resultValueLoopNoTrip = "";
                if (valueLoopNoTrip <= 9999) {
                    resultValueLoopNoTrip = FloatNumberUtils.formatTensionACDC(valueLoopNoTrip, 0, "Ω");
                } else if (valueLoopNoTrip > 9999) {
                    resultValueLoopNoTrip = ">9999 Ω";
                }
                Log.d("Measurement::resultValueLoopNoTrip::" + resultValueLoopNoTrip);
                setValue1(resultValueLoopNoTrip);
                float valueIkLoopNoTrip = RetrieveValue2(MyByteArray);
                Log.d("Measurement::valueIkLoopNoTrip::" + valueIkLoopNoTrip);
                String resultValueIkLoopNoTrip = "";
                // The else also catches NaN, since NaN <= 999 is false, so an unreadable value
                // shows ">999 A".
                if (valueIkLoopNoTrip <= 999) {
                    resultValueIkLoopNoTrip = FloatNumberUtils.formatTensionACDC(valueIkLoopNoTrip, 1, "A");
                } else {
                    resultValueIkLoopNoTrip = ">999 A";
                }
                Log.d("Measurement::resultValueIkLoopNoTrip::" + resultValueIkLoopNoTrip);
                setValue2(resultValueIkLoopNoTrip);
                // UL comes from bit 9 and auto/single from bit 13; both are read from the same
                // parameter code.
                setUl(RetrieveUL(typeconnector));
                Log.d("Measurement::UL::" + getUl());


                setCompensation(RetrieveCompensation(typeconnector));
                Log.d("Measurement::Compensation::" + getCompensation());
                if (getCompensation()) {
                    // With compensation, value3 is appended as Java's default float text rather
                    // than through formatTensionACDC, e.g. 0.25f gives "0.25 Ω". The bytes are
                    // decoded again for description.
                    setValue3(RetrieveValue3(MyByteArray) + " Ω");
                    Log.d("Measurement::value 3::" + getValue3());
                    setDescription(context.getString(R.string.compensation) + " " + RetrieveValue3(MyByteArray) + " Ω");

                    Log.d("Measurement::Description::" + getDescription());
                }
                setAuto(RetrieveAuto(typeconnector, context));
                Log.d("Measurement::Auto::" + getAuto());
                break;
            case 7:
                //zloop with trip, or zline depending on the parameter code

                setMode(setZloopMode(typeconnector, context));
                float valuezloop = RetrieveValue1(MyByteArray);
                String resultValueZZloop = "";
                if (valuezloop <= 999.9) {
                    resultValueZZloop = FloatNumberUtils.formatTensionACDC(valuezloop, 1, "Ω");
                } else if (valuezloop > 999.9) {
                    resultValueZZloop = ">999.9 Ω";
                }
                setValue1(resultValueZZloop);
                float valueIkLoopTrip = RetrieveValue2(MyByteArray);
                String resultValueIkLoopTrip = "";
                // Ik is capped above 9999 A here. As in mode 6, the else also takes NaN.
                if (valueIkLoopTrip <= 9999) {
                    resultValueIkLoopTrip = FloatNumberUtils.formatTensionACDC(valueIkLoopTrip, 1, "A");
                } else {
                    resultValueIkLoopTrip = ">9999 A";
                }
                Log.d("Measurement::resultValueIkLoopTrip::" + resultValueIkLoopTrip);
                setValue2(resultValueIkLoopTrip);
                setCompensation(RetrieveCompensation(typeconnector));
                if (getCompensation()) {
                    setValue3(RetrieveValue3(MyByteArray) + " Ω");
                    setDescription(context.getString(R.string.compensation) + " " + RetrieveValue3(MyByteArray) + " Ω");
                }
                setAuto(RetrieveAuto(typeconnector, context));
                break;
            case 8:
                setMode(context.getString(R.string.continuite));
                //Continuity case, value 1 minus the compensation value 3
                float valueConti = RetrieveValue1(MyByteArray) - RetrieveValue3(MyByteArray);
                String resultValueConti = "";
                if (valueConti <= 9.99) {
                    resultValueConti = FloatNumberUtils.formatTensionACDC(valueConti, 2, "Ω");
                } else if (valueConti > 9.99) {
                    resultValueConti = ">9.99 Ω";
                }
                setValue1(resultValueConti);
                setCompensation(RetrieveCompensation(typeconnector));
                if (getCompensation()) {
                    setDescription(context.getString(R.string.compensation) + " " + RetrieveValue3(MyByteArray) + " Ω");
                }
                // Bit 15 sets the threshold text, "1Ω" or "2Ω".
                setLimite(RetrieveSeuilContinuite(typeconnector));
                // The threshold number is the text before "Ω", so "2Ω" parses to 2.0. The pass
                // decision is computed from the reading and does not use bit 0. Example: 1.10
                // against 1.0 gives KO, while exactly 1.0 gives OK.
                float asseilValueSeuilConti = Float.parseFloat(RetrieveSeuilContinuite(typeconnector).substring(0, RetrieveSeuilContinuite(typeconnector).indexOf("Ω")));
                if (valueConti > asseilValueSeuilConti) {
                    setResultat(context.getString(R.string._KO));
                } else {
                    setResultat("OK");
                }
                break;
            case 9:
                setMode(context.getString(R.string.isolement));
                // Insulation reads value2 as the resistance in MΩ and value1 as the test voltage.
                // It then stores them crosswise: resistance into value1, voltage into value2.
                float valueIsolenment = RetrieveValue2(MyByteArray);
                String resultValueIsolenment = "";
                // Decimals shrink with size: 45.678 keeps 2 decimals, 250.5 keeps 1, and anything
                // above 999.9 is capped.
                if (valueIsolenment <= 99.99) {
                    resultValueIsolenment = FloatNumberUtils.formatTensionACDC(valueIsolenment, 2, "MΩ");
                } else if (valueIsolenment <= 999.9) {
                    resultValueIsolenment = FloatNumberUtils.formatTensionACDC(valueIsolenment, 1, "MΩ");
                } else if (valueIsolenment > 999.9) {
                    resultValueIsolenment = ">999.9 MΩ";
                }
                float valueVoltageIso = RetrieveValue1(MyByteArray);
                String resultValueVolIso = "";
                // Voltages up to 999.9 keep 1 decimal and up to 1250 none, so 1000.4 shows with 0
                // decimals.
                if (valueVoltageIso <= 999.9) {
                    resultValueVolIso = FloatNumberUtils.formatTensionACDC(valueVoltageIso, 1, "V");
                } else if (valueVoltageIso > 999.9 && valueVoltageIso <= 1250) {
                    resultValueVolIso = FloatNumberUtils.formatTensionACDC(valueVoltageIso, 0, "V");
                } else if (valueVoltageIso > 1250) {
                    resultValueVolIso = ">1250 V";
                }
                setValue1(resultValueIsolenment);
                setValue2(resultValueVolIso);
                // Bits 10-11 give the position: 01 gives "500V", so description reads "500VDC". A
                // value of 3 gives an empty position and description "DC".
                setPositionMΩ(RetrievePositionMΩ(typeconnector));
                setDescription(getPositionMΩ() + "DC");
                setAuto(RetrieveAuto(typeconnector, context));
                // Bits 5-6 select the standard. Only NFC or CEI copy the bit-0 result, so with OFF
                // or the unmapped value 3, resultat keeps its previous text.
                if ((RetrieveOFFNFCCEI(typeconnector).equals("NFC")) || (RetrieveOFFNFCCEI(typeconnector).equals("CEI")))
                    setResultat(RetrieveResult(typeconnector,context));
                // Limit depends on standard and position, e.g. NFC at 500V gives "500 kΩ" and CEI
                // at 250V gives "0.5 MΩ". An empty position sets no limit.
                if (RetrieveOFFNFCCEI(typeconnector).equals("NFC")) {
                    if (getPositionMΩ().equals("250V"))
                        setLimite("250 kΩ");
                    if (getPositionMΩ().equals("500V"))
                        setLimite("500 kΩ");
                    if (getPositionMΩ().equals("1000V"))
                        setLimite("1 MΩ");
                }
                if (RetrieveOFFNFCCEI(typeconnector).equals("CEI")) {
                    if (getPositionMΩ().equals("250V"))
                        setLimite("0.5 MΩ");
                    if (getPositionMΩ().equals("500V"))
                        setLimite("1 MΩ");
                    if (getPositionMΩ().equals("1000V"))
                        setLimite("1 MΩ");
                }
                break;
            case 10:
                setMode(context.getString(R.string.rcd_no_trip));
                // The voltage reading goes to value2, capped above 999.9; value1 and value3 are
                // not written in this mode.
                float valueRcd = RetrieveValue1(MyByteArray);
                String resultValueRcd = "";
                if (valueRcd <= 999.9) {
                    resultValueRcd = FloatNumberUtils.formatTensionACDC(valueRcd, 1, "V");
                } else if (valueRcd > 999.9) {
                    resultValueRcd = ">999.9 V";
                }
                setValue2(resultValueRcd);
                setUl(RetrieveUL(typeconnector));
                // iDeltaN comes from bits 5-7, the waveform from bits 3-4 and the result from bit
                // 0.
                setiDeltaN(RetrieveIdeltaN(typeconnector));
                setFormeDOnde(RetrieveFormedOnde(typeconnector));
                setResultat(RetrieveResult(typeconnector,context));
                String Comment = "";
                Comment = CommentAddField(Comment, getiDeltaN());
                Comment = CommentAddField(Comment, getTypeRCD());
                Comment = CommentAddField(Comment, context.getString(R.string.xideltan));
                Comment = CommentAddField(Comment, getFormeDOnde());
                setDescription("");
                setAuto(RetrieveAuto(typeconnector, context));
                break;
            case 11:
                setMode(context.getString(R.string.rcd_trip_pulse));
                // The voltage from value1 goes to value2, with the same cut-offs as the insulation
                // voltage. value3 holds the trip time in ms and is placed in value1.
                float valueVol = RetrieveValue1(MyByteArray);
                String resultValueVol = "";
                if (valueVol <= 999.9) {
                    resultValueVol = FloatNumberUtils.formatTensionACDC(valueVol, 1, "V");
                } else if (valueVol > 999.9 && valueVol <= 1250) {
                    resultValueVol = FloatNumberUtils.formatTensionACDC(valueVol, 0, "V");
                } else if (valueVol > 1250) {
                    resultValueVol = ">1250 V";
                }
                float valueTsd = RetrieveValue3(MyByteArray);
                String resultTsd = "";
                if (valueTsd <= 300.0) {
                    resultTsd = FloatNumberUtils.formatTensionACDC(valueTsd, 1, "ms");
                } else if (valueTsd > 300.0) {
                    resultTsd = ">300 ms";
                }
                // A formatted zero time, "0.0 ms", is replaced with "--". This match depends on
                // formatTensionACDC producing exactly that text.
                if (resultTsd.equals("0.0 ms")) {
                    resultTsd = "--";
                }
                setValue1(resultTsd);
                setValue2(resultValueVol);
                // Test-current multiplier from bit 12, "x 1" or "x 5"; the next label reads the
                // same bit.
                setCourantDeTest(RetrieveCourantDeTest(typeconnector, context));
                setUl(RetrieveUL(typeconnector));
                // In this mode iDeltaN holds the bit-12 multiplier label, "IDeltaN" or
                // "5xIDeltaN". The rated current from bits 5-7 goes into value3 below.
                setiDeltaN(RetrieveSeuilTempsDisjonction(typeconnector));
                setFormeDOnde(RetrieveFormedOnde(typeconnector));
                setTypeRCD(RetrieveTypeRCD(typeconnector));
                setResultat(RetrieveResult(typeconnector,context));
                String comment = "";
                comment = CommentAddField(comment, getiDeltaN());
                comment = CommentAddField(comment, getTypeRCD());
                comment = CommentAddField(comment, getiDeltaN());
                comment = CommentAddField(comment, getFormeDOnde());
                setDescription(RetrieveTypeRCD(typeconnector));
                setValue4(RetrieveFormedOnde(typeconnector));
                // The multiplier picks the limit and the value3 text. Example: bits 5-7 = 1 with
                // bit 12 set give value3 "100mA x 5" and limit "40 ms"; with bit 12 clear they
                // give "100mA x 1" and "300 ms".
                if (getiDeltaN().equals("IDeltaN")) {
                    setLimite("300 ms");
                    setValue3(RetrieveIdeltaN(typeconnector) +" x 1");
                } else {
                    setLimite("40 ms");
                    setValue3(RetrieveIdeltaN(typeconnector) +" x 5");
                }


                setAuto(RetrieveAuto(typeconnector, context));
                break;
            case 12:
                setMode(context.getString(R.string.rcd_ramp));
                setTypeRCD(RetrieveTypeRCD(typeconnector));
                // value2 is a trip current in A, multiplied by 1000 for mA, so 0.0215 becomes 21.5
                // mA. The RCD type is read first because it decides whether a cap applies.
                float valueCara = RetrieveValue2(MyByteArray);
                String resultValueCara = "";
                // Type A (bit 2 clear) shows any current. Type AC caps above 0.03 A as ">30 mA",
                // and a NaN there leaves the text empty.
                if (getTypeRCD().equals("A")) {
                    resultValueCara = FloatNumberUtils.formatTensionACDC(valueCara * 1000, 1, "mA");
                } else {
                    if (valueCara <= 0.03) {
                        resultValueCara = FloatNumberUtils.formatTensionACDC(valueCara * 1000, 1, "mA");
                    } else if (valueCara > 0.03) {
                        resultValueCara = ">30 mA";
                    }
                }
                // Voltage from value1 is capped above 999.9 V and stored in value1.
                float valueRcdMod = RetrieveValue1(MyByteArray);
                String resultValueRcdMod = "";
                if (valueRcdMod <= 999.9) {
                    resultValueRcdMod = FloatNumberUtils.formatTensionACDC(valueRcdMod, 1, "V");
                } else if (valueRcdMod > 999.9) {
                    resultValueRcdMod = ">999.9 V";
                }
                setValue1(resultValueRcdMod);
                setValue2(resultValueCara);
                setValue4(RetrieveFormedOnde(typeconnector));
                setUl(RetrieveUL(typeconnector));
                setiDeltaN(RetrieveIdeltaN(typeconnector));
                setResultat(RetrieveResult(typeconnector,context));
                String comment1 = "";
                comment1 = CommentAddField(comment1, getiDeltaN());
                comment1 = CommentAddField(comment1, getTypeRCD());
                comment1 = CommentAddField(comment1, getFormeDOnde());
                // Description holds the type, "A" or "AC", and the limit is fixed at 30 mA.
                setDescription(RetrieveTypeRCD(typeconnector));
                setLimite("30 mA");

                setAuto(RetrieveAuto(typeconnector, context));
                break;
            default:
                break;
        }
    }

    /**
     * Tests bit 2 of the parameter code: 0x0004 gives the line label and 0x0000 the loop-with-trip
     * label. RetrieveTypeRCD reads the same bit for RCD modes.
     */
    private String setZloopMode(int boxcode, Context context) {
        String mode = "";
        if (((boxcode >> 2) & 1) == 0) {
            mode = context.getString(R.string.zloop_trip);
        } else {
            mode = context.getString(R.string.zline);
        }
        return mode;
    }

    /**
     * Bytes 2-5 as a big-endian IEEE 754 float, ByteBuffer's default order; 0x43 0x66 0x66 0x66
     * gives 230.4.
     */
    public float RetrieveValue1(byte[] MyByteArray) {
        byte[] wrapped = new byte[]{MyByteArray[2], MyByteArray[3], MyByteArray[4], MyByteArray[5]};

        ByteBuffer wrappedValue1 = ByteBuffer.wrap(wrapped);
        return wrappedValue1.getFloat();
    }

    /**
     * Bytes 6-9 in the same order. Every call also logs the full frame and the four extracted
     * bytes.
     */
    public float RetrieveValue2(byte[] MyByteArray) {
        byte[] wrapped = new byte[]{MyByteArray[6], MyByteArray[ 7], MyByteArray[ 8], MyByteArray[ 9]};
        Log.d("RetrieveValue2::frame::" + ArrayUtils.toString(MyByteArray));
        Log.d("RetrieveValue2:::ByteBuffer::" + ArrayUtils.toString(ByteBuffer.wrap(wrapped).array()));
        ByteBuffer wrappedValue2 = ByteBuffer.wrap(wrapped);
        return wrappedValue2.getFloat();
    }

    /**
     * Bytes 10-13. Several modes call this more than once per frame, and each call decodes the
     * same bytes again.
     */
    public float RetrieveValue3(byte[] MyByteArray) {
        byte[] wrapped = new byte[]{MyByteArray[10], MyByteArray[11], MyByteArray[12], MyByteArray[13]};
        ByteBuffer wrappedValue3 = ByteBuffer.wrap(wrapped);
        return wrappedValue3.getFloat();
    }

    /**
     * The KO text is a localized resource while OK is the fixed literal "OK", so a result can come
     * in either form.
     */
    public String RetrieveResult(int casecode,Context context) {
        //bit 0 at 0 means KO
        //bit 0 at 1 means OK
        String result = "";
        if (((casecode >> 0) & 1) == 0) {
            result = context.getString(R.string._KO);
        } else {
            result = "OK";
        }
        return result;

    }

    /**
     * Bit 1: 0 gives the inverse-direction label and 1 the direct-direction label; only rotation
     * mode calls this.
     */
    public String RetrieveSense(int casecode,Context context) {
        String position = "";
        if (((casecode >> 1) & 1) == 0) {
            position = context.getString(R.string.sens_inverse);
        } else {
            position = context.getString(R.string.sens_direct);
        }
        return position;
    }


    /**
     * Takes bits 4-7 as a clamp index, e.g. 0x0010 gives index 1 and 0x0080 gives index 8. Each
     * test is a separate if. An index with no matching test returns an empty string, which mode 2
     * handles in its fallback branch.
     */
    public String RetrievePinceName(int casecode, Context context) {
        String probename = "";
        if (((casecode >> 4) & 0xf) == 0) {
            probename = context.getString(R.string.absence_accessoire);
        }
        if (((casecode >> 4) & 0xf) == 1) {
            probename = context.getString(R.string.pince_mn73a_200_a);
        }
        if (((casecode >> 4) & 0xf) == 2) {
            probename = context.getString(R.string.pince_mn73a_2a);
        }
        if (((casecode >> 4) & 0xf) == 3) {
            probename = context.getString(R.string.libre1);
        }
        if (((casecode >> 4) & 0xf) == 4) {
            probename = context.getString(R.string.libre2);
        }
        if (((casecode >> 4) & 0xf) == 5) {
            probename = context.getString(R.string.libre3);
        }
        if (((casecode >> 4) & 0xf) == 6) {
            probename = context.getString(R.string.rogowski);
        }
        if (((casecode >> 4) & 7) == 7) {
            probename = context.getString(R.string.pince_mn77_20a);
        }
        if (((casecode >> 4) & 0xf) == 8) {
            probename = context.getString(R.string.pince_c177_200a);
        }
        return probename;
    }

    /**
     * Bit 8 gives true or false; the returned Boolean is never null.
     */
    public Boolean RetrieveCompensation(int casecode) {
        Boolean iscompensation = false;
        if (((casecode >> 8) & 1) == 0) {
            iscompensation = false;
        } else {
            iscompensation = true;
        }
        return iscompensation;
    }

    /**
     * Bit 13: 0 gives the single-test label and 1 the automatic label, both from resources.
     */
    public String RetrieveAuto(int casecode, Context context) {
        String auto = "";
        if (((casecode >> 13) & 1) == 0) {
            auto = context.getString(R.string.unitaire);
        } else {
            auto = context.getString(R.string.auto);
        }
        return auto;
    }

    /**
     * Joins fields with " ; ". Starting from "" then adding "30mA" gives "30mA", and adding "A"
     * gives "30mA ; A". An empty field on an empty comment keeps it empty, so the next field
     * starts the list without a separator.
     */
    public String CommentAddField(String comment, String fielld) {
        if (comment.length() == 0) {
            comment = fielld;
        } else {
            comment += " ; " + fielld;
        }
        return comment;
    }


    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getResultat() {
        return resultat;
    }

    public void setResultat(String resultat) {
        this.resultat = resultat;
    }

    public String getSens() {
        return sens;
    }

    public void setSens(String sens) {
        this.sens = sens;
    }

    public String getTypeRCD() {
        return typeRCD;
    }

    public void setTypeRCD(String typeRCD) {
        this.typeRCD = typeRCD;
    }

    public String getFormeDOnde() {
        return formeDOnde;
    }

    public void setFormeDOnde(String formeDOnde) {
        this.formeDOnde = formeDOnde;
    }

    public String getiDeltaN() {
        return iDeltaN;
    }

    public void setiDeltaN(String iDeltaN) {
        this.iDeltaN = iDeltaN;
    }

    public Boolean getCompensation() {
        return compensation;
    }

    public void setCompensation(Boolean compensation) {
        this.compensation = compensation;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getPositionMΩ() {
        return positionMΩ;
    }

    public void setPositionMΩ(String positionMΩ) {
        this.positionMΩ = positionMΩ;
    }

    public String getCourantDeTest() {
        return courantDeTest;
    }

    public void setCourantDeTest(String courantDeTest) {
        this.courantDeTest = courantDeTest;
    }


    public String getValue4() {
        return value4;
    }

    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public String getLimite() {
        return Limite;
    }

    public void setLimite(String limite) {
        Limite = limite;
    }

    public String getAuto() {
        return auto;
    }

    public void setAuto(String auto) {
        this.auto = auto;
    }

    /**
     * Debug text with each listed field quoted; compensation prints as true or false.
     */
    @Override
    public String toString() {
        return "Mesurement{" +
                "mode='" + mode + '\'' +
                ", description='" + description + '\'' +
                ", value1='" + value1 + '\'' +
                ", value2='" + value2 + '\'' +
                ", value3='" + value3 + '\'' +
                ", resultat='" + resultat + '\'' +
                ", sens='" + sens + '\'' +
                ", typeRCD='" + typeRCD + '\'' +
                ", formeDOnde='" + formeDOnde + '\'' +
                ", iDeltaN='" + iDeltaN + '\'' +
                ", compensation='" + compensation + '\'' +
                ", ul='" + ul + '\'' +
                ", positionMΩ='" + positionMΩ + '\'' +
                ", courantDeTest='" + courantDeTest + '\'' +
                '}';
    }

    /**
     * Bit 12: clear gives "x 1", set gives "x 5". RetrieveSeuilTempsDisjonction reads the same
     * bit.
     */
    public String RetrieveCourantDeTest(int casecode, Context context) {
        String currentTest = "";
        if (((casecode >> 12) & 1) == 0) {
            currentTest = "x 1";
        } else {
            currentTest = "x 5";
        }
        return currentTest;
    }

    /**
     * Bits 3-4 as 0..3. All four values are mapped, so the result is never empty. Example: 0x0010
     * gives 2, which is "1/2SIN+".
     */
    public String RetrieveFormedOnde(int casecode) {
        String formOnde = "";
        if (((casecode >> 3) & 3) == 0) {
            formOnde = "SIN+";
        }
        if (((casecode >> 3) & 3) == 1) {
            formOnde = "SIN-";
        }
        if (((casecode >> 3) & 3) == 2) {
            formOnde = "1/2SIN+";
        }
        if (((casecode >> 3) & 3) == 3) {
            formOnde = "1/2SIN-";
        }
        return formOnde;
    }

    /**
     * Bits 5-7 as 0..7. Values 0 to 4 map to 30, 100, 300, 500 and 650 mA, e.g. 0x0060 gives 3,
     * "500mA"; 5 to 7 return an empty string.
     */
    public String RetrieveIdeltaN(int casecode) {
        String Ideltan = "";
        if (((casecode >> 5) & 7) == 0) {
            Ideltan = "30mA";
        }
        if (((casecode >> 5) & 7) == 1) {
            Ideltan = "100mA";
        }
        if (((casecode >> 5) & 7) == 2) {
            Ideltan = "300mA";
        }
        if (((casecode >> 5) & 7) == 3) {
            Ideltan = "500mA";
        }
        if (((casecode >> 5) & 7) == 4) {
            Ideltan = "650mA";
        }
        return Ideltan;
    }

    /**
     * Bits 5-6, sharing bits with the iDeltaN field, are read only by insulation mode: 0 gives
     * OFF, 1 NFC, 2 CEI, and 3 an empty string.
     */
    public String RetrieveOFFNFCCEI(int casecode) {
        String offcei = "";
        if (((casecode >> 5) & 3) == 0) {
            offcei = "OFF";
        }
        if (((casecode >> 5) & 3) == 1) {
            offcei = "NFC";
        }
        if (((casecode >> 5) & 3) == 2) {
            offcei = "CEI";
        }

        return offcei;
    }

    /**
     * Bits 10-11: 0 gives 250V, 1 gives 500V, 2 gives 1000V and 3 an empty string. Example: 0x0800
     * gives 2, "1000V".
     */
    public String RetrievePositionMΩ(int casecode) {
        String positionMΩ = "";
        if (((casecode >> 10) & 3) == 0) {
            positionMΩ = "250V";
        }
        if (((casecode >> 10) & 3) == 1) {
            positionMΩ = "500V";
        }
        if (((casecode >> 10) & 3) == 2) {
            positionMΩ = "1000V";
        }

        return positionMΩ;
    }

    /**
     * Bit 14: clear gives "1Ω", set gives "2Ω".
     */
    public String RetrieveRThreshhold(int casecode) {
        String Rthreshold = "";
        if (((casecode >> 14) & 1) == 0) {
            Rthreshold = "1Ω";
        } else {
            Rthreshold = "2Ω";
        }
        return Rthreshold;
    }

    /**
     * Tests bit 15 with the mask 0x8000 instead of a shift. The returned text must keep its "Ω"
     * suffix because mode 8 parses the number before it.
     */
    public String RetrieveSeuilContinuite(int casecode) {
        String seuilConti = "";
        if (((casecode ) & 0x8000) == 0) {
            seuilConti = "1Ω";
        } else {
            seuilConti = "2Ω";
        }
        return seuilConti;
    }

    /**
     * Tests bit 12 through the mask 0x1000. Mode 11 compares the label literally, and "IDeltaN"
     * selects the 300 ms limit.
     */
    public String RetrieveSeuilTempsDisjonction(int casecode) {//='0' si IΔn, '1' si 5xIΔn
        String SeuilTempsDisjonction = "";
        if (((casecode ) & 0x1000) == 0) {
            SeuilTempsDisjonction = "IDeltaN";
        } else {
            SeuilTempsDisjonction = "5xIDeltaN";
        }
        return SeuilTempsDisjonction;
    }
    /**
     * Bit 2: clear gives "A", set gives "AC". Mode 12 compares against "A" to decide whether the
     * 30 mA cap applies.
     */
    public String RetrieveTypeRCD(int casecode) {
        String TypeRCD = "";
        if (((casecode >> 2) & 1) == 0) {
            TypeRCD = "A";
        } else {
            TypeRCD = "AC";
        }
        return TypeRCD;
    }
    /**
     * Bit 9: clear gives 25 V and set gives 50 V, returned with the "UL = " prefix, e.g. 0x0200
     * gives "UL = 50V".
     */
    public String RetrieveUL(int casecode) {
        String ul= "";
        if (((casecode >> 9) & 1) == 0) {
            ul = "UL = 25V";
        } else {
            ul = "UL = 50V";
        }
        return ul;
    }



}
