/*
 * Lets the user pick an anti-lost distance level with a seek bar. The level is read from AppConfig
 * under "loss_distance" in onCreate, the label follows the bar as it moves, and the current
 * progress is saved back to AppConfig under the same key in onPause.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.common.AppConfig;

public class AntiLostDistanceActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	private SeekBar mDistanceSeekBar;
	private TextView mDistanceTv;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loss_distance_set_layout);      
        setTitle(R.string.safe_distance);
        
        initView();
        initLossDistance();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		
		// Saving on every pause persists the choice whenever the screen is left, without a confirm
		// button.
		saveLossDistance();
	}


	private void initView(){
		mDistanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
		mDistanceTv = (TextView) findViewById(R.id.distance_textview);
    	
    	mDistanceSeekBar.setOnSeekBarChangeListener(this);

    }
    
    /**
     * Maps progress 0, 1 and 2 to near, middle and far; for example, progress 1 shows the middle
     * label, and any other value keeps the near label.
     */
    private void showDistance(int distance) {
		int strId = R.string.device_distance_near;
		switch (distance) {
		case 0:
			strId = R.string.device_distance_near;
			break;
		case 1:
			strId = R.string.device_distance_middle;
			break;
		case 2:
			strId = R.string.device_distance_far;
			break;
		}
		
		mDistanceTv.setText(strId);
	}
    
    private void initLossDistance() {
    	int safeArea = AppConfig.getInstance(getApplicationContext()).getConfigInt("loss_distance");
    	// The label is also set explicitly here because setProgress does not fire
    	// onProgressChanged when the value is unchanged, for example when the stored value is 0.
    	mDistanceSeekBar.setProgress(safeArea);
    	showDistance(safeArea);
	}
    
    private void saveLossDistance() {
    	AppConfig.getInstance(getApplicationContext()).setConfigInt("loss_distance", mDistanceSeekBar.getProgress());
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showDistance(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	
	}
	
	
}
