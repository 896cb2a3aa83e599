/*
 * Inflates fragment_my_webcams as its view, without attaching it to the container, and has no
 * state or behaviour beyond that.
 */
package com.cyvarix.webcams;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A placeholder fragment containing a simple view.
 */
public class MyWebcamsActivityFragment extends Fragment {

    /**
     * Kept public and empty because the framework re-creates fragments without arguments.
     */
    public MyWebcamsActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_webcams, container, false);
        return view;
    }
}
