/*
 * Fragment holding four lists of chart entries. Calling setRetainInstance(true) in onCreate keeps
 * the instance, and so the lists, across configuration changes.
 */
package de.talrolor.hawe.econtrol.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

public class RetainedFragment extends Fragment {
    private ArrayList<Entry> values;
    private ArrayList<Entry> values2;
    private ArrayList<Entry> values3;
    private ArrayList<Entry> values4;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

}
