/*
 * Edits the daily step goal. It loads the stored goal into an editable field, and three radio
 * buttons can fill in preset values with a matching picture. On save, it checks the field, writes
 * the value back to AppConfig and leaves the screen. The goal lives under the
 * "application_goal_caloric" key as a decimal string, read in initView and written in
 * saveStepIndex.
 */
package com.zalvazo.smartwatch.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.smartwatch.mobile.common.AppConfig;

public class SettingSportGoalFragment extends CustomFragment implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{

    /**
     * Preset goals in steps for the three radio choices; the ordinary value is also the default
     * when nothing is stored.
     */
    private static final int SPORT_GOAL_ORDINARY = 4000;
    private static final int SPORT_GOAL_NORMAL = 7000;
    private static final int SPORT_GOAL_EXCESS = 10000;

    private View root_view;
    private EditText step_num_et;
    private TextView good_level_tv;
    private ImageView sport_goal_image;

    /**
     * Goal as loaded from AppConfig, or as last parsed from the field.
     */
    private int index;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = container.getContext();
        root_view = inflater.inflate(R.layout.sport_goal_layout, null);
        initView();
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView(){
        // A missing key falls back to 4000; a stored value that is not an integer makes parseInt
        // throw.
        if(AppConfig.getInstance(hostActivity).getConfig("application_goal_caloric") != null)
            index = Integer.parseInt(AppConfig.getInstance(hostActivity).getConfig("application_goal_caloric"));
        else
            index = SPORT_GOAL_ORDINARY;

        step_num_et = (EditText)root_view.findViewById(R.id.sport_goal_step_num_et);
        // The field starts with the stored goal, e.g. "7000", and the user can overwrite it.
        step_num_et.setText(index+"");
        good_level_tv = (TextView)root_view.findViewById(R.id.sport_goal_good_level_tv);
        sport_goal_image = (ImageView)root_view.findViewById(R.id.sport_goal_image);

        RadioGroup sport_goal_group = (RadioGroup)root_view.findViewById(R.id.sport_goal_group);
        sport_goal_group.setOnCheckedChangeListener(this);
        Button step_save_btn = (Button)root_view.findViewById(R.id.today_goal_step_save_btn);
        step_save_btn.setOnClickListener(this);

    }

    /**
     * Presets change only the field text and the picture; nothing is saved until the save button
     * is pressed.
     */
    private void setStepIndex(int step_num,int drawable){
        step_num_et.setText(step_num+"");
        sport_goal_image.setImageResource(drawable);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId){
            case R.id.sport_goal_ordinary_radio:
                setStepIndex(SPORT_GOAL_ORDINARY, R.drawable.sport_goal_ordinary_ic);
                break;
            case R.id.sport_goal_normal_radio:
                setStepIndex(SPORT_GOAL_NORMAL, R.drawable.sport_goal_normal_ic);
                break;
            case R.id.sport_goal_excess_radio:
                setStepIndex(SPORT_GOAL_EXCESS, R.drawable.sport_goal_excess_ic);
                break;
        }
    }

    private void saveStepIndex() {
        // Concatenation turns the Editable into a String, so an empty field gives "".
        String num = step_num_et.getText()+"";
        // Empty text and zero both show the same no-zero toast and keep the screen open.
        if(num == null|num.equals(""))
            Toast.makeText(hostActivity, R.string.sport_goal_no_zero, Toast.LENGTH_SHORT).show();
        else{
            // Text that is not an integer, or that is outside int range, throws here.
            index = Integer.parseInt(num);
            if(index == 0)
                Toast.makeText(hostActivity, R.string.sport_goal_no_zero, Toast.LENGTH_SHORT).show();
            else{
                // On success, e.g. "10000", the value is stored as that string, and popping the
                // back stack returns to the previous screen.
                AppConfig.getInstance(hostActivity).setConfig("application_goal_caloric", index+"");
                Toast.makeText(hostActivity, R.string.sport_goal_save_ok, Toast.LENGTH_SHORT).show();
                hostActivity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.today_goal_step_save_btn:
                saveStepIndex();
                break;
        }
    }
}
