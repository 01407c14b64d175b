/*
 * Reads and writes an instrument's registers through one shared AsciiMaster that talks over a
 * caller-supplied input and output stream. Register addresses are chained: each address is the
 * previous one plus that entry's size in words, so resizing or inserting an entry shifts every
 * address after it in the same block. initModbusAsciiMaster must run before any getter or setter,
 * because those dereference mAsciiMaster directly and throw NullPointerException if it is still
 * null. Each getter passes slave id 14, the argument 3, an address and a trailing integer to
 * getValue, then casts the returned Object to the type it expects.
 */
package report.it_tester.com.btcommunication;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import report.it_tester.com.Modbus_Interface.AsciiMaster;
import report.it_tester.com.modeles.Measurement;
import report.it_tester.com.utils.A0659Log;

/**
 * All state and methods are static, so every caller in the process shares one connection and one
 * master.
 */
public class ModbusInterface {

    /**
     * Logging goes through this wrapper, which takes the class rather than a tag string.
     */
    private static final A0659Log Log = new A0659Log(ModbusInterface.class);
    private static final String TAG = "ModbusInterface";
    /**
     * Null until initModbusAsciiMaster runs; each later init call replaces it with a new instance.
     */
    private static AsciiMaster mAsciiMaster;

    private final static boolean DEBUG = false;
    /**
     * First argument of every getValue and setValue call in this class.
     */
    private static int SLAVE_ID = 14;
    /**
     * Stride in words between consecutive measurements in Modbus_GetValue; it equals
     * SIZE_ONE_MEASURE, and the two must stay equal or that method's addresses drift away from the
     * SITE_n_ADR table.
     */
    private static int VALUE_OFFSET = 8;

    private static  int CLAMP_ADJUST_REG_ADR_Val = 66;
    private static  int CAR_INSTRUMENT_BLUETOOTH_NAME_ADR = 194;
    private static int CAR_INSTRUMENT_BLUETOOTH_NAME_SIZE  =  64;

    /**
     * Every size below is a count of register words, scaled by this factor of 1.
     */
    private static int WORD_SIZE = 1;
    private static int NUMBER_OF_MEASURE_PER_SITE = 99;
    private static int NUMBER_OF_SITE = 30;

    /**
     * Sizes of the base map entries, in declaration order; the address chain below consumes them
     * in the same order.
     */
    private static  int SIZE_BASE_REGISTER_MAP_FORMAT = WORD_SIZE * 1;
    private static  int SIZE_SUBSIDIARY_ID_FABRICATION_ID = WORD_SIZE * 1;
    private static  int SIZE_INSTRUMENT_MODEL = WORD_SIZE * 1;
    private static  int SIZE_INSTRUMENT_SERIAL_NUMBER = WORD_SIZE * 2;
    private static  int SIZE_CALIBRATION_SITE_ID = WORD_SIZE * 1;
    private static  int SIZE_CALIBRATION_DATE = WORD_SIZE * 2;
    private static  int SIZE_NEXT_CALIBRATION_DATE = WORD_SIZE * 2;
    private static  int SIZE_FIRMWARE_VERSION = WORD_SIZE * 1;
    private static  int SIZE_INSTRUMENT_STATUS = WORD_SIZE * 1;
    private static  int SIZE_MAXIMUM_COMMUNICATION_SPEED = WORD_SIZE * 1;
    private static  int SIZE_COMMUNICATION_SPEED = WORD_SIZE * 1;
    private static  int SIZE_MODBUS_SLAVE_ADDRESS = WORD_SIZE * 1;
    private static  int SIZE_SYSTEM_DATE = WORD_SIZE * 2;
    private static  int SIZE_MODBUS_LANGUAGE_CODE = WORD_SIZE * 1;
    private static  int SIZE_GROUPED_TRIGGER = WORD_SIZE * 1;
    private static  int SIZE_HARDWARE_VERSION = WORD_SIZE * 1;
    private static  int SIZE_MODBUS_COMMUNICATION_TIME_OUT = WORD_SIZE * 1;
    private static  int SIZE_DEVICE_MODE = WORD_SIZE * 1;
    private static  int SIZE_AJUSTAGE_STEP = WORD_SIZE * 1;
    private static  int SIZE_AJUSTAGE_WAIT = WORD_SIZE * 1;
    private static  int SIZE_KEYBOARD = WORD_SIZE * 1;
    private static  int SIZE_INDEX_ENREGISTREMENT_TEST = WORD_SIZE * 1;
    private static  int SIZE_INDEX_ENREGISTREMENT_SITE = WORD_SIZE * 1;
    private static  int SIZE_BLUETOOTH_STATUS = WORD_SIZE * 1;
    private static  int SIZE_BLUETOOTH_COMMUNICATION_TEST = WORD_SIZE * 1;
    /**
     * The Bluetooth name block is 16 words, the largest entry in the fixed map.
     */
    private static  int SIZE_BLUETOOTH_SMART_NAME = WORD_SIZE * 16;
    private static  int SIZE_REBOOT = WORD_SIZE * 1;

    private static  int SIZE_NB_MEASURE = WORD_SIZE * 1;
    /**
     * Each stored measurement occupies 8 words.
     */
    private static  int SIZE_ONE_MEASURE = WORD_SIZE * 8;
    /**
     * 99 measures of 8 words give 792 words per site, the gap between consecutive SITE_n_ADR
     * values.
     */
    private static  int SIZE_ONE_SITE = NUMBER_OF_MEASURE_PER_SITE * SIZE_ONE_MEASURE;
    private static  int SIZE_ACTIF_SITE_MASK = WORD_SIZE * 4;


    //....................................................................
    // Base Register Map format 0x0000
    //....................................................................
    private static int BASE_REGISTER_MAP_FORMAT_ADR = 0;
    /**
     * Chained from address 0 with one-word entries, this resolves to 1, the model to 2 and the
     * serial number to 3.
     */
    private static int SUBSIDIARY_ID_FABRICATION_ID_ADR = BASE_REGISTER_MAP_FORMAT_ADR + SIZE_BASE_REGISTER_MAP_FORMAT;


    private static int INSTRUMENT_MODEL_ADR = SUBSIDIARY_ID_FABRICATION_ID_ADR + SIZE_SUBSIDIARY_ID_FABRICATION_ID;
    private static  int INSTRUMENT_SERIAL_NUMBER_ADR = INSTRUMENT_MODEL_ADR + SIZE_INSTRUMENT_MODEL;
    
    
    /**
     * The serial number is two words, so this lands on 5, the calibration date on 6 and the next
     * calibration date on 8.
     */
    private static  int CALIBRATION_SITE_ID_ADR = INSTRUMENT_SERIAL_NUMBER_ADR + SIZE_INSTRUMENT_SERIAL_NUMBER;
    private static  int CALIBRATION_DATE_ADR = CALIBRATION_SITE_ID_ADR + SIZE_CALIBRATION_SITE_ID;
    private static  int NEXT_CALIBRATION_DATE_ADR = CALIBRATION_DATE_ADR + SIZE_CALIBRATION_DATE;
    /**
     * Resolves to 10, after the two-word next calibration date; the instrument status follows at
     * 11.
     */
    private static  int FIRMWARE_VERSION_ADR = NEXT_CALIBRATION_DATE_ADR + SIZE_NEXT_CALIBRATION_DATE;
    
    private static  int INSTRUMENT_STATUS_ADR = FIRMWARE_VERSION_ADR + SIZE_FIRMWARE_VERSION;
    
    
    /**
     * Resolves to 12, the communication speed to 13 and the slave address to 14.
     */
    private static  int MAXIMUM_COMMUNICATION_SPEED_ADR = INSTRUMENT_STATUS_ADR + SIZE_INSTRUMENT_STATUS;
    private static  int COMMUNICATION_SPEED_ADR = MAXIMUM_COMMUNICATION_SPEED_ADR + SIZE_MAXIMUM_COMMUNICATION_SPEED;
    private static  int MODBUS_SLAVE_ADDRESS_ADR = COMMUNICATION_SPEED_ADR + SIZE_COMMUNICATION_SPEED;
    
    /**
     * Resolves to 15; the two-word system date pushes the language code to 17 and the grouped
     * trigger to 18.
     */
    private static  int SYSTEM_DATE_ADR = MODBUS_SLAVE_ADDRESS_ADR + SIZE_MODBUS_SLAVE_ADDRESS;
    private static  int MODBUS_LANGUAGE_CODE_ADR = SYSTEM_DATE_ADR + SIZE_SYSTEM_DATE;
    private static  int GROUPED_TRIGGER_ADR = MODBUS_LANGUAGE_CODE_ADR + SIZE_MODBUS_LANGUAGE_CODE;

    /**
     * Resolves to 19, with the communication timeout at 20.
     */
    private static  int HARDWARE_VERSION_ADR = GROUPED_TRIGGER_ADR + SIZE_GROUPED_TRIGGER;
    private static  int MODBUS_COMMUNICATION_TIME_OUT_ADR = HARDWARE_VERSION_ADR + SIZE_HARDWARE_VERSION;
    /**
     * A fixed address starts a second chain here, independent of the base map above.
     */
    private static  int DEVICE_MODE_ADR = 0x1000;
    /**
     * Resolves to 0x1001 and the next entry to 0x1002.
     */
    private static  int AJUSTAGE_STEP_ADR = DEVICE_MODE_ADR + SIZE_DEVICE_MODE;
    private static  int AJUSTAGE_WAIT_ADR = AJUSTAGE_STEP_ADR + SIZE_AJUSTAGE_STEP;
    
    
    /**
     * Continues the 0x1000 chain: 0x1003, then 0x1004 and 0x1005 for the two index entries.
     */
    private static  int KEYBOARD_ADR = AJUSTAGE_WAIT_ADR + SIZE_AJUSTAGE_WAIT;
    private static  int INDEX_ENREGISTREMENT_TEST_ADR = KEYBOARD_ADR + SIZE_KEYBOARD;
    private static  int INDEX_ENREGISTREMENT_SITE_ADR = INDEX_ENREGISTREMENT_TEST_ADR + SIZE_INDEX_ENREGISTREMENT_TEST;
    
    /**
     * A third fixed chain: status at 0x1030, communication test at 0x1031, name block at 0x1032.
     */
    private static  int BLUETOOTH_STATUS_ADR = 0x1030;
    private static  int BLUETOOTH_COMMUNICATION_TEST_ADR = BLUETOOTH_STATUS_ADR + SIZE_BLUETOOTH_STATUS;
    private static  int BLUETOOTH_SMART_NAME_ADR = BLUETOOTH_COMMUNICATION_TEST_ADR + SIZE_BLUETOOTH_COMMUNICATION_TEST;

    /**
     * 0x4000 is 16384; site n starts at 16384 + (n - 1) * 792, so site 2 is at 17176 and site 30
     * at 39352.
     */
    private static  int SITE_1_ADR  = 0x4000;
    /**
     * The chain repeats once per site for 30 sites, matching NUMBER_OF_SITE.
     */
    private static  int SITE_2_ADR  = SITE_1_ADR  + SIZE_ONE_SITE;
    private static  int SITE_3_ADR  = SITE_2_ADR  + SIZE_ONE_SITE;
    private static  int SITE_4_ADR  = SITE_3_ADR  + SIZE_ONE_SITE;
    private static  int SITE_5_ADR  = SITE_4_ADR  + SIZE_ONE_SITE;
    private static  int SITE_6_ADR  = SITE_5_ADR+ SIZE_ONE_SITE;
    private static  int SITE_7_ADR  = SITE_6_ADR  + SIZE_ONE_SITE;
    private static  int SITE_8_ADR  = SITE_7_ADR  + SIZE_ONE_SITE;
    private static  int SITE_9_ADR  = SITE_8_ADR  + SIZE_ONE_SITE;
    private static  int SITE_10_ADR = SITE_9_ADR  + SIZE_ONE_SITE;
    private static  int SITE_11_ADR = SITE_10_ADR + SIZE_ONE_SITE;
    private static  int SITE_12_ADR = SITE_11_ADR + SIZE_ONE_SITE;
    private static  int SITE_13_ADR = SITE_12_ADR + SIZE_ONE_SITE;
    private static  int SITE_14_ADR = SITE_13_ADR + SIZE_ONE_SITE;
    private static  int SITE_15_ADR = SITE_14_ADR + SIZE_ONE_SITE;
    private static  int SITE_16_ADR = SITE_15_ADR + SIZE_ONE_SITE;
    private static  int SITE_17_ADR = SITE_16_ADR + SIZE_ONE_SITE;
    private static  int SITE_18_ADR = SITE_17_ADR + SIZE_ONE_SITE;
    private static  int SITE_19_ADR = SITE_18_ADR + SIZE_ONE_SITE;
    private static  int SITE_20_ADR = SITE_19_ADR + SIZE_ONE_SITE;
    private static  int SITE_21_ADR = SITE_20_ADR + SIZE_ONE_SITE;
    private static  int SITE_22_ADR = SITE_21_ADR + SIZE_ONE_SITE;
    private static  int SITE_23_ADR = SITE_22_ADR + SIZE_ONE_SITE;
    private static  int SITE_24_ADR = SITE_23_ADR + SIZE_ONE_SITE;
    private static  int SITE_25_ADR = SITE_24_ADR + SIZE_ONE_SITE;
    private static  int SITE_26_ADR = SITE_25_ADR + SIZE_ONE_SITE;
    private static  int SITE_27_ADR = SITE_26_ADR + SIZE_ONE_SITE;
    private static  int SITE_28_ADR = SITE_27_ADR + SIZE_ONE_SITE;
    private static  int SITE_29_ADR = SITE_28_ADR + SIZE_ONE_SITE;
    private static  int SITE_30_ADR = SITE_29_ADR + SIZE_ONE_SITE;

    // ACTIF_SITE_MASK
    private static  int ACTIF_SITE_MASK_ADR = SITE_30_ADR + SIZE_ONE_SITE;

    // NB_MEASURE_ADRESSES
    private static  int NB_MEASURE_SITE_1_ADR  = ACTIF_SITE_MASK_ADR + SIZE_ACTIF_SITE_MASK;
    /**
     * The mask follows site 30 at 39352 + 792 = 40144 and spans 4 words, so the site 1 count sits
     * at 40148, this one at 40149, and site n at 40147 + n.
     */
    private static  int NB_MEASURE_SITE_2_ADR = NB_MEASURE_SITE_1_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_3_ADR = NB_MEASURE_SITE_2_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_4_ADR = NB_MEASURE_SITE_3_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_5_ADR = NB_MEASURE_SITE_4_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_6_ADR = NB_MEASURE_SITE_5_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_7_ADR = NB_MEASURE_SITE_6_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_8_ADR = NB_MEASURE_SITE_7_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_9_ADR = NB_MEASURE_SITE_8_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_10_ADR = NB_MEASURE_SITE_9_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_11_ADR = NB_MEASURE_SITE_10_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_12_ADR = NB_MEASURE_SITE_11_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_13_ADR = NB_MEASURE_SITE_12_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_14_ADR = NB_MEASURE_SITE_13_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_15_ADR = NB_MEASURE_SITE_14_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_16_ADR = NB_MEASURE_SITE_15_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_17_ADR = NB_MEASURE_SITE_16_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_18_ADR = NB_MEASURE_SITE_17_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_19_ADR = NB_MEASURE_SITE_18_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_20_ADR = NB_MEASURE_SITE_19_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_21_ADR = NB_MEASURE_SITE_20_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_22_ADR = NB_MEASURE_SITE_21_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_23_ADR = NB_MEASURE_SITE_22_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_24_ADR = NB_MEASURE_SITE_23_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_25_ADR = NB_MEASURE_SITE_24_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_26_ADR = NB_MEASURE_SITE_25_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_27_ADR = NB_MEASURE_SITE_26_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_28_ADR = NB_MEASURE_SITE_27_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_29_ADR = NB_MEASURE_SITE_28_ADR + SIZE_NB_MEASURE;
    private static  int NB_MEASURE_SITE_30_ADR = NB_MEASURE_SITE_29_ADR + SIZE_NB_MEASURE;
/**
 * These two entries extend the chain past site 30 but are not placed in the lookup array below.
 */
private static  int NB_MEASURE_SITE_31_ADR = NB_MEASURE_SITE_30_ADR + SIZE_NB_MEASURE;
private static  int NB_MEASURE_SITE_32_ADR = NB_MEASURE_SITE_31_ADR + SIZE_NB_MEASURE;


    /**
     * Indexed by site number minus one; with 30 entries, only sites 1 to 30 are valid, and 0 or 31
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int SITES_MEASURES_NUMBER_ADRESSES[] = new int[]{
            NB_MEASURE_SITE_1_ADR, NB_MEASURE_SITE_2_ADR, NB_MEASURE_SITE_3_ADR, NB_MEASURE_SITE_4_ADR,
            NB_MEASURE_SITE_5_ADR, NB_MEASURE_SITE_6_ADR, NB_MEASURE_SITE_7_ADR, NB_MEASURE_SITE_8_ADR,
            NB_MEASURE_SITE_9_ADR, NB_MEASURE_SITE_10_ADR, NB_MEASURE_SITE_11_ADR, NB_MEASURE_SITE_12_ADR,
            NB_MEASURE_SITE_13_ADR, NB_MEASURE_SITE_14_ADR, NB_MEASURE_SITE_15_ADR, NB_MEASURE_SITE_16_ADR,
            NB_MEASURE_SITE_17_ADR, NB_MEASURE_SITE_18_ADR, NB_MEASURE_SITE_19_ADR, NB_MEASURE_SITE_20_ADR,
            NB_MEASURE_SITE_21_ADR, NB_MEASURE_SITE_22_ADR, NB_MEASURE_SITE_23_ADR, NB_MEASURE_SITE_24_ADR,
            NB_MEASURE_SITE_25_ADR, NB_MEASURE_SITE_26_ADR, NB_MEASURE_SITE_27_ADR, NB_MEASURE_SITE_28_ADR,
            NB_MEASURE_SITE_29_ADR, NB_MEASURE_SITE_30_ADR
    };

    private static byte[] l_sRecord;


// Public Methods _________________________________________________________________________________________

    // Init
    public static void initModbusAsciiMaster(InputStream inputStream, OutputStream outputStream) throws Exception {
        // The master is assigned before init() runs, so if init throws, mAsciiMaster still holds
        // the new instance and isInitialized reports that instance's state.
        mAsciiMaster = new AsciiMaster(inputStream,outputStream);
        mAsciiMaster.init();
    }

    // Initialization check ~ Init getter
    public static boolean isInitialized(){
        // The null check lets callers probe before any init call without a NullPointerException.
        if(mAsciiMaster != null){
            return mAsciiMaster.isInitialized();
        }
        return false;

    }

    // Stop
    public static void StopModbus() throws Exception {
        // Close comes before destroy; the field is left set, so isInitialized afterwards reflects
        // whatever the closed instance reports.
        if(isInitialized()){
            mAsciiMaster.close();
            mAsciiMaster.destroy();
        }
        else Log.w("Modbus interface is not yet initialized, nothing to do");
    }

    // Firmware Version
    public static String Modbus_GetFirmwareVersion() throws Exception {

        // The trailing 8 makes getValue return a Float here; a different return type would throw
        // ClassCastException on this cast.
        Float lfloatValue = (Float) mAsciiMaster.getValue(SLAVE_ID,3, FIRMWARE_VERSION_ADR, 8);

        // Float string conversion keeps the decimal point, so 1.5f becomes "1.5" and 2.0f becomes
        // "2.0".
        String lStringFirmwareVersion = lfloatValue + "";


        return lStringFirmwareVersion;
    }

    // Firmware Version in integer format
    public static String Modbus_GetIntegerFirmwareVersion() throws Exception {

        // The Object is cast to Integer and unboxed; the trailing 2 must yield an Integer from
        // getValue.
        int i = (int) mAsciiMaster.getValue(SLAVE_ID,3, FIRMWARE_VERSION_ADR, 2);

        // putInt writes big-endian, so buf[2] holds bits 8 to 15 and buf[3] bits 0 to 7; the upper
        // two bytes are ignored.
        byte[] buf = ByteBuffer.allocate(Integer.BYTES).putInt(i).array();
        // Padding each byte with three leading zeros makes getInt read it as unsigned, so 0xFF
        // gives 255 rather than -1.
        byte[] lDotMinorVersion = {0, 0, 0, buf[2]};
        byte[] lDecimalMinorVersion = {0, 0, 0, buf[3]};
        // For example, i = 0x0203 gives "2.3" and i = 0x01FF gives "1.255".
        String lStringFirmwareVersion = String.valueOf(ByteBuffer.wrap(lDotMinorVersion).getInt()) + "." + String.valueOf(ByteBuffer.wrap(lDecimalMinorVersion).getInt());
        Log.e(">Modbus_GetFirmwareVersion Done " + lStringFirmwareVersion);

        return lStringFirmwareVersion;
    }

    // Serial Number
    public static String Modbus_GetIntegerSerialNumber() throws Exception {

        // The trailing argument is 2 * 8 + 1 = 17 and the reply is cast to String.
        String lStringIntegerSerialNumber = (String) mAsciiMaster.getValue(SLAVE_ID, 3, INSTRUMENT_SERIAL_NUMBER_ADR, SIZE_INSTRUMENT_SERIAL_NUMBER * 8 + 1);

        Log.e(">Modbus_GetIntegerSerialNumber Done " + lStringIntegerSerialNumber);
        return lStringIntegerSerialNumber;
    }

    // Hardware Version
    public static int Modbus_GetHardwareVersion() throws Exception {

        // Same read pattern as the model: trailing 2 and an Integer reply unboxed to int.
        int iValue = (int) mAsciiMaster.getValue(SLAVE_ID, 3, HARDWARE_VERSION_ADR, 2);
        Log.e(">Modbus_GetHardwareVersion Done " + iValue);
        return iValue;
    }

    // Set bluetooth name
    public static void Modbus_SetBluetoothName(String lBTName) throws Exception {
        // The name is encoded with the platform default charset; the length argument is a fixed 21
        // whatever the name's byte length.
        mAsciiMaster.setValue(SLAVE_ID, 3, BLUETOOTH_SMART_NAME_ADR, 21, lBTName.getBytes());
    }

    // Get value
    public static Measurement Modbus_GetValue(int site, int value,Context pContext) throws Exception
    {
        // Site and value are 1-based and not checked; site 2, value 3 gives 16384 + 1 * 99 * 8 + 2
        // * 8 = 17192, which is SITE_2_ADR plus 16.
        int lAdres = SITE_1_ADR + ((site - 1) * NUMBER_OF_MEASURE_PER_SITE * VALUE_OFFSET) + (value - 1) * VALUE_OFFSET;
        Log.d(">Modbus_Modbus_GetValue Start with site::" + site + " value::" + value + " adress:: " + lAdres);
        // The raw 16-item reply is cast to byte[] and handed with the context to Measurement,
        // which does the decoding.
        byte[] lBluetoothValue =  (byte[]) mAsciiMaster.getValue(SLAVE_ID, 3, lAdres, 16);

        Log.d(">Modbus_Modbus_GetValue with l_bBluetoothValue::" + Arrays.toString(lBluetoothValue));
        // The returned Measurement is built from the bytes just read, so each call issues a fresh
        // read.
        Measurement lValue = new Measurement(lBluetoothValue, pContext);
        Log.d(">Modbus_Modbus_GetValue end with measurement::" + lValue);
        return lValue;
    }


    public static int Modbus_GetSiteMeasurementsNumber (int iSite) throws Exception{

        Log.i(">Modbus_GetMeasurementNumber Start siteId:" + iSite);
        // The reply is cast to Short and unboxed, then widened to int on return, so a negative
        // short stays negative.
        short lMeasNrb = (short)mAsciiMaster.getValue(SLAVE_ID, 3, SITES_MEASURES_NUMBER_ADRESSES[iSite-1], 3);
        Log.i(">Modbus_GetMeasurementNumber Done " + lMeasNrb);

        return lMeasNrb;
    }

    public static List<String> Modbus_GetActiveSites() throws Exception{

        List<String> lSiteID = new ArrayList<String>();

        // Get long value from modbus
        Long lMaskSitesNumber = (Long)mAsciiMaster.getValue(SLAVE_ID, 3, ACTIF_SITE_MASK_ADR, 11);
        // The mask is read with trailing 11 and cast to Long; toBinaryString unboxes it, so a null
        // reply throws NullPointerException here.
        String lMaskStr = Long.toBinaryString(lMaskSitesNumber);

        // lCursor tracks the 1-based site for the character being read and advances on every
        // character, zero or one.
        int lCursor = 1;
        // Site N is bit N-1, so the string is read from its last character (bit 0). For example,
        // a mask of 6 gives "110", which yields sites "2" and "3". A mask of 0 gives "0" and an
        // empty list, and a negative mask gives 64 characters.
        for(int i = lMaskStr.length() - 1 ; i >= 0  ; i --)
        {
            // Site ids are returned as decimal strings in ascending order, lowest bit first.
            if(lMaskStr.charAt(i) == '1') lSiteID.add(lCursor +"");
            lCursor ++;
        }
        Log.e(">Modbus_GetActiveSites Done " + lMaskStr);
        Log.e(">Modbus_GetActiveSites Done " + lSiteID.toString());

        return lSiteID;
    }


    // Type of instrument
    public static int Modbus_GetInstrumentModel() throws Exception {

        Log.d(">Modbus_GetInstrumentModel Start ");
        // The model arrives as an Integer and is unboxed; the trailing 2 matches the firmware and
        // hardware integer reads.
        int lModel = (int) mAsciiMaster.getValue(SLAVE_ID, 3, INSTRUMENT_MODEL_ADR, 2);
        Log.d(">Modbus_GetInstrumentModel Done " + lModel);

        return lModel;
    }

// _____________________________ End of Class _________________________________
}
