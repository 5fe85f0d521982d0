/*
 * Lets a user type a reading for one of seven device kinds, keeps the typed values for each kind
 * in preferences, and hands the reading to the bound BaseManager service as an MdsIntermediary.
 * Choosing a kind in the device spinner first saves the form of the kind being left under that
 * kind's preference keys. It then rebuilds the fields, captions and unit spinners for the new kind
 * from that kind's saved values. The send menu item saves the form and runs the send method for
 * the selected label, which parses the text into MderFloat values and builds one intermediary with
 * one or two metrics; the screen then closes. The service is bound in onResume and unbound in
 * onPause, and every send method needs the baseManager reference that the connection sets.
 */
package com.valravik.health.at.home;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.RtsaEntry;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;

import java.util.ArrayList;

/**
 * All device kinds share the four measurement fields and the two unit spinners. Field 1 holds the
 * main value: systolic, glucose, weight, SpO2, temperature, urine protein or ECG heart rate.
 * Fields 2 and 3 hold only the blood pressure diastolic and mean values. Field 4 holds the pulse
 * rate or the urine glucose, and unitsSpinner2 always gives the unit of field 4.
 */
public class EnterManualDataActivity extends AppCompatActivity {

    /**
     * Fully qualified class name, passed as the tag to every AppLog call in this activity.
     */
    private static final String TAG = EnterManualDataActivity.class.getName();

    /**
     * Its item labels drive most of the logic: restoreFormState, the listener and sendData compare
     * them to fixed strings, while saveFormState switches on its positions instead.
     */
    Spinner deviceSpinner;
    /**
     * Unit of field 1. Each form replaces its adapter, so the labels that getUnitCode reads depend
     * on the form currently shown.
     */
    Spinner unitsSpinner1;
    /**
     * Unit of field 4. It is made visible only by the forms that use field 4 and hidden by the
     * others.
     */
    Spinner unitsSpinner2;
    /**
     * Shown only on the glucose form. Its position, not its label, picks the code that
     * getGlucoseTypeCode returns.
     */
    Spinner contextSpinner;
    /**
     * Main value of every form; sendData sends nothing while this field is empty.
     */
    EditText measurement1Edit;
    /**
     * Diastolic value, shown and read only by the blood pressure form.
     */
    EditText measurement2Edit;
    /**
     * Mean arterial value, shown and read only by the blood pressure form.
     */
    EditText measurement3Edit;
    /**
     * Pulse rate for blood pressure and pulse oximeter, urine glucose for the urine analyzer;
     * those three send methods return early when it is empty.
     */
    EditText measurement4Edit;
    /**
     * Optional. When it holds text, that text is parsed by TimeStruct.fromIsoString and becomes
     * the reference time of the first metric each send method builds.
     */
    EditText timestampEdit;
    /**
     * Set to this in onCreate before any view setup, because restoreFormState, the preference
     * calls and the logging all read it.
     */
    Context context;
    Toolbar toolbar;

    /**
     * Caption of field 1, rewritten by every form setup and by most branches of saveFormState.
     */
    TextView label1View;
    TextView label2View;
    TextView label3View;
    TextView label4View;
    /**
     * Caption of the context spinner, shown and hidden together with it, so visible only on the
     * glucose form.
     */
    TextView contextText;

    /**
     * Position of the device whose values the fields currently hold, and -1 until restoreFormState
     * loads the saved one. The listener saves under this position before it updates it, so the
     * value must stay one selection behind during that save.
     */
    int selectedPosition = -1;

    // This is to store the instance of BaseManager
    BaseManager baseManager = null;
    /**
     * Changed only by the service callbacks and onPause. It is true while a connection is live.
     */
    boolean bound = false;

    // True from a successful bindService in onResume until the unbind in onPause.
    private boolean bindRequested = false;

    /**
     * Fixed integer sample sequence that sendEcg copies into every ECG waveform metric; nothing
     * the user types changes it. It is static and shared by all instances, and sendEcg only reads
     * it.
     */
    static int[] ecgWaveform = new int[]{   453, 280, 99, -50, -148, -191, -193, -154, -115, -77, -48, -29, -18, -13, -14, -18, -23, -24,
            -19, -11, -4, 0, 1, -5, -14, -22, -25, -20, -7, 12, 34, 50, 56, 52, 43, 34, 29, 28, 33, 40,
            50, 62, 72, 78, 80, 73, 61, 48, 38, 35, 43, 56, 72, 89, 100, 106, 110, 114, 120, 129, 141,
            154, 166, 179, 193, 207, 220, 230, 233, 231, 228, 227, 232, 241, 250, 255, 256, 255, 251,
            246, 239, 231, 220, 207, 194, 182, 175, 174, 176, 174, 165, 150, 133, 122, 120, 128, 139,
            147, 149, 146, 139, 133, 132, 133, 135, 137, 136, 130, 121, 108, 91, 67, 37, 1, -39, -78, -113,
            -140, -158, -169, -174, -177, -181, -185, -187, -187, -184, -178, -172, -167, -164, -163, -161,
            -156, -153, -151, -152, -159, -165, -166, -163, -160, -160, -166, -175, -183, -187, -189, -192,
            -200, -212, -222, -227, -224, -213, -199, -188, -180, -179, -184, -192, -201, -208, -211, -211,
            -208, -202, -194, -186, -172, -154, -137, -123, -115, -113, -117, -119, -120, -119, -117, -113,
            -105, -94, -81, -72, -68, -71, -77, -80, -76, -65, -48, -32, -19, -11, -9, -11, -15, -21,
            -26, -29, -29, -24, -17, -8, 0, 4, 9, 15, 22, 27, 28, 26, 24, 27, 37, 53, 70, 82, 86, 84, 79,
            76, 75, 81, 87, 90, 84, 70, 49, 26, 9, 1, 0, 8, 15, 18, 15, 6, -6, -19, -29, -34, -36, -37, -39,
            -46, -57, -67, -72, -73, -66, -58, -50, -45, -44, -48, -53, -59, -67, -75, -85, -95, -102, -98,
            -69, -2, 111, 268, 443, 597, 686, 696, 569, 390, 185, 6, -113, -169, -177, -150, -117, -86, -59,
            -37, -21, -11, -9, -20, -37, -52, -60, -61, -53, -46, -45, -53, -64, -72, -75, -73, -69, -63,
            -58, -51, -42, -36, -33, -32, -33, -35, -38, -40, -42, -43, -40, -35, -29, -23, -19, -17, -12,
            -6, 2, 13, 22, 30, 37, 40, 39, 38, 40, 44, 54, 69, 82, 91, 97, 101, 107, 120, 137, 153, 162,
            163, 154, 142, 134, 132, 138, 146, 151, 148, 136, 118, 98, 79, 66, 58, 56, 59, 62, 63, 60, 54,
            48, 45, 44, 42, 39, 33, 23, 13, 5, 0, 0, 4, 11, 17, 22, 25, 22, 15, 9, 4, 1, 3, 7, 7, 4, -2,
            -11, -16, -15, -9, -3, 0, 0, 1, 3, 8, 10, 11, 7, 1, -5, -9, -13, -16, -15, -15, -16, -18, -22,
            -28, -33, -34, -31, -28, -23, -19, -17, -16, -13, -9, -6, -3, -1, -1, -1, -1, -2, -3, -5, -6,
            -7, -9, -14, -24, -36, -45, -47, -37, -20, -2, 11, 14, 8, -1, -13, -23, -30, -34, -36, -36,
            -35, -32, -29, -27, -26, -25, -22, -18, -12, -5, 1, 6, 7, 1, -10, -21, -31, -36, -34, -29, -26, -21,
            -17, -16, -13, -12, -14, -16, -18, -23, -30, -37, -42, -41, -35, -25, -15, -8, -2, 5, 16, 30, 44,
            53, 57, 58, 52, 44, 34, 23, 12, 3, -2, -5, -6, -7, -10, -15, -19, -23, -25, -26, -27, -31, -35,
            -38, -39, -36, -32, -33, -39, -50, -64, -72, -71, -62, -48, -34, -27, -29, -40, -57, -79, -102,
            -118, -122, -103, -50, 45, 183, 350, 514, 634, 674, 620, 483, 296, 105, -51, -150, -188, -174,
            -132, -83, -42, -20, -14, -17, -21, -22, -20, -19, -25, -38, -55, -69, -74, -66, -50, -31, -17,
            -11, -13, -16, -17, -14, -10, -8, -11, -19, -27, -31, -29, -23, -15, -11, -10, -12, -13, -13,
            -9, -2, 5, 12, 20, 27, 34, 40, 44, 48, 50, 53, 56, 62, 68, 74, 77, 77, 76, 77, 80, 88, 99, 108,
            115, 118, 119, 116, 114, 114, 116, 122, 129, 132, 129, 121, 108, 95, 83, 74, 66, 57, 49, 40, 32,
            27, 25, 22, 19, 18, 20, 24, 30, 31, 29, 25, 20, 17, 20, 25, 28, 29, 26, 21, 18, 19, 23, 29,
            35, 36, 33, 29, 25, 24, 30, 36, 42, 45, 44, 39, 34, 28, 26, 30, 36, 44, 52, 56, 54, 48, 42, 37,
            33, 31, 28, 23, 20, 19, 23, 28, 33, 35, 35, 32, 30, 29, 30, 33, 37, 38, 37, 35, 32, 28, 23,
            17, 6, -7, -22, -33, -35, -29, -15, 0, 12, 16, 12, 1, -8, -12, -10, -7, -8, -15, -31, -50, -66,
            -75, -76, -68, -56, -48, -46, -52, -63, -76, -82, -83, -78, -72, -66, -64, -62, -61, -63, -68,
            -76, -87, -96, -98, -93, -82, -71, -65, -64, -73, -84, -90, -89, -82, -66, -47, -30, -16, -8,
            -5, -2, 0, -1, -6, -19, -35, -49, -58, -59, -53, -50, -51, -57, -65, -70, -68, -61, -54, -48,
            -47, -50, -53, -56, -59, -63, -66, -70, -73, -72, -68, -60, -50, -41, -35, -36, -41, -52, -66,
            -83, -102, -118, -126, -114, -73, 6, 127, 281, 444, 579, 650, 652, 519, 349, 165, 10, -87, -129,
            -133, -111, -89, -74, -64, -57, -50, -44, -35, -28, -24, -19, -13, -7, 0, 7, 10, 7, 1, -7,
            -18, -28, -34, -35, -27, -16, -5, 0, 0, -5, -12, -17, -18, -14, -10, -8, -5, -5, -5, -5, -5,
            -8, -10, -9, -6, 0, 10, 21, 30, 35, 37, 39, 43, 51, 60, 65, 67, 63, 57, 55, 57, 64, 75, 89,
            100, 110, 117, 118, 112, 103, 95, 89, 85, 85, 85, 80, 73, 64, 51, 37, 25, 17, 13, 12, 12, 8,
            1, -4, -8, -6, 0, 5, 7, 6, 6, 7, 11, 16, 18, 10, -4, -19, -32, -37, -31, -18, -2, 11, 20, 22,
            19, 14, 10, 10, 9, 4, -6, -20, -33, -36, -28, -14, -2, 0, -6, -16, -22, -18, -9, -1, 1, -1,
            -10, -21, -30, -35, -34, -29, -21, -13, -8, -7, -12, -18, -23, -24, -19, -15, -14, -16, -20, -23,
            -27, -30, -32, -33, -32, -29, -27, -28, -33, -39, -41, -35, -23, -9, 1, 4, 3, 0, -4, -12, -19,
            -27, -36, -41, -42, -40, -35, -30, -27, -28, -34, -42, -50, -56, -57, -50, -40, -30, -23, -21,
            -26, -36, -45, -50, -51, -43, -33, -22, -14, -10, -14, -24, -41, -60, -76, -83, -75, -53, -20, 10,
            34, 48, 51, 51, 55, 63, 70, 73, 70, 59, 46, 36, 30, 26, 22, 15, 6, -2, -6, -5, -1, 1, 3, 3, 2, 0,
            -6, -18, -35, -50, -61, -64, -60, -55, -51, -48, -44, -40, -37, -37, -43, -54, -64, -67, -65, -67,
            -75, -92, -116, -130, -112, -49, 66, 229, 409, 568, 667, 684, 593, 436, 247, 66, -70, -147, -169,
            -152, -118, -85, -62, -52, -49, -48, -45, -41, -37, -34, -32, -31, -33, -38, -45, -52, -55, -51,
            -45, -40, -36, -35, -38, -37, -34, -28, -20, -13, -12, -15, -22, -32, -40, -44, -44, -43, -38,
            -32, -23, -11, 0, 8, 14, 16, 15, 13, 10, 6, 2, 0, 1, 8, 22, 37, 52, 61, 63, 59, 57, 60, 71,
            87, 101, 107, 103, 92, 79, 68, 61, 56, 52, 47, 39, 32, 27, 23, 19, 15, 10, 3, -2, -9, -16, -23,
            -30, -37, -42, -46, -50, -52, -53, -49, -43, -36, -32, -31, -34, -39, -43, -44, -40, -34, -27,
            -22, -20, -22, -26, -28, -24, -16, -4, 4, 6, 0, -11, -21, -28, -26, -19, -13, -11, -14, -22,
            -31, -35, -34, -30, -24, -19, -17, -16, -18, -19, -17, -15, -11, -7, -5, -8, -15, -26, -36, -42,
            -43, -36, -29, -26, -25, -24, -24, -19, -11, -4, 0, 2, 2, 0, -3, -12, -24, -38, -52, -62, -65,
            -62, -53, -41, -31, -27, -28, -32, -37, -38, -36, -33, -31, -32, -37, -40, -43, -44, -38, -33,
            -30, -31, -37, -43, -48, -49, -46, -43, -43, -45, -46, -44, -39, -32, -29, -32, -40, -51, -60,
            -63, -59, -49, -35, -22, -16, -14, -16, -18, -13, 0, 16, 32, 44, 46, 38, 27, 19, 15, 13, 9, 2,
            -9, -20, -25, -26, -24, -21, -21, -26, -31, -34, -38, -44, -49, -55, -58, -59, -55, -54, -54, -55,
            -55, -51, -45, -43, -45, -52, -61, -68, -69, -59, -51, -48, -55, -75, -95, -100, -67, 17, 159,
            339, 518, 647, 688, 628, 482, 294, 110, -34, -120, -149, -137, -104, -65, -35, -18, -12, -11,
            -14, -18, -22, -25, -26, -19, -6, 8, 18, 20, 11, -3, -15, -22, -23, -19, -14, -14, -17, -19,
            -20, -16, -8, -2, 1, 4, 1, -5, -13, -21, -28, -27, -20, -11, -2, 0, -2, -6, -7, -4, 3, 11, 17,
            20, 21, 20, 21, 26, 35, 47, 58, 65, 68, 68, 68, 71, 77, 85, 90, 93, 94, 91, 89, 87, 86, 84,
            82, 77, 68, 55, 39, 23, 8, -1, -5, -6, 0, 2, 1, -5, -17, -29, -35, -33, -24, -9, 5, 14, 17, 13,
            3, -7, -16, -22, -24, -22, -18, -12, -7, -4, -2, 0, -1, -2, -4, -6, -8, -7, -6, -4, -3, -5, -7,
            -9, -13, -19, -25, -31, -36, -37, -35, -34, -33, -33, -35, -37, -38, -40, -42, -43, -37, -31, -27, -25,
            -30, -40, -50, -58, -61, -59, -55, -53, -54, -59, -66, -67, -62, -52, -43, -38, -40, -44, -43, -34,
            -21, -11, -6, -14, -30, -47, -61, -69, -66, -57, -43, -29, -20, -18, -20, -23, -21, -15, -9, -6,
            -12, -25, -40, -52, -59, -60, -54, -46, -36, -21, -9, -3, -5, -14, -28, -40, -43, -39, -33, -27,
            -26, -28, -27, -22, -13, -4, 1, 4, 7, 14, 26, 38, 46, 49, 47, 39, 30, 19, 7, -4, -12, -15, -17, -20,
            -24, -29, -33, -34, -29, -26, -24, -23, -27, -33, -43, -58, -74, -89, -95, -90, -77, -61, -49, -42, -41,
            -41, -42, -46, -53, -67, -86, -105, -118, -123, -115, -87, -29, 69, 212, 382, 543, 651, 674, 596, 441, 250,
            69, -65, -140, -162, -146, -114, -81, -56, -40, -30, -24, -21, -19, -20, -23, -22, -17, -9, -1, 1, -1, -9,
            -18, -21, -19, -14, -9, -6, -9, -14, -17, -18, -11, 0, 17, 34, 46, 49, 40, 22, 1, -14, -21, -17, -6, 5,
            15, 21, 23, 26, 31, 39, 49, 57, 62, 61, 57, 55, 53, 55, 58, 59, 57, 54, 50, 50, 52, 57, 65, 74, 82, 88,
            91, 88, 82, 76, 68, 61, 54, 46, 38, 31, 24, 14, 2, -12, -25, -32, -33, -25, -17, -13, -15, -21, -32,
            -41, -46, -45, -36, -22, -8, 2, 8, 7, 3, -1, -8, -15, -20, -24, -27, -24, -18, -11, -4, 0, 0, -3,
            -6, -11, -13, -12, -10, -9, -6, -6, -10, -14, -18, -23, -24, -23, -21, -20, -18, -19, -20, -21, -22,
            -22, -21, -22, -26, -30, -32, -28, -19, -7, 2, 5, 3, -3, -11, -17, -19, -18, -12, -3, 1, 3, 0, -6,
            -13, -18, -22, -24, -24, -22, -18, -15, -13, -13, -12, -9, -2, 4, 9, 10, 2, -5, -11, -14, -13, -11,
            -9, -8, -13, -18, -24, -28, -29, -23, -20, -19, -21, -25, -27, -24, -18, -10, -2, 2, 4, 3, 1, 0, -1,
            -6, -14, -25, -36, -42, -40, -31, -18, -6, 0, 3, 8, 16, 26, 36, 43, 46, 45, 41, 33, 22, 6, -9,
            -21, -29, -34, -38, -44, -52, -60, -62, -60, -53, -45, -41, -39, -38, -37, -35, -32, -34, -44, -60,
            -76, -86, -84, -72, -58, -47, -43, -46, -56, -71, -89, -111, -130, -139, -126, -75, 23, 171, 351,
            525, 647, 676, 602, 446, 251, 66, -70, -147, -171, -159, -130, -98, -73, -56, -46, -44, -45, -49,
            -52, -53, -49, -40, -31, -23, -17, -14, -12, -11, -14, -22, -35, -51, -64, -67, -62, -51,
            -42, -36, -32, -28, -21, -11, -1, 5, 7, 3, -2, -8, -14, -17, -18, -18, -14, -5, 5, 15, 25,
            32, 39, 49, 61, 72, 81, 83, 79, 73, 72, 76, 84, 94, 99, 97, 92, 88, 89, 93, 96, 97, 93, 87,
            84, 85, 87, 89, 90, 80, 65, 47, 26, 7, -5, -12, -13, -12, -11, -14, -20, -26, -28, -26, -20,
            -14, -10, -11, -13, -16, -17, -16, -14, -14, -16, -17, -18, -16, -13, -12, -15, -22, -31, -35, -32,
            -21, -4, 9, 15, 12, 4, -4, -6, -3, 0, -1, -8, -22, -37, -45, -47, -36, -21, -7, -1,
            -3, -10, -17, -19, -13, -5, 0, 2, -2, -10, -14, -15, -16, -16, -18, -20, -21, -17, -14, -12, -14,
            -19, -25, -29, -27, -22, -16, -13, -14, -17, -22, -24, -21, -15, -9, -3, 0, 1, -1, -8, -16, -26,
            -34, -38, -35, -30, -23, -16, -14, -17, -21, -25, -27, -23, -16, -8, 0, 5, 6, 2, -6, -20, -31,
            -37, -34, -26, -18, -16, -27, -44, -59, -65, -57, -37, -14, 1, 7, 3, -7, -18, -24, -25, -14,
            1, 18, 32, 42, 43, 34, 24, 14, 4, -5, -13, -24, -38, -49, -56, -61, -59, -54, -50, -52, -59,
            -67, -71, -67, -57, -46, -42, -49, -61, -71, -75, -69, -58, -51, -52, -62, -77, -93, -103, -104, -96,
            -86, -78, -77, -84, -87, -75, -31, 59, 197, 363, 517, 615, 631, 530, 365, 172, 0, -118, -176, -184,
            -157, -124, -92, -69, -56, -47, -41, -37, -33, -30, -30, -30, -33, -36, -40, -45, -47, -43, -35,
            -24, -14, -9, -11, -19, -28, -37, -42, -39, -32, -26, -21, -20, -22, -26, -27, -25, -20, -11,
            -1, 7, 16, 24, 30, 35, 39, 41, 44, 47, 50, 54, 57, 57, 55, 52, 50, 54, 66, 82, 97, 106, 108,
            106, 104, 107, 113, 121, 124, 122, 117, 110, 105, 99, 92, 83, 73, 61, 48, 35, 23, 14, 8, 4, 1,
            -5, -13, -21, -27, -29, -26, -21, -15, -13, -13, -17, -24, -32, -38, -42, -40, -34, -26, -18,
            -11, -6, -4, -3, -3, -5, -8, -12, -18, -23, -27, -27, -25, -21, -17, -14, -14, -13, -12, -11,
            -9, -8, -9, -10, -8, -3, 3, 8, 9, 0, -10, -20, -24, -22, -15, -9, -7, -7, -7, -8, -8, -8, -9,
            -11, -12, -11, -9, -8, -6, -6, -5, -2, 1, 3, 3, 2, 3, 6, 10, 11, 5, -7, -20,
            -30, -32, -24, -14, -8, -8, -13, -19, -21, -16, -9, -4, -1, 0, 0, -1, -3, -8, -15, -18, -19, -12,
            -4, -2, -8, -17, -26, -30, -28, -22, -16, -14, -15, -18, -23, -28, -34, -40, -42, -39, -30, -16,
            -4, 2, 3, 1, 0, -1, 6, 19, 33, 46, 52, 50, 41, 31, 20, 11, 4, -3, -12, -21, -29, -38, -46, -50, -51,
            -44, -33, -24, -23, -33, -49, -64, -71, -68, -62, -55, -52, -51, -56, -59, -64,
            -71, -78, -79, -75, -66, -55, -51, -59, -76, -98, -113, -104, -58, 35, 180, 353, 517, 631,
            657, 585, 437, 252, 74, -59, -133, -153, -135, -100, -66, -45, -42, -51, -64, -73, -75, -68, -56,
            -42, -30, -21, -16, -17, -21, -27, -33, -35, -34, -30, -27, -25, -23, -21, -15, -7, 1, 7, 8, -1,
            -15, -27, -34, -30, -16, 0, 14, 22, 24, 23, 21, 18, 15, 12, 9, 11, 21, 36, 55, 71, 82, 87, 88,
            87, 88, 90, 94, 101, 110, 119, 128, 134, 136, 134, 129, 120, 109, 100, 93, 92, 101, 112, 118, 116,
            102, 80, 59, 46, 41, 43, 49, 54, 52, 41, 21, -6, -37, -63, -75, -76, -64, -53, -50, -56,
            -70, -85, -96, -101, -103, -103, -102, -101, -96, -87, -78, -67, -56, -50, -46, -44, -45, -45, -43, -38, -32, -24, -18, -17, -23, -32,
            -41, -47, -50, -48, -44, -40, -35, -29, -23, -19, -14, -11, -9, -8, -8, -9, -12, -18, -25, -34,
            -44, -54, -60, -58, -49, -36, -22, -13, -10, -13, -18, -22, -23, -18, -10, -4, -1, -2, -9, -18, -28, -37, -42, -46,
            -51, -54, -52, -44, -31, -16, -6, -3, -9, -17, -23, -24, -20, -15, -14, -19, -27, -36, -42, -43, -33, -19, -5, 4,
            5, -7, -22, -36, -44, -41, -29, -16, -4, 2, 0, -8, -23, -39, -51, -57, -55, -47, -37, -27, -20, -16,
            -14, -14, -10, -2, 9, 21, 30, 32, 31, 32, 34, 39, 42, 37, 22, 3, -14, -28, -32, -29, -24, -19,
            -18, -25, -36, -48, -57, -60, -58, -56, -55, -62, -71, -79, -81, -76, -66, -56, -49, -47, -50, -55, -58, -60,
            -60, -61, -69, -85, -104, -123, -133, -121, -76, 11, 144, 312, 485, 623, 688, 655, 531, 351, 161, 3, -96,
            -137, -140, -107, -72, -42, -22, -11, -6, -7, -10, -15, -21, -26, -28, -26, -21, -16, -11, -8, -6, -4, -2,
            -1, -3, -9, -16, -20, -16, -8, 0, 3, -2, -18, -35, -43, -44, -31, -14, -3, -1, -9, -20, -30, -32,
            -24, -13, -1, 7, 9, 8, 5, 5, 12, 24, 38, 49, 52, 48, 42, 39, 43, 53, 62, 68, 71, 71,
            71, 76, 82, 86, 87, 85, 78, 70, 63, 59, 54, 46, 34, 17, -1, -16, -23, -20, -10, 2, 13, 18,
            16, 8, -1, -8, -10, -6, -1, 0, -2, -10, -17, -18, -14, -8, -2, 1, 4, 9, 16, 23, 24, 20,
            12, 4, -3, -7, -9, -12, -14, -14, -11, -5, 2, 7, 9, 6, 0, -6, -9, -10, -7, -5, -3, -2, 0, 2,
            6, 9, 10, 7, 0, -7, -15, -21, -23, -24, -22, -20, -19, -18, -17, -14, -11, -8, -5, -2, 1, 3, 1,
            -4, -15, -26, -33, -32, -26, -16, -7, -2, -4, -11, -21, -29, -33, -33, -28, -22, -19, -18, -16, -17, -21,
            -25, -29, -32, -28, -17, -7, -1, -5, -19, -38, -54, -63, -64, -55, -45, -36, -28, -20, -13, -6, -4, -7,
            -14, -22, -29, -31, -28, -23, -17, -12, -11, -13, -18, -27, -35, -40, -38, -31, -18, -1, 15, 33, 46, 54,
            55, 46, 32, 18, 6, -1, -10, -21, -34, -46, -55, -59, -60, -62, -67, -71, -74, -72, -66, -58, -53, -54,
            -59, -66, -72, -73, -70, -63, -57, -55, -56, -59, -61, -65, -71, -80, -97, -117, -134, -141, -122, -61, 49,
            206, 383, 538, 628, 639, 526, 362, 177, 11, -104, -162, -173, -154, -121, -90, -65, -48, -37, -30,
            -26, -24, -25, -29, -33, -38, -39, -37, -32, -25, -19, -16, -13, -11, -9, -6, -5, -9, -13, -16,
            -16, -13, -11, -10, -9, -9, -6, -1, 3, 8, 15, 21, 29, 38, 45, 48, 47, 42, 35, 27, 18, 13, 11,
            18, 32, 49, 65, 76, 80, 81, 82, 89, 101, 113, 123, 127, 125, 119, 115, 112, 110, 113, 118, 123, 125,
            120, 103, 76, 46, 20, 6, 4, 7, 11, 8, 0, -11, -21, -28, -30, -32, -35, -39, -40, -38, -30,
            -20, -12, -10, -15, -26, -39, -44, -43, -36, -28, -24, -26, -29, -32, -32, -28, -20, -12, -4, -1, -6,
            -17, -30, -40, -42, -35, -25, -17, -13, -15, -18, -20, -18, -16, -14, -13, -14, -16, -16, -15, -16,
            -20, -25, -31, -35, -33, -27, -21, -16, -15, -17, -20, -21, -23, -27, -31, -35, -37, -34, -29, -24,
            -21, -20, -17, -11, -4, 0, -2, -13, -30, -45, -54, -56, -50, -38, -24, -13, -7, -11, -22, -35, -46,
            -52, -51, -45, -37, -29, -22, -15, -14, -22, -33, -46, -56, -58, -52, -42, -34, -31, -33, -39, -44,
            -45, -41, -36, -32, -34, -42, -52, -59, -60, -50, -36, -21, -8, 0, 1, 0, 1, 7, 18, 31, 38, 39,
            25, 9, -4, -14, -18, -19, -20, -22, -24, -27, -33, -41, -51, -61, -70, -76, -79, -79, -76, -70, -63,
            -59, -58, -61, -65, -70, -71, -67, -61, -55, -51, -50, -58, -66, -75, -84, -93, -101, -106, -98, -63, 10,
            132, 291, 457, 591, 651, 615, 490, 308, 116, -42, -143, -183, -185, -144, -104, -69, -46, -33, -25, -21,
            -18, -17, -18, -20, -20, -22, -25, -30, -40, -49, -53, -51, -44, -35, -26, -19, -11, -3, 2, 7, 9,
            8, 7, 7, 6, 6, 7, 5, 2, 0, -3, -7, -8, -4, 2, 13, 26, 38, 46, 50, 52, 55, 60,
            67, 74, 79, 84, 89, 91, 92, 91, 90, 89, 95, 105, 114, 121, 123, 120, 116, 112, 110, 109, 107, 104, 100, 94,
            83, 72, 62, 51, 41, 34, 28, 21, 12, 1, -10, -20, -27, -26, -19, -11, -4, -2, -7, -15, -25, -33, -35,
            -29, -18, -3, 10, 17, 14, 5, -7, -17, -18, -8, 3, 10, 6, -5, -20, -29, -26, -16, -3, 4, 6, 1,
            -3, -8, -13, -16, -18, -16, -10, -2, 4, 9, 7, 0, -7, -11, -14, -13, -15, -25, -36, -46, -51, -46,
            -33, -19, -10, -8, -10, -16, -22, -27, -31, -34, -36, -35, -34, -31, -27, -23, -19, -17, -14, -14, -15, -17,
            -22, -31, -40, -46, -48, -43, -34, -25, -20, -19, -23, -27, -28, -27, -23, -18, -14, -12, -13, -19, -30, -42,
            -50, -54, -53, -49, -43, -34, -23, -12, -3, -1, -8, -21, -34, -43, -44, -39, -33, -27, -25, -26, -26, -23,
            -20, -15, -12, -12, -13, -11, -6, 5, 21, 34, 42, 43, 36, 29, 23, 20, 14, 6, -6, -21, -33, -39, -39, -37,
            -37, -39, -44, -48, -47, -42, -36, -33, -38, -52, -68, -81, -87, -84, -72, -61, -54, -51, -55, -62, -66, -66,
            -65, -66, -74, -92, -115, -132, -133, -85, 4, 145, 319, 494, 627, 680, 635, 505, 326, 141, -8, -105, -151,
            -158, -139, -112, -87, -69, -56, -48, -42, -37, -34, -35, -41, -46, -49, -50, -45, -39, -34, -30, -27, -22,
            -17, -13, -10, -9, -7, -5, -3, -4, -9, -19, -28, -34, -31, -21, -8, 1, 4, 2, -3, -8, -10, -5,
            2, 12, 20, 26, 29, 30, 33, 36, 38, 43, 49, 56, 67, 79, 88, 91, 89, 84, 80, 81, 87, 94, 99, 103,
            104, 103, 100, 95, 86, 77, 71, 67, 66, 67, 63, 51, 35, 17, 2, -8, -14, -20, -25, -31, -37, -40,
            -38, -34, -28, -23, -19, -15, -11, -8, -6, -7, -10, -14, -16, -16, -17, -22, -29, -34, -35, -28, -17, -6, -1,
            0, -2, -4, -2, 1, 5, 6, 3, -3, -8, -13, -15, -12, -8, -6, -5, -8, -16, -29, -41, -50, -52,
            -42, -27, -10, 1, 7, 5, -2, -8, -12, -13, -11, -10, -13, -17, -20, -19, -16, -15, -18, -24, -31, -34,
            -30, -21, -14, -11, -14, -22, -30, -32, -27, -16, -4, 5, 8, 2, -5, -13, -19, -21, -18, -18, -20,
            -25, -33, -39, -40, -35, -25, -15, -6, -4, -10, -20, -27, -31, -28, -18, -8, -5, -7, -14, -21, -25,
            -26, -24, -25, -28, -31, -32, -28, -20, -12, -8, -10, -15, -21, -24, -19, -9, 5, 19, 31, 37, 38, 34,
            31, 26, 19, 11, 1, -10, -23, -33, -41, -47, -50, -54, -56, -56, -53, -48, -41, -37, -36, -41, -48, -57,
            -66, -74, -83, -90, -91, -87, -77, -66, -59, -57, -57, -61, -65, -73, -85, -104, -122, -128, -107, -44, 70,
            227, 399, 546, 623, 625, 485, 305, 111, -49, -149, -186, -176, -139, -96, -59, -36, -26, -25, -35, -46, -56,
            -63, -64, -59, -48, -33, -20, -11, -10, -16, -26, -35, -39, -37, -31, -22, -15, -13, -13, -12, -7, 0, 6,
            7, 1, -9, -16, -17, -7, 3, 15, 21, 21, 18, 16, 16, 19, 24, 30, 36, 41, 45, 48, 51, 56,
            63, 71, 80, 86, 91, 96, 100, 102, 104, 106, 110, 117, 125, 129, 125, 115, 102, 91, 82, 75, 65, 51,
            34, 17, 2, -8, -11, -9, -3, 4, 7, 3, -9, -26, -39, -45, -43, -37, -30, -28, -30, -33, -35, -35,
            -32, -30, -31, -34, -37, -37, -34, -27, -20, -15, -13, -14, -14, -15, -14, -14, -16, -20, -23, -24, -23,
            -21, -21, -23, -27, -29, -28, -26, -24, -23, -23, -24, -23, -20, -17, -17, -20, -24, -25, -20, -11, 0,
            5, 0, -12, -29, -43, -48, -43, -32, -22, -17, -16, -21, -28, -33, -35, -36, -34, -29, -22, -13,
            -3, 3, 5, 2, -5, -16, -26, -32, -35, -35, -34, -32, -29, -27, -27, -29, -32, -34, -31, -23,
            -13, -6, -3, -8, -20, -31, -40, -45, -43, -37, -32, -28, -26, -29, -35, -42, -49, -56, -58, -52,
            -39, -23, -8, 0, 1, -6, -11, -13, -10, -3, 4, 10, 16, 21, 26, 30, 31, 22, 8, -9,
            -25, -35, -39, -42, -47, -55, -63, -69, -71, -68, -63, -59, -58, -59, -60, -60, -60, -59, -58, -57, -55,
            -54, -54, -53, -52, -53, -57, -71, -93, -119, -141, -149, -134, -88, -1, 129, 290, 455, 584, 637, 593, 463,
            283, 97, -50, -138, -172, -164, -134, -100, -72, -53, -41, -36, -33, -30, -29, -27, -27, -30, -37, -45,
            -51, -49, -39, -26, -19, -18, -26, -35, -38, -37, -34, -31, -30, -26, -18, -8, 1, 4, 0, -6,
            -11, -12, -4, 6, 18, 29, 36, 37, 32, 26, 20, 19, 26, 36, 46, 54, 60, 66, 73, 79,
            84, 85, 84, 83, 82, 82, 88, 99, 113, 128, 140, 143, 136, 123, 110, 98, 91, 86, 82, 76,
            68, 58, 45, 29, 12, -5, -19, -25, -23, -15, -3, 5, 8, 4, -4, -15, -27, -35, -39, -39,
            -37, -33, -30, -30, -29, -28, -25, -20, -14, -11, -10, -11, -14, -18, -23, -28, -31, -32, -26, -20,
            -15, -15, -19, -23, -25, -20, -11, -2, 4, 8, 7, 4, 0, -6, -16, -27, -35, -41, -39, -31,
            -21, -12, -4, 0, 0, 0, 0, -1, 0, 0, -6, -15, -24, -31, -33, -27, -16, -6, -2,
            -5, -14, -25, -34, -35, -28, -19, -11, -8, -12, -20, -26, -27, -25, -19, -14, -13, -16, -18, -19,
            -18, -14, -13, -14, -19, -26, -31, -32, -27, -19, -13, -12, -18, -28, -37, -41, -39, -35, -33, -32,
            -34, -36, -37, -33, -32, -33, -32, -29, -22, -11, -2, 0, -4, -15, -27, -33, -29, -15, 4, 22,
            33, 35, 28, 18, 10, 4, 1, 3, 6, 8, 8, 4, -5, -20, -35, -48, -56, -59, -61, -61,
            -59, -58, -56, -54, -56, -58, -60, -59, -55, -50, -49, -55, -64, -73, -77, -74, -69, -68, -76, -93, -113,
            -123, -108, -57, 37, 176, 341, 503, 621, 659, 603, 465, 282, 99, -44, -130, -158, -145, -109, -73, -48,
            -39, -42, -50, -54, -51, -45, -40, -39, -40, -41, -36, -27, -17, -7, -1, 0, 0, -3, -10, -20,
            -28, -32, -33, -28, -22, -20, -21, -23, -21, -19, -14, -7, -2, 0, 6, 12, 19, 25, 29, 31, 34,
            39, 45, 49, 48, 44, 38, 35, 36, 43, 53, 63, 73, 81, 89, 97, 103, 107, 108, 104, 98, 91, 85, 80,
            81, 88, 97, 104, 106, 98, 84, 69, 54, 41, 31, 21, 8, -4, -16, -25, -29, -26, -22, -21, -24,
            -30, -37, -39, -35, -29, -23, -21, -24, -29, -35, -38, -37, -32, -25, -17, -12, -11, -16, -23, -28,
            -29, -25, -16, -8, -3, -2, -4, -8, -12, -13, -13, -11, -9, -9, -11, -17, -25, -33, -35, -31,
            -23, -15, -9, -8, -12, -13, -12, -9, -6, -4, -6, -13, -20, -30, -37, -39, -34, -26, -14, -8,
            -10, -19, -32, -43, -48, -44, -34, -21, -12, -8, -10, -15, -23, -28, -29, -27, -20, -11, -2, 3,
            2, -5, -15, -23, -29, -31, -27, -27, -26, -24, -23, -21, -19, -22, -29, -36, -41, -42, -33, -22,
            -13, -9, -11, -18, -27, -32, -33, -30, -23, -19, -20, -27, -34, -39, -37, -26, -10, 3, 15, 21,
            20, 18, 15, 14, 16, 22, 27, 30, 29, 25, 16, 5, -8, -22, -33, -37, -32, -23, -17, -16,
            -28, -47, -67, -79, -83, -77, -63, -48, -39, -37, -46, -58, -66, -68, -62, -54, -49, -48, -50, -54,
            -59, -68, -84, -108, -133, -143, -120, -47, 80, 249, 423, 563, 626, 594, 476, 302, 116, -40, -142, -186,
            -188, -142, -96, -56, -31, -20, -18, -22, -23, -24, -25, -26, -27, -25, -23, -19, -16, -17, -23, -30,
            -35, -37, -32, -21, -8, 0, 5, 1, -8, -18, -23, -22, -16, -8, -1, 2, 4, 6, 11, 17,
            24, 32, 37, 38, 38, 40, 41, 45, 51, 54, 53, 51, 51, 54, 60, 70, 79, 86, 92, 99,
            105, 110, 112, 110, 106, 99, 93, 89, 88, 92, 99, 103, 104, 99, 90, 78, 66, 51, 34, 17, 4, -2,
            -5, -6, -10, -20, -34, -47, -53, -54, -41, -25, -13, -9, -14, -24, -34, -37, -34, -26, -18, -15,
            -18, -25, -34, -42, -45, -47, -45, -39, -32, -23, -14, -10, -13, -21, -34, -45, -48, -43, -32, -20,
            -12, -11, -17, -24, -29, -31, -29, -24, -19, -14, -12, -13, -20, -31, -46, -58, -63, -56, -36, -10,
            11, 19, 11, -8, -30, -44, -47, -43, -36, -32, -33, -34, -36, -36, -36, -35, -34, -30, -22, -14,
            -6, 0, 1, -2, -12, -25, -38, -45, -47, -44, -39, -35, -32, -29, -24, -16, -7, -2, 0, -2,
            -6, -9, -11, -13, -15, -20, -25, -32, -40, -46, -48, -43, -31, -13, 3, 11, 9, 0, -13, -20,
            -16, -3, 11, 23, 29, 31, 30, 27, 25, 24, 26, 31, 35, 34, 29, 20, 9, 2, 0, -2,
            -5, -9, -15, -22, -28, -31, -34, -36, -36, -37, -37, -38, -38, -37, -35, -33, -31, -32, -35, -39,
            -43, -47, -50, -50, -53, -60, -76, -100, -123, -133, -112, -44, 76, 237, 408, 550, 622, 623,
            487, 316, 127, -37, -150, -205, -214, -189, -150, -109, -75, -53, -44, -47, -52, -56, -53,
            -45, -33, -26, -24, -25, -29, -31, -30, -30, -34, -40, -49, -55, -57, -50, -37, -24, -14,
            -10, -11, -12, -10, -3, 5, 12, 14, 11, 6, 4, 6, 15, 23, 25, 21, 11, 1, -1, 7,
            24, 44, 61, 68, 66, 62, 61, 67, 77, 88, 93, 91, 83, 77, 75, 78, 87, 97,
            105, 109, 109, 105, 98, 92, 88, 84};

    /**
     * Returns minus the number of digits after the first dot, to pair with getScaledValue: '12.34'
     * gives -2, '120' gives 0 and '.5' gives -1. Empty text gives 0. split drops trailing empty
     * pieces, so '12.' gives 0. With several dots only the piece after the first one counts, so
     * '1.2.3' gives -1.
     */
    private int getDecimalPlaces(final EditText textView){
        // Empty text counts as zero decimals, matching the zero that getScaledValue returns for
        // the same field.
        if (textView.getText().toString().isEmpty())
            return 0;

        // The dot is escaped because split takes a regular expression, where a bare dot would
        // match every character and leave no pieces.
        final String [] number = textView.getText().toString().split("\\.");
        return (number.length>1) ? -(number[1].length()) : 0;
    }

    /**
     * Removes every dot and parses the rest as an int, so '12.34' gives 1234 and '-5.5' gives -55;
     * together with getDecimalPlaces this keeps all typed digits. Empty text gives 0. Letters, a
     * comma, or a number past the int range make Integer.valueOf throw NumberFormatException,
     * which onOptionsItemSelected catches.
     */
    private int getScaledValue(final EditText textView){
        if (textView.getText().toString().isEmpty())
            return 0;

        return Integer.valueOf(textView.getText().toString().replace(".",""));
    }

    // Maps the position of the context spinner to its context code
    private int getGlucoseTypeCode(int index){
        // Positions 0 to 4 follow the order of the context spinner's items. Any other position,
        // including -1 when nothing is selected, yields 0.
        switch(index){
            case 0: return 29260;
            case 1: return 29261;
            case 2: return 29264;
            case 3: return 29268;
            case 4: return 29272;
            default: return 0;
        }
    }

    /**
     * Matches the spinner's selected label against fixed unit strings, which must equal the items
     * of the unit array resources character for character, degree sign included; an unknown label
     * gives 0. Callers add 4<<16, which is 262144, so mmHg becomes 3872 + 262144 = 266016, with
     * the unit code kept in the low 16 bits.
     */
    private int getUnitCode(Spinner spinner){
        int unitCode;
        String unit =  spinner.getSelectedItem().toString();
        switch(unit){
            case "mmHg":  unitCode=3872; break;
            case "mmol/l": unitCode=4722; break;
            case "mg/dl": unitCode=2130; break;
            case "kPa": unitCode= 3843; break;
            case "kg": unitCode=1731; break;
            case "lb": unitCode=1760; break;
            case "bpm": unitCode=2720; break;
            case "%":  unitCode=544; break;
            case "°F":   unitCode= 4416; break;
            case "°C": unitCode=6048; break;
            default: unitCode=0; break;
        }

        return unitCode;
    }

    /**
     * Builds the starting intermediary for every send method, stamped with the given time and a
     * fresh config from BaseManager.createConfig(). The device's Wi-Fi MAC address fills the
     * Bluetooth address field. The app's version name becomes the description, and its version
     * code, as text, becomes the location. Each send method then adds a specialization, identity
     * strings and metrics, and passes the result to addManualData.
     */
    private MdsIntermediary createIntermediary(TimeStruct timeStruct){
        MdsIntermediary intermediary = new MdsIntermediary(timeStruct, BaseManager.createConfig());
        intermediary.setDeviceName("H@H Manual Entry Manufacturers");
        intermediary.setBluetoothAddress(HealthAtHome.getWifiMacAddress(context));
        // The same time is passed with false; send methods repeat this exact call when a typed
        // timestamp is present.
        intermediary.setCurrentTime(timeStruct, false);
        // If the first package lookup throws, neither the description nor the location is set.
        // Only an error is logged, and the intermediary is still returned and sent.
        try {
            intermediary.setDeviceDescription(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            intermediary.setLocation(String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException nnfe) {
            AppLog.logMessage(TAG, context,"e", "HH2: Unable to get H@H version");
        }
        return intermediary;
    }

    /**
     * Loads the saved device position and then, by the label at that position, the saved texts,
     * unit positions and captions of that device's form. selectedPosition is set before the
     * listener first reports the restored selection. That first report's saveFormState therefore
     * writes these restored texts back under the same device's keys rather than under -1. Field
     * visibility, hints and unit adapters are left to the setup method that the listener runs.
     */
    private void restoreFormState() {
        // Defaults to 0, the first device item, on a first start. The stored value is passed to
        // getItemAtPosition below, so it must be a valid index into the device array.
        selectedPosition = PreferenceHelper.getInt(context, PreferenceHelper.SELECTED_DEVICE, 0);
        deviceSpinner.setSelection(selectedPosition);
        // Each branch compares the label literally. A label matching no branch leaves the fields
        // and captions as the layout created them.
        if (deviceSpinner.getItemAtPosition(selectedPosition).toString().equals("Blood Pressure Cuff")) {
            unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.BP_UNITS, 0));
            measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_SYSTOLIC, ""));
            measurement2Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_DIASTOLIC, ""));
            measurement3Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_MEAN, ""));
            measurement4Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_PULSE, ""));
            timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_TIMESTAMP, ""));
            label1View.setText("Systolic:");
            label2View.setText("Diastolic:");
            label3View.setText("MAP or mean:");
            label4View.setText("Pulse Rate:");
            label2View.setVisibility(View.VISIBLE);
            label3View.setVisibility(View.VISIBLE);
            label4View.setVisibility(View.VISIBLE);

        } else if (deviceSpinner.getItemAtPosition(selectedPosition).toString().equals("Glucose Meter")) {
            unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.GLUCOSE_UNITS, 0));
            measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.GLUCOSE_VALUE, ""));
            timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.GLUCOSE_TIMESTAMP, ""));
            label1View.setText("Glucose concentration:");
            label2View.setVisibility(View.GONE);
            label3View.setVisibility(View.GONE);
            label4View.setVisibility(View.GONE);

        } else if (deviceSpinner.getItemAtPosition(selectedPosition).toString().equals("Weight Scale")) {
            unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.WEIGHT_UNITS, 0));
            measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.WEIGHT_VALUE, ""));
            timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.WEIGHT_TIMESTAMP, ""));
            label1View.setText("Body weight:");
            label2View.setVisibility(View.GONE);
            label3View.setVisibility(View.GONE);
            label4View.setVisibility(View.GONE);

        } else if (deviceSpinner.getItemAtPosition(selectedPosition).toString().equals("Pulse Oximeter")) {
            // No unit positions are restored for the pulse oximeter, and none are saved for it
            // either.
            measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.SPO2_VALUE, ""));
            measurement4Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.SPO2_PULSE, ""));
            timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.SPO2_TIMESTAMP, ""));
            label1View.setText("SpO2 Oxygen saturation:");
            label4View.setText("Pulse Rate:");
            label2View.setVisibility(View.GONE);
            label3View.setVisibility(View.GONE);
            label4View.setVisibility(View.VISIBLE);

        } else if (deviceSpinner.getItemAtPosition(selectedPosition).toString().equals("Thermometer")) {
            unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.TEMPERATURE_UNITS, 0));
            measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.TEMPERATURE_VALUE, ""));
            timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.TEMPERATURE_TIMESTAMP, ""));
            label1View.setText("Body temperature:");
            label2View.setVisibility(View.GONE);
            label3View.setVisibility(View.GONE);
            label4View.setVisibility(View.GONE);

        } else if (deviceSpinner.getItemAtPosition(selectedPosition).toString().equals("Urine Analyzer")) {
            // Both urine unit spinners read the glucose units key, the same key the glucose form
            // reads, so a unit saved by one form shows up in the other.
            unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.GLUCOSE_UNITS, 0));
            unitsSpinner2.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.GLUCOSE_UNITS, 0));
            measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.URINE_PROTEIN, ""));
            measurement4Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.URINE_GLUCOSE, ""));
            timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.URINE_TIMESTAMP, ""));
            label1View.setText("Urine Protein Concentration:");
            label4View.setText("Urine Glucose Concentration:");
            label2View.setVisibility(View.GONE);
            label3View.setVisibility(View.GONE);
            label4View.setVisibility(View.VISIBLE);

        } else if (deviceSpinner.getItemAtPosition(selectedPosition).toString().equals("Basic ECG")){
            measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.ECG_HEART_RATE, ""));
            timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.ECG_TIMESTAMP, ""));
            label1View.setText("Ecg heart rate:");
            label2View.setVisibility(View.GONE);
            label3View.setVisibility(View.GONE);
            label4View.setVisibility(View.GONE);
        }
    }

    /**
     * Installs the layout's toolbar as the action bar with an empty title and an up arrow; a tap
     * on that arrow reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the up arrow is only enabled when an action bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Binds all widgets and gives the device spinner its listener and item list. It then restores
     * the saved form, which must come last because restoreFormState writes to every field and
     * caption bound above.
     */
    private void setupViews(){
        deviceSpinner = findViewById(R.id.device_spinner);
        deviceSpinner.setOnItemSelectedListener(itemSelectedListener);
        // Items come from specialization_array. Their order must match the positions saveFormState
        // switches on, and their labels must match the strings compared in the listener,
        // restoreFormState and sendData.
        ArrayAdapter<CharSequence> deviceAdapter = ArrayAdapter.createFromResource(this,
                R.array.specialization_array, android.R.layout.simple_dropdown_item_1line);

        deviceSpinner.setAdapter(deviceAdapter);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        unitsSpinner1 = findViewById(R.id.spinner_units1);
        unitsSpinner2 = findViewById(R.id.spinner_units2);

        contextSpinner = findViewById(R.id.spinner_context);

        measurement1Edit = findViewById(R.id.edit_msmt1);
        measurement2Edit = findViewById(R.id.edit_msmt2);
        measurement3Edit = findViewById(R.id.edit_msmt3);
        measurement4Edit = findViewById(R.id.edit_msmt4);
        timestampEdit = findViewById(R.id.edit_timestamp);

        label1View = findViewById(R.id.txt_label1);
        label2View = findViewById(R.id.txt_label2);
        label3View = findViewById(R.id.txt_label3);
        label4View = findViewById(R.id.txt_label4);

        // Before API 17 the four measurement fields and the timestamp field get a plain white
        // background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            measurement1Edit.setBackgroundColor(Color.WHITE);
            measurement2Edit.setBackgroundColor(Color.WHITE);
            measurement3Edit.setBackgroundColor(Color.WHITE);
            measurement4Edit.setBackgroundColor(Color.WHITE);
            timestampEdit.setBackgroundColor(Color.WHITE);
        }
        contextText = findViewById(R.id.context_text);
        // Sets the device selection from preferences; the listener then builds the matching form
        // when the spinner reports that selection.
        restoreFormState();
    }

    /**
     * Attached only to deviceSpinner, so every call comes from the device list.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        // The order of steps matters. saveFormState runs with the old selectedPosition while the
        // fields still hold the old device's text, then a setup method refills them for the new
        // label, and only then is pos stored. Storing pos first would file the old device's values
        // under the new device's keys.
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            AppLog.logMessage(TAG, context,"d", "HH2: Item selected");
            // The cast holds because this listener is attached only to a Spinner.
            Spinner spinner = (Spinner) parent;
            saveFormState(selectedPosition);
            // Only the device spinner id is handled; any other id falls to the default branch and
            // only the save and the position update take effect.
            switch (spinner.getId()) {
                case R.id.device_spinner:
                    // Labels are compared literally. A label matching none of them leaves the
                    // current form in place, though its position is still stored below.
                    if (spinner.getItemAtPosition(pos).toString().equals("Blood Pressure Cuff"))
                            setupBloodPressureForm();

                    else if (spinner.getItemAtPosition(pos).toString().equals("Glucose Meter"))
                        setupGlucoseForm();

                    else if (spinner.getItemAtPosition(pos).toString().equals("Weight Scale"))
                        setupWeightScaleForm();

                    else if (spinner.getItemAtPosition(pos).toString().equals("Pulse Oximeter"))
                        setupPulseOximeterForm();

                    else if (spinner.getItemAtPosition(pos).toString().equals("Thermometer"))
                        setupThermometerForm();

                    else if (spinner.getItemAtPosition(pos).toString().equals("Urine Analyzer"))
                        setupUrineAnalyzerForm();

                    else if (spinner.getItemAtPosition(pos).toString().equals("Basic ECG"))
                        setupEcgForm();

                    break;

                default:
                    break;
            }
            selectedPosition = pos;
        }

        // Nothing is saved or rebuilt when the selection is cleared.
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Writes the device position and that device's field texts and unit positions to preferences,
     * choosing keys by position: 0 blood pressure, 1 glucose, 2 weight, 3 pulse oximeter, 4
     * thermometer, 5 urine analyzer, 6 ECG. This assumes specialization_array lists the devices in
     * that order. A position outside 0 to 6 stores only the position. Six of the seven branches
     * also reset label1View, and two of them label4View, to that device's caption.
     */
    private void saveFormState(int selectedPosition) {

        // Read back by restoreFormState as the starting selection the next time the screen opens.
        PreferenceHelper.putInt(context, PreferenceHelper.SELECTED_DEVICE, selectedPosition);

        switch(selectedPosition) {
        case 0:
                PreferenceHelper.putInt(context, PreferenceHelper.BP_UNITS, unitsSpinner1.getSelectedItemPosition());
                PreferenceHelper.putString(context, PreferenceHelper.BP_SYSTOLIC, measurement1Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.BP_DIASTOLIC, measurement2Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.BP_MEAN, measurement3Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.BP_PULSE, measurement4Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.BP_TIMESTAMP, timestampEdit.getText().toString());
            break;

        // The glucose context spinner position is not stored, so the context choice is not kept
        // between visits.
        case 1:
                PreferenceHelper.putInt(context, PreferenceHelper.GLUCOSE_UNITS, unitsSpinner1.getSelectedItemPosition());
                PreferenceHelper.putString(context, PreferenceHelper.GLUCOSE_VALUE, measurement1Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.GLUCOSE_TIMESTAMP, timestampEdit.getText().toString());
                label1View.setText("Glucose concentration:");
            break;

        case 2:
                PreferenceHelper.putInt(context, PreferenceHelper.WEIGHT_UNITS, unitsSpinner1.getSelectedItemPosition());
                PreferenceHelper.putString(context, PreferenceHelper.WEIGHT_VALUE, measurement1Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.WEIGHT_TIMESTAMP, timestampEdit.getText().toString());
                label1View.setText("Body weight:");
            break;

        // No unit positions are stored for the pulse oximeter, matching setupPulseOximeterForm,
        // which sets none.
        case 3:
                PreferenceHelper.putString(context, PreferenceHelper.SPO2_VALUE, measurement1Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.SPO2_PULSE, measurement4Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.SPO2_TIMESTAMP, timestampEdit.getText().toString());
                label1View.setText("SpO2 Oxygen saturation:");
                label4View.setText("Pulse Rate:");

            break;

        case 4:
                PreferenceHelper.putInt(context, PreferenceHelper.TEMPERATURE_UNITS, unitsSpinner1.getSelectedItemPosition());
                PreferenceHelper.putString(context, PreferenceHelper.TEMPERATURE_VALUE, measurement1Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.TEMPERATURE_TIMESTAMP, timestampEdit.getText().toString());
                label1View.setText("Body temperature:");

            break;

        // Both unit spinners write to the same key, so the value left in it is the position of
        // unitsSpinner2. The glucose form reads this key too.
        case 5:
                PreferenceHelper.putInt(context, PreferenceHelper.GLUCOSE_UNITS, unitsSpinner1.getSelectedItemPosition());
                PreferenceHelper.putInt(context, PreferenceHelper.GLUCOSE_UNITS, unitsSpinner2.getSelectedItemPosition());
                PreferenceHelper.putString(context, PreferenceHelper.URINE_PROTEIN, measurement1Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.URINE_GLUCOSE, measurement4Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.URINE_TIMESTAMP, timestampEdit.getText().toString());
                label1View.setText("Urine Protein Contentration:");
                label4View.setText("Urine Glucose Contentration:");

            break;

        // ECG keeps its unit position under its own key, which setupEcgForm reads back.
        case 6:
                PreferenceHelper.putInt(context, PreferenceHelper.ECG_UNITS, unitsSpinner1.getSelectedItemPosition());
                PreferenceHelper.putString(context, PreferenceHelper.ECG_HEART_RATE, measurement1Edit.getText().toString());
                PreferenceHelper.putString(context, PreferenceHelper.ECG_TIMESTAMP, timestampEdit.getText().toString());
                label1View.setText("ECG Heart Rate:");
        default:
            break;
        }
    }

    /**
     * Sends one reading with two metrics. The first is the pulse from field 4 as a FLOAT with the
     * unitsSpinner2 unit. The second is a compound of systolic, diastolic and mean from fields 1
     * to 3 as SFLOAT entries sharing the unitsSpinner1 unit. sendData checks field 1 and this
     * method checks fields 2 to 4; any empty one means nothing is built.
     */
    private void sendBloodPressure(){
        if (measurement2Edit.getText().toString().isEmpty() ||
                measurement3Edit.getText().toString().isEmpty() ||
                measurement4Edit.getText().toString().isEmpty())
            return;

        // One time value serves as the intermediary's time and as the default reference time of
        // both metrics.
        final TimeStruct timeStruct = TimeStruct.now();

        MdsIntermediary intermediary = createIntermediary(timeStruct);
        // The specialization and the identity strings mark this as the manual blood pressure
        // source. The serial number ends with the phone's Wi-Fi MAC address.
        intermediary.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1007))
                .withFraction(1));
        intermediary.setSerialNumber("Manual-BP-" + HealthAtHome.getWifiMacAddress(context));
        intermediary.setVendorName("BP Monitor Emulator");
        intermediary.setHardwareVersion("Manual.BP.1234");
        intermediary.setSystemId("ECDE3DFFFFFFFF00");

        // pulse
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x482A), timeStruct);
        // A typed pulse of '72' gives MderFloat(0, 72, FLOAT). If unitsSpinner2 shows 'bpm', the
        // unit value is 2720 + 262144 = 264864. A parse failure here throws before anything is
        // handed to the service.
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement4Edit),getScaledValue(measurement4Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner2)+(4<<16)));
        // A typed timestamp applies only to this first metric; the compound below always takes the
        // current time.
        if (timestampEdit.getText() != null && !timestampEdit.getText().toString().isEmpty()) {
            intermediary.setCurrentTime(timeStruct,false);
            metric.setReferenceTime(TimeStruct.fromIsoString(timestampEdit.getText().toString()));
        } else {
            metric.setReferenceTime(timeStruct);
        }
        // Every metric built in this activity gets the same count code, 3072.
        metric.setCountCode(3072);

        intermediary.addMetric(metric);

        // Blood Pressure
        metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x4A04), timeStruct);
        metric.setCountCode(3072);

        // A systolic of '120.5' gives MderFloat(-1, 1205, SFLOAT). With mmHg its unit value is
        // 3872 + 262144 = 266016; diastolic and mean use the same unit value.
        metric.addCompoundEntry(new CompoundEntry(new MderFloat(getDecimalPlaces(measurement1Edit),getScaledValue(measurement1Edit), MderFloat.FloatFormat.SFLOAT), // systolic
                MetricFormatter.compose(2,0x4A05), getUnitCode(unitsSpinner1)+(4<<16)));
        metric.addCompoundEntry(new CompoundEntry(new MderFloat(getDecimalPlaces(measurement2Edit),getScaledValue(measurement2Edit), MderFloat.FloatFormat.SFLOAT), // diastolic
                MetricFormatter.compose(2,0x4A06), getUnitCode(unitsSpinner1)+(4<<16)));
        metric.addCompoundEntry(new CompoundEntry(new MderFloat(getDecimalPlaces(measurement3Edit),getScaledValue(measurement3Edit), MderFloat.FloatFormat.SFLOAT), // map
                MetricFormatter.compose(2,0x4A07), getUnitCode(unitsSpinner1)+(4<<16)));

        metric.setReferenceTime(timeStruct);

        intermediary.addMetric(metric);
        // Needs baseManager, which only onServiceConnected sets. It is the last step, reached only
        // after every field has parsed, so a reading is handed over whole or not at all.
        baseManager.addManualData(intermediary);
    }

    /**
     * Sends a context metric and then a glucose metric. The context metric is an enum whose code
     * comes from the context spinner position through getGlucoseTypeCode; the glucose metric takes
     * field 1 with the unitsSpinner1 unit. Only sendData's field 1 check guards this method. The
     * typed timestamp goes to the context metric, while the value metric always uses the current
     * time.
     */
    private void sendGlucose(){

        final TimeStruct timeStruct = TimeStruct.now();

        MdsIntermediary intermediary = createIntermediary(timeStruct);
        intermediary.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1011))
                .withFraction(1));
        intermediary.setSerialNumber("Manual-Glucose-" + HealthAtHome.getWifiMacAddress(context));
        intermediary.setVendorName("Glucose Monitor Emulator");
        intermediary.setHardwareVersion("Manual.Glucose.1234");
        intermediary.setSystemId("ECDE3DFFFFFFFF01");

        // glucose context
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(0x0080,0x7248), timeStruct);
        // Context position 2, for example, passes 29264 to compose. A position outside 0 to 4
        // passes 0.
        metric.setEnumEntry(new EnumEntry(MetricFormatter.compose(0x0080,getGlucoseTypeCode(contextSpinner.getSelectedItemPosition()))));

        if (timestampEdit.getText() != null && !timestampEdit.getText().toString().isEmpty()) {
            intermediary.setCurrentTime(timeStruct,false);
            metric.setReferenceTime(TimeStruct.fromIsoString(timestampEdit.getText().toString()));
        } else {
            metric.setReferenceTime(timeStruct);
        }
        metric.setCountCode(3072);
        intermediary.addMetric(metric);

        // glucose
        metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x7270), timeStruct);
        // A typed '5.6' gives MderFloat(-1, 56, FLOAT). With mmol/l the unit value is 4722 +
        // 262144 = 266866.
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement1Edit),getScaledValue(measurement1Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner1)+(4<<16)));
        metric.setReferenceTime(timeStruct);
        metric.setCountCode(3072);
        intermediary.addMetric(metric);
        baseManager.addManualData(intermediary);
    }

    /**
     * Dispatches on the selected device label to one send method. An empty field 1 returns before
     * any of them runs, making it the one check all devices share. An unknown label sends nothing.
     * A NumberFormatException from parsing passes up to onOptionsItemSelected.
     */
    private void sendData(){
        if (measurement1Edit.getText().toString().isEmpty())
            return;

        switch(deviceSpinner.getSelectedItem().toString()){
            case "Basic ECG":sendEcg(); break;
            case "Blood Pressure Cuff": sendBloodPressure(); break;
            case "Glucose Meter": sendGlucose(); break;
            case "Weight Scale": sendWeightScale(); break;
            case "Pulse Oximeter": sendPulseOximeter(); break;
            case "Thermometer": sendThermometer(); break;
            case "Urine Analyzer": sendUrineAnalyzer(); break;
            default: break;
        }

    }

    /**
     * Needs field 4 as well as field 1. It builds a pulse metric from field 4 with the
     * unitsSpinner2 unit and an SpO2 metric from field 1 with the unitsSpinner1 unit. Both metrics
     * get the same extra code through addLongCode. The typed timestamp goes to the pulse metric
     * only.
     */
    private void sendPulseOximeter(){

        if (measurement4Edit.getText().toString().isEmpty())
            return;

        final TimeStruct timeStruct = TimeStruct.now();

        MdsIntermediary intermediary = createIntermediary(timeStruct);
        intermediary.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1004))
                .withFraction(1));
        intermediary.setSerialNumber("Manual-PO-" + HealthAtHome.getWifiMacAddress(context));
        intermediary.setVendorName("Pulse Oximeter Device Emulator");
        intermediary.setHardwareVersion("Manual.PulseOx.1234");
        intermediary.setSystemId("ECDE3DFFFFFFFF03");

        // pulse
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x481A), timeStruct);
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement4Edit),getScaledValue(measurement4Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner2)+(4<<16)));
        metric.addLongCode(MetricFormatter.compose(2, 0x4C3C));
        if (timestampEdit.getText() != null && !timestampEdit.getText().toString().isEmpty()) {
            intermediary.setCurrentTime(timeStruct,false);
            metric.setReferenceTime(TimeStruct.fromIsoString(timestampEdit.getText().toString()));
        } else {
            metric.setReferenceTime(timeStruct);
        }
        metric.setCountCode(3072);

        intermediary.addMetric(metric);

        // SpO2
        metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x4BB8), timeStruct);
        // A typed '97' with the '%' unit gives MderFloat(0, 97, FLOAT) and a unit value of 544 +
        // 262144 = 262688.
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement1Edit),getScaledValue(measurement1Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner1)+(4<<16)));
        metric.setReferenceTime(timeStruct);
        metric.setCountCode(3072);
        metric.addLongCode(MetricFormatter.compose(2, 0x4C3C));

       intermediary.addMetric(metric);
        baseManager.addManualData(intermediary);
    }

    /**
     * Sends one temperature metric from field 1 with the unitsSpinner1 unit. Nothing but
     * sendData's check guards it, and a typed timestamp becomes this metric's reference time.
     */
    private void sendThermometer(){
        final TimeStruct timeStruct = TimeStruct.now();

        MdsIntermediary intermediary = createIntermediary(timeStruct);
        intermediary.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1008))
                .withFraction(1));
        intermediary.setSerialNumber("Manual-Temp-" + HealthAtHome.getWifiMacAddress(context));
        intermediary.setVendorName("Temperature Device Emulator");
        intermediary.setHardwareVersion("Manual.Temp.1234");
        intermediary.setSystemId("ECDE3DFFFFFFFF04");

        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x4B5C), timeStruct);
        // A typed '37.2' with °C gives MderFloat(-1, 372, FLOAT) and a unit value of 6048 + 262144
        // = 268192.
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement1Edit),getScaledValue(measurement1Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner1)+(4<<16)));

        if (timestampEdit.getText() != null && !timestampEdit.getText().toString().isEmpty()) {
            intermediary.setCurrentTime(timeStruct,false);
            metric.setReferenceTime(TimeStruct.fromIsoString(timestampEdit.getText().toString()));
        } else {
            metric.setReferenceTime(timeStruct);
        }
        metric.setCountCode(3072);

        intermediary.addMetric(metric);
        baseManager.addManualData(intermediary);
    }

    /**
     * Needs field 4 as well as field 1. The glucose metric built first takes field 4 with the
     * unitsSpinner2 unit and the typed timestamp. The protein metric takes field 1 with the
     * unitsSpinner1 unit and the current time.
     */
    private void sendUrineAnalyzer(){
        if (measurement4Edit.getText().toString().isEmpty())
            return;

        final TimeStruct timeStruct = TimeStruct.now();

        MdsIntermediary intermediary = createIntermediary(timeStruct);
        intermediary.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1016))
                .withFraction(1));
        intermediary.setSerialNumber("Manual-URINE-ANAL-" + HealthAtHome.getWifiMacAddress(context));
        intermediary.setVendorName("Urine Analyzer Emulator");
        intermediary.setHardwareVersion("Manual.UrineAnalyzer.1234");
        intermediary.setSystemId("ECDE3DFFFFFFFF05");

        // urine glucose concentration
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x7074), timeStruct);
        // A typed '0.8' becomes the text '08' after the dot is removed, which parses to 8, giving
        // MderFloat(-1, 8, FLOAT). With mg/dl the unit value is 2130 + 262144 = 264274.
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement4Edit),getScaledValue(measurement4Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner2)+(4<<16)));
        if (timestampEdit.getText() != null && !timestampEdit.getText().toString().isEmpty()) {
            intermediary.setCurrentTime(timeStruct,false);
            metric.setReferenceTime(TimeStruct.fromIsoString(timestampEdit.getText().toString()));
        } else {
            metric.setReferenceTime(timeStruct);
        }
        metric.setCountCode(3072);

        intermediary.addMetric(metric);

        // urine protein concentration
        metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x71F4), timeStruct);
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement1Edit),getScaledValue(measurement1Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner1)+(4<<16)));
        metric.setReferenceTime(timeStruct);
        metric.setCountCode(3072);
        intermediary.addMetric(metric);
        baseManager.addManualData(intermediary);
    }

    /**
     * Sends one weight metric from field 1 with the unitsSpinner1 unit. Nothing but sendData's
     * check guards it, and a typed timestamp becomes this metric's reference time.
     */
    private void sendWeightScale(){

        final TimeStruct timeStruct = TimeStruct.now();

        MdsIntermediary intermediary = createIntermediary(timeStruct);
        intermediary.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x100F))
                .withFraction(1));
        intermediary.setSerialNumber("Manual-Scale-" + HealthAtHome.getWifiMacAddress(context));
        intermediary.setVendorName("Weight Scale Emulator");
        intermediary.setHardwareVersion("Manual.Scale.1234");
        intermediary.setSystemId("ECDE3DFFFFFFFF02");

        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0xE140), timeStruct);
        // A typed '72.45' with kg gives MderFloat(-2, 7245, FLOAT) and a unit value of 1731 +
        // 262144 = 263875; with lb the unit value is 1760 + 262144 = 263904.
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement1Edit),getScaledValue(measurement1Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner1)+(4<<16)));

        if (timestampEdit.getText() != null && !timestampEdit.getText().toString().isEmpty()) {
            intermediary.setCurrentTime(timeStruct,false);
            metric.setReferenceTime(TimeStruct.fromIsoString(timestampEdit.getText().toString()));
        } else {
            metric.setReferenceTime(timeStruct);
        }
        metric.setCountCode(3072);

        intermediary.addMetric(metric);
        baseManager.addManualData(intermediary);
    }

    /**
     * Sends a waveform metric built from the fixed ecgWaveform samples, which carries the typed
     * timestamp if one was entered. It then sends a heart rate metric from field 1 with the
     * unitsSpinner1 unit at the current time. Only sendData's field 1 check guards it.
     */
    private void sendEcg(){
        final TimeStruct timeStruct = TimeStruct.now();

        MdsIntermediary intermediary = createIntermediary(timeStruct);
        intermediary.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x1006))
                .withFraction(1));
        intermediary.setSerialNumber("Manual-ECG-" + HealthAtHome.getWifiMacAddress(context));
        intermediary.setVendorName("Minimal ECG Monitor");
        intermediary.setHardwareVersion("Manual.ECG.1234");
        intermediary.setSystemId("ECDE3DFFFFFFFF06");

        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x0100), timeStruct);

        // RtsaEntry takes a list, so each int sample is boxed into a new ArrayList on every send;
        // the static array itself is only read.
        ArrayList<Integer> waveForm = new ArrayList<>();
        for(int sample : ecgWaveform)
            waveForm.add(sample);

            // The two MderFloat arguments, the 32 and the compose(4, 0x10B2) code are the same on
            // every send; no form field feeds into them.
            metric.setRtsaEntry(new RtsaEntry(new MderFloat(-2,1, MderFloat.FloatFormat.FLOAT),
                    new MderFloat(0,0, MderFloat.FloatFormat.FLOAT),
                    32,
                    waveForm,
                    MetricFormatter.compose(4, 0x10B2)));

        // Unlike the other send methods, the typed timestamp here goes to the waveform metric, and
        // the heart rate metric below takes the current time.
        if (timestampEdit.getText() != null && !timestampEdit.getText().toString().isEmpty()) {
            intermediary.setCurrentTime(timeStruct,false);
            metric.setReferenceTime(TimeStruct.fromIsoString(timestampEdit.getText().toString()));
        } else {
            metric.setReferenceTime(timeStruct);
        }
        metric.setCountCode(3072);

        intermediary.addMetric(metric);

        // heart rate
        metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2,0x4182), timeStruct);
        // A typed '72' gives MderFloat(0, 72, FLOAT). If unitsSpinner1 shows 'bpm', the unit value
        // is 2720 + 262144 = 264864.
        metric.setNumericEntry(new NumericEntry(new MderFloat(getDecimalPlaces(measurement1Edit),getScaledValue(measurement1Edit), MderFloat.FloatFormat.FLOAT),
                getUnitCode(unitsSpinner1)+(4<<16)));
        metric.setReferenceTime(timeStruct);
        metric.setCountCode(3072);
        intermediary.addMetric(metric);
        baseManager.addManualData(intermediary);

    }

    /**
     * Shows all four measurement fields and both unit spinners, hides the glucose context, and
     * fills the fields and the unitsSpinner1 position from the blood pressure keys. unitsSpinner2
     * gets a new pulse adapter but no saved position.
     */
    private void setupBloodPressureForm() {
        AppLog.logMessage(TAG, context,"d", "HH2: Set up Blood Pressure");

        // Values come from preferences, not from the fields. The listener has just saved the
        // previous device's text under that device's keys, so the text is replaced here, not
        // carried over.
        measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_SYSTOLIC, ""));
        measurement1Edit.setHint(R.string.edit_sys);
        measurement2Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_DIASTOLIC, ""));
        measurement2Edit.setHint(R.string.edit_dias);
        measurement2Edit.setVisibility(View.VISIBLE);
        measurement3Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_MEAN, ""));
        measurement3Edit.setHint(R.string.edit_mean);
        measurement3Edit.setVisibility(View.VISIBLE);
        measurement4Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_PULSE, ""));
        measurement4Edit.setHint(R.string.edit_pr);
        measurement4Edit.setVisibility(View.VISIBLE);
        timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.BP_TIMESTAMP, ""));
        contextSpinner.setVisibility(View.GONE);
        contextText.setVisibility(View.GONE);

        // createFromResource builds a fresh adapter on every switch, replacing the previous form's
        // unit list.
        ArrayAdapter<CharSequence> bpAdapter = ArrayAdapter.createFromResource(this,
                R.array.bp_units_array, android.R.layout.simple_spinner_item);
        bpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner1.setAdapter(bpAdapter);
        // The saved position is applied after setAdapter because a newly set adapter starts at its
        // first item.
        unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.BP_UNITS, 0));

        ArrayAdapter<CharSequence> pulseAdapter = ArrayAdapter.createFromResource(this,
                R.array.pulse_units_array, android.R.layout.simple_spinner_item);
        pulseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner2.setAdapter(pulseAdapter);
        unitsSpinner2.setVisibility(View.VISIBLE);
        label1View.setText("Systolic:");
        label2View.setText("Diastolic:");
        label3View.setText("MAP or mean:");
        label4View.setText("Pulse Rate:");
        label2View.setVisibility(View.VISIBLE);
        label3View.setVisibility(View.VISIBLE);
        label4View.setVisibility(View.VISIBLE);
    }

    /**
     * Shows field 1 for the heart rate with the pulse unit list on unitsSpinner1. It hides fields
     * 2 to 4, unitsSpinner2 and the context controls. Hidden fields keep their old text, but
     * sendEcg never reads them.
     */
    private void setupEcgForm() {
        AppLog.logMessage(TAG, context,"d", "HH2: Set up ECG");
        measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.ECG_HEART_RATE, ""));
        measurement1Edit.setHint(R.string.edit_hr);
        measurement2Edit.setVisibility(View.GONE);
        measurement3Edit.setVisibility(View.GONE);
        measurement4Edit.setVisibility(View.GONE);
        timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.ECG_TIMESTAMP, ""));
        contextSpinner.setVisibility(View.GONE);
        contextText.setVisibility(View.GONE);

        ArrayAdapter<CharSequence> unitsAdapter = ArrayAdapter.createFromResource(this,
                R.array.pulse_units_array, android.R.layout.simple_spinner_item);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner1.setAdapter(unitsAdapter);
        // Set after the adapter so the position from the ECG key is not lost to the new adapter's
        // first item.
        unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.ECG_UNITS, 0));
        unitsSpinner2.setVisibility(View.GONE);
        label1View.setText("ECG heart rate:");
        label2View.setVisibility(View.GONE);
        label3View.setVisibility(View.GONE);
        label4View.setVisibility(View.GONE);
    }

    /**
     * The only form that shows the context spinner and its caption. Field 1 and unitsSpinner1 use
     * the glucose keys and the glucose unit list, and fields 2 to 4 and unitsSpinner2 are hidden.
     */
    private void setupGlucoseForm() {
        AppLog.logMessage(TAG, context,"d", "HH2: Set up Glucometer");
        measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.GLUCOSE_VALUE, ""));
        measurement1Edit.setHint(R.string.edit_gluc);

        ArrayAdapter<CharSequence> glucAdapter = ArrayAdapter.createFromResource(this,
                R.array.glucose_units_array, android.R.layout.simple_spinner_item);
        glucAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner1.setAdapter(glucAdapter);
        // The same key is written by the urine analyzer branch of saveFormState, so the unit
        // restored here can come from that form.
        unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.GLUCOSE_UNITS, 0));
        measurement2Edit.setVisibility(View.GONE);
        measurement3Edit.setVisibility(View.GONE);
        measurement4Edit.setVisibility(View.GONE);
        timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.GLUCOSE_TIMESTAMP, ""));
        unitsSpinner2.setVisibility(View.GONE);
        contextSpinner.setVisibility(View.VISIBLE);
        contextText.setVisibility(View.VISIBLE);
        label1View.setText("Glucose concentration:");
        label2View.setVisibility(View.GONE);
        label3View.setVisibility(View.GONE);
        label4View.setVisibility(View.GONE);
    }

    /**
     * Shows field 1 for SpO2 with the percent list on unitsSpinner1, and field 4 for the pulse
     * with the pulse list on unitsSpinner2. Neither spinner gets a position after its new adapter.
     */
    private void setupPulseOximeterForm() {
        AppLog.logMessage(TAG, context,"d", "HH2: Set up Pulse Oximeter");
        measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.SPO2_VALUE, ""));
        measurement1Edit.setHint(R.string.edit_spo2);
        measurement2Edit.setVisibility(View.GONE);
        measurement3Edit.setVisibility(View.GONE);
        measurement4Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.SPO2_PULSE, ""));
        measurement4Edit.setHint(R.string.edit_pr);
        measurement4Edit.setVisibility(View.VISIBLE);
        timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.SPO2_TIMESTAMP, ""));
        contextSpinner.setVisibility(View.GONE);
        contextText.setVisibility(View.GONE);

        ArrayAdapter<CharSequence> spo2Adapter = ArrayAdapter.createFromResource(this,
                R.array.percent_array, android.R.layout.simple_spinner_item);
        spo2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner1.setAdapter(spo2Adapter);

        ArrayAdapter<CharSequence> pulseAdapter = ArrayAdapter.createFromResource(this,
                R.array.pulse_units_array, android.R.layout.simple_spinner_item);
        pulseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner2.setAdapter(pulseAdapter);

        unitsSpinner2.setVisibility(View.VISIBLE);
        label1View.setText("SpO2 Oxygen saturation:");
        label4View.setText("Pulse Rate:");
        label2View.setVisibility(View.GONE);
        label3View.setVisibility(View.GONE);
        label4View.setVisibility(View.VISIBLE);
    }

    /**
     * Single-value form. It hides fields 2 to 4, unitsSpinner2 and the context controls, and loads
     * the temperature unit list with its saved position.
     */
    private void setupThermometerForm() {
        AppLog.logMessage(TAG, context,"d", "HH2: Set up Thermometer");
        measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.TEMPERATURE_VALUE, ""));
        measurement1Edit.setHint(R.string.edit_temp);
        measurement2Edit.setVisibility(View.GONE);
        measurement3Edit.setVisibility(View.GONE);
        measurement4Edit.setVisibility(View.GONE);
        contextSpinner.setVisibility(View.GONE);
        timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.TEMPERATURE_TIMESTAMP, ""));
        contextText.setVisibility(View.GONE);

        ArrayAdapter<CharSequence> tempAdapter = ArrayAdapter.createFromResource(this,
                R.array.temp_units_array, android.R.layout.simple_spinner_item);
        tempAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner1.setAdapter(tempAdapter);
        // Applied after setAdapter so the saved unit is not replaced by the new adapter's first
        // item.
        unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.TEMPERATURE_UNITS, 0));
        unitsSpinner2.setVisibility(View.GONE);
        label1View.setText("Body temperature:");
        label2View.setVisibility(View.GONE);
        label3View.setVisibility(View.GONE);
        label4View.setVisibility(View.GONE);
    }

    /**
     * Shows field 1 for protein and field 4 for glucose, both with the glucose unit list. Each
     * spinner receives a separate adapter built from the same resource, and neither gets a
     * position afterwards.
     */
    private void setupUrineAnalyzerForm() {
        AppLog.logMessage(TAG, context,"d", "HH2: Set up Urine Analyzer");
        measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.URINE_PROTEIN, ""));
        measurement1Edit.setHint(R.string.edit_urprotein);
        measurement2Edit.setVisibility(View.GONE);
        measurement3Edit.setVisibility(View.GONE);
        measurement4Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.URINE_GLUCOSE, ""));
        measurement4Edit.setHint(R.string.edit_gluc);
        measurement4Edit.setVisibility(View.VISIBLE);
        timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.URINE_TIMESTAMP, ""));
        contextSpinner.setVisibility(View.GONE);
        contextText.setVisibility(View.GONE);

        ArrayAdapter<CharSequence> anAdapter = ArrayAdapter.createFromResource(this,
                R.array.glucose_units_array, android.R.layout.simple_spinner_item);
        anAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner1.setAdapter(anAdapter);

        ArrayAdapter<CharSequence> urnAdapter = ArrayAdapter.createFromResource(this,
                R.array.glucose_units_array, android.R.layout.simple_spinner_item);
        urnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner2.setAdapter(urnAdapter);
        unitsSpinner2.setVisibility(View.VISIBLE);
        label1View.setText("Urine Protein Concentration");
        label4View.setText("Urine Glucose Concentration:");
        label2View.setVisibility(View.GONE);
        label3View.setVisibility(View.GONE);
        label4View.setVisibility(View.VISIBLE);
    }


    /**
     * Single-value form. It hides fields 2 to 4, unitsSpinner2 and the context controls, and loads
     * the weight unit list with the position saved under the weight key.
     */
    private void setupWeightScaleForm() {
        AppLog.logMessage(TAG, context,"d", "HH2: Set up Weight Scale");
        measurement1Edit.setText(PreferenceHelper.getString(context, PreferenceHelper.WEIGHT_VALUE, ""));
        measurement1Edit.setHint(R.string.edit_weight);
        measurement2Edit.setVisibility(View.GONE);
        measurement3Edit.setVisibility(View.GONE);
        measurement4Edit.setVisibility(View.GONE);
        timestampEdit.setText(PreferenceHelper.getString(context, PreferenceHelper.WEIGHT_TIMESTAMP, ""));
        contextSpinner.setVisibility(View.GONE);
        contextText.setVisibility(View.GONE);

        ArrayAdapter<CharSequence> weightAdapter = ArrayAdapter.createFromResource(this,
                R.array.weight_units_array, android.R.layout.simple_spinner_item);
        weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner1.setAdapter(weightAdapter);

        unitsSpinner1.setSelection(PreferenceHelper.getInt(context, PreferenceHelper.WEIGHT_UNITS, 0));
        unitsSpinner2.setVisibility(View.GONE);
        label1View.setText("Body weight:");
        label2View.setVisibility(View.GONE);
        label3View.setVisibility(View.GONE);
        label4View.setVisibility(View.GONE);
    }

    /**
     * Inflates the menu that holds the send item. On a MenuBuilder, the restricted
     * setOptionalIconsVisible call, which is why lint is suppressed, lets icons also show in the
     * overflow list. Returning true makes the menu appear.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logMessage(TAG, context,"i", "HH2: onCreateOptionsMenu called");
        getMenuInflater().inflate(R.menu.manual_menu, menu);

        if (menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    /**
     * Saves the current form before closing, so typed values survive leaving with Back just as
     * they do with the up arrow or the send item.
     */
    @Override
    public void onBackPressed() {
        AppLog.logMessage(TAG, context,"d", "HH2: Android 'onBackPressed called");

        saveFormState(selectedPosition);

        finish();

        super.onBackPressed();
    }

    /**
     * Saves the form first for every item, so typed values persist whether the screen is left, a
     * reading is sent, or the item is not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        saveFormState(selectedPosition);

        // The toolbar's up arrow closes the screen without sending.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Sending closes the screen whether or not anything went out. Empty required fields return
        // early, and a bad number only logs an error; in both cases no reading reaches the
        // service.
        if (item.getItemId() == R.id.send_data) {
            try {
                sendData();
            } catch (NumberFormatException nfe) {
                AppLog.logMessage(TAG, context,"e", "HH2: Unable to read a measurement value");
            }
            finish();
            return true;
        }

        // Returning false passes unhandled items on to the default handling.
        return false;
    }

    /**
     * Inflates the layout first, then sets context, the toolbar and the views, in that order.
     * setupViews finds views in the inflated layout, and restoreFormState, which it calls, reads
     * preferences through context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_entry_layout);

        context = this;
        setupToolbar();
        setupViews();
    }

    /**
     * Connection to BaseManager used by onResume and onPause. It is the only place that assigns
     * baseManager, which every send method needs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The cast assumes the service's binder is a BaseManager.LocalBinder. getService gives the
        // instance that addManualData is called on.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            bound = true;
            AppLog.logMessage(TAG, context,"i", "HH2: Service is bounded");

            // cast the IBinder and get the BaseManager instance
            BaseManager.LocalBinder binder = (BaseManager.LocalBinder) service;
            baseManager = binder.getService();
        }

        // Clears bound but keeps the baseManager reference, so send methods still reach the last
        // instance.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
            AppLog.logMessage(TAG, context,"i", "HH2: Service is unbounded");
        }
    };

    /**
     * Binds with flags 0, without BIND_AUTO_CREATE, so this binding does not create BaseManager; a
     * connection is reported only once the service exists. bindRequested takes the result of
     * bindService, so a refused request is tried again on the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMessage(TAG, context,"i", "HH2: onResume called");

        if(!bindRequested){
            Intent intent = new Intent(context, BaseManager.class);
            bindRequested = bindService(intent, serviceConnection, 0);
        }
    }

    @Override
    public void onPause() {
        // Unbinds whenever a binding was registered, even before a connection was reported.
        // Clearing the flags lets onResume bind again.
        if(serviceConnection!=null && bindRequested) {
            // unbindService throws for a connection that is not registered, which is why the call
            // depends on bindRequested.
            unbindService(serviceConnection);
            bindRequested = false;
            bound = false;
        }
        super.onPause();
    }
}
