/*
 * Fragment for the dot-area tab: the user takes three spot readings through
 * CSMeasurementControl.TriggerSpot, of bare paper, a solid patch and a tint patch. The tab shows
 * each reading's major density, colors the solid and tint swatches from their Lab values, and
 * shows the dot area once all three exist. Paper, Solid and Tint each turn a spectral reading into
 * values with ColorEngine and Session.config() and then call PopulateViews. Sample picks among
 * them in that order, and reset clears every stored result. FindViews must run before
 * PopulateViews, because PopulateViews writes to the widgets it binds.
 */
package com.cydedex.cssapp;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.cssapp.Color.ColorEngine;
import com.cydedex.cssapp.Color.Densities;
import com.cydedex.cssapp.Color.Lab;
import com.cydedex.cssapp.Color.Spectral;

/**
 * Use the {@link TabDots#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TabDots extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    TextView txtDensityPaper;
    TextView txtDensitySolid;
    TextView txtDensityTint;
    TextView txtDotArea;

    public TabDots() {
        // Required empty public constructor
    }

    public static TabDots newInstance(String param1, String param2) {
        TabDots fragment = new TabDots();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tab_dots, container, false);
        FindViews();
        PopulateViews();

        return rootView;
    }

    public void PopulateViews()
    {
        if (paperDensities != null)
        {
            // Shown with three decimals in the default locale, so a density of 0.0812 reads
            // "0.081".
            txtDensityPaper.setText(String.format("%.3f", paperDensities.MajorDensity()));
        }
        else
            txtDensityPaper.setText("---");

        // Solid and reset set or clear both values together, so they are null together; with no
        // solid reading the swatch turns transparent and the text shows "---".
        if ((solidDensities != null) && (solidLab != null)) {
            panelSolid.setBackgroundColor(solidLab.ToColor());
            txtDensitySolid.setText(String.format("%.3f", solidDensities.MajorDensity()));
        }
        else
        {
            panelSolid.setBackgroundColor(Color.TRANSPARENT);
            txtDensitySolid.setText("---");
        }

        if ((tintDensities != null) && (tintLab != null))
        {
            panelTint.setBackgroundColor(tintLab.ToColor());
            txtDensityTint.setText(String.format("%.3f", tintDensities.MajorDensity()));
        }
        else
        {
            panelTint.setBackgroundColor(Color.TRANSPARENT);
            txtDensityTint.setText("---");
        }

        UpdateDotArea();

        // Marks this tab as the active one, index 3.
        CSGuiLink.activeTab = 3;
    }

    ImageView panelSolid;
    ImageView panelTint;

    Button btnPaper;
    Button btnSolid;
    Button btnTint;
    Button btnReset;

    protected void FindViews()
    {
        btnPaper = (Button)rootView.findViewById(R.id.btnPaper);
        btnSolid = (Button)rootView.findViewById(R.id.btnSolid);
        btnTint = (Button)rootView.findViewById(R.id.btnTint);
        btnReset = (Button)rootView.findViewById(R.id.btnReset);
        txtDensityPaper = (TextView) rootView.findViewById(R.id.txtDensityPaper);
        txtDensitySolid = (TextView) rootView.findViewById(R.id.txtDensitySolid);
        txtDensityTint = (TextView) rootView.findViewById(R.id.txtDensityTint);
        txtDotArea = (TextView) rootView.findViewById(R.id.txtDotArea);

        panelSolid = (ImageView) rootView.findViewById(R.id.panelSolid);
        panelTint = (ImageView)rootView.findViewById(R.id.panelTint);

        btnPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPaper_Action();
            }
        });
        btnSolid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSolid_Action();
            }
        });
        btnTint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTint_Action();
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_Action();
            }
        });
    }

    /**
     * Results of the latest paper, solid and tint readings; null means not measured yet or cleared
     * by reset.
     */
    Densities paperDensities;
    Densities solidDensities;
    Densities tintDensities;
    Lab solidLab;
    Lab tintLab;


    /**
     * A failed reading leaves its field null, so the next Sample retries the same step. For
     * example, the first call measures paper, the second measures solid, and the third and every
     * later call replace the tint.
     */
    public void Sample() {
        // Measure paper first, then solid; once both exist every reading goes to tint
        if (paperDensities == null) {
            Paper();
        } else if (solidDensities == null) {
            Solid();
        } else {
            Tint();
        }
    }

    public void Paper(){
        // A null result from TriggerSpot means no reading, so the stored values and the view stay
        // as they were.
        Spectral spectral = CSMeasurementControl.TriggerSpot();
        if(spectral != null) {
            // Paper keeps only densities, because it has no swatch to color.
            paperDensities = ColorEngine.CalculateAllAbsoluteDensities(spectral, Session.config());
            PopulateViews();
        }
    }
    private void btnPaper_Action() {
        Paper();
    }


    public void Solid(){
        Spectral spectral = CSMeasurementControl.TriggerSpot();
        if(spectral != null){
            // The Lab value drives the swatch color, and the densities drive the text and the dot
            // area; a new solid reading replaces the old one and keeps paper and tint.
            solidLab = ColorEngine.CalculateAbsoluteLAB(spectral, Session.config());
            solidDensities = ColorEngine.CalculateAllAbsoluteDensities(spectral, Session.config());
            PopulateViews();
        }
    }
    private void btnSolid_Action() {
        Solid();
    }


    public void Tint(){
        Spectral spectral = CSMeasurementControl.TriggerSpot();
        if(spectral != null){
            // Same as Solid, but for the tint swatch, text and dot area.
            tintLab = ColorEngine.CalculateAbsoluteLAB(spectral, Session.config());
            tintDensities = ColorEngine.CalculateAllAbsoluteDensities(spectral, Session.config());
            PopulateViews();
        }
    }
    private void btnTint_Action() {
        Tint();
    }

    private void btnReset_Action()
    {
        // Clearing all five fields makes the next Sample start again with paper.
        paperDensities = null;
        solidDensities = null;
        tintDensities = null;
        solidLab = null;
        tintLab = null;
        PopulateViews();
    }

    private void UpdateDotArea()
    {
        // The dot area needs all three readings; if any is missing the label shows "---".
        if ((paperDensities != null) && (solidDensities != null) && (tintDensities != null))
        {
            float dotArea = ColorEngine.CalculateDotArea(paperDensities, solidDensities, tintDensities);
            // One decimal plus a percent sign, so 45.27 becomes "45.3%".
            txtDotArea.setText(String.format("%.1f", dotArea) + "%");
        }
        else
            txtDotArea.setText("---");
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
