/*
 * Shows one day's recorded route on a 2D map, with that day's step, distance and calorie totals.
 * Once the map reports it has loaded, a worker thread reads the day's location rows from the local
 * SQLite helper, drops and smooths points, fits the camera, and draws a red polyline with start
 * and stop markers. The same thread then sums the day's sports rows into three text views, and
 * every map or view change is posted back to the UI thread. The share menu item snapshots the
 * route layout, writes it as a PNG and uploads it on an AsyncTask. A loading dialog covers both
 * the route generation and the upload.
 */
package com.zalvazo.smartwatch.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvazo.map.api.location.MapLocation;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.HttpOperations;
import com.zalvazo.smartwatch.mobile.common.KalmanLatLong;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.common.Tracker1D;
import com.zalvazo.smartwatch.mobile.data.mode.LocationInfo;
import com.zalvazo.smartwatch.mobile.data.mode.ServerResultInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayRouteFragment extends CustomFragment implements AMap.OnMapLoadedListener{
	private View rootView;
	private FrameLayout mRouteView;
	private TextView mTimeView;
	private TextView mRouteMil;
	private TextView mRouteStep;
	private TextView mRouteCalorie;
	private AMap mAMap;
	private MapView mMapView;
	private String mTodayTime;
	private String mDisplayTime;
	private static final int MENU_SHARE = 2;
	
	/**
	 * Argument keys. TIME holds the day key used to query the sports and location tables and to
	 * name the shared PNG; DISPLAY_TIME is only shown in the header text view.
	 */
	public static final String TIME 			= "time";
	public static final String DISPLAY_TIME 	= "display_time";
	public static final String SPORT_MIL 		= "sport_mil";
	public static final String SPORT_STEP 		= "sport_step";
	public static final String SPORT_CALORIE 	= "sport_calorie";
	
	private Typeface mGothamTypeFace;
	LoadingFragmentDialog mLoadingFragmentDialog = null;
	
	private static final double COORDINATE_NOISE = 3.596313778377164E-05;
	private static final double DEG_TO_METER = 111225.0;
	/**
	 * Equals 1 / DEG_TO_METER (1 / 111225 ≈ 8.99e-6), so a meter accuracy times this gives
	 * degrees; a 20 m accuracy becomes about 1.8e-4 degrees.
	 */
	private static final double METER_TO_DEG = 8.99078444594291E-06;
	private static final double TIME_STEP = 1.0;
	/**
	 * Created lazily on the first point in getLocationKalman1D and kept as fields, so a second
	 * call continues from the state the first call left.
	 */
	private Tracker1D mLatitudeTracker;
    private Tracker1D mLongitudeTracker;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment needs arguments carrying TIME and DISPLAY_TIME; mTodayTime is the key for
		// every database query and for the upload.
		mTodayTime = getArguments().getString(TIME);
		mDisplayTime = getArguments().getString(DISPLAY_TIME);
		mGothamTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/gotham-book.ttf");
		
		// The loading dialog opened here is dismissed in showUserLocation once the day's points
		// have been read.
		showDialog(R.string.today_route_generating);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.today_route_layout, null);
		mRouteView = (FrameLayout)rootView.findViewById(R.id.route_layout);
		mTimeView = (TextView)rootView.findViewById(R.id.time_tv);
		mMapView = (MapView)rootView.findViewById(R.id.map_view);
		mRouteMil = (TextView)rootView.findViewById(R.id.route_mil);
		mRouteStep = (TextView)rootView.findViewById(R.id.route_step);
		mRouteCalorie = (TextView)rootView.findViewById(R.id.route_calorie);

		// The MapView must receive onCreate with the saved state before initMapView reads its map;
		// the lifecycle overrides below forward the remaining events.
		mMapView.onCreate(savedInstanceState);
		
    	getSherlockActivity().getActionBar().setTitle(R.string.today_route_title);
    	mTimeView.setText(mDisplayTime);
    	
		initMapView();

    	mRouteMil.setTypeface(mGothamTypeFace);
    	mRouteStep.setTypeface(mGothamTypeFace);
    	mRouteCalorie.setTypeface(mGothamTypeFace);
    	
		return rootView;
	}
	
    @Override  
	public void onResume() {
		// The bottom panel of the host is hidden while this fragment is in front and restored in
		// onPause; the cast requires the host to be MainActivity.
		super.onResume();
		mMapView.onResume();
		((MainActivity)getSherlockActivity()).setBottomPanelVisibility(View.GONE);
	}
    
    @Override  
    public void onPause() {
		super.onPause();
		mMapView.onPause();
		((MainActivity)getSherlockActivity()).setBottomPanelVisibility(View.VISIBLE);
	}
    
    @Override
    public void onStop() {
		super.onStop();
	}
    
    @Override  
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
    
    @Override  
    public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onMapLoaded() {
    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
    	// The camera first jumps to the latest stored location, a one-point bounds with 10 px
    	// padding, while the day's points are still being read.
    	MapLocation ml = SqliteHelper.getInstance(hostActivity).getLatestLocation("");
		if(ml != null){
			builder.include(new LatLng(ml.getLatitude(), ml.getLongitude()));
			mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10), 1000, null);
		}
		// The database reads run off the UI thread. showUserLocation dismisses the dialog before
		// the totals are summed, and both methods post their own UI changes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				showUserLocation();
				showOverviewDatas();
			}
		}).start();
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item id MENU_SHARE is what onOptionsItemSelected matches.
		menu.add(0, MENU_SHARE, 0, "share").setIcon(R.drawable.ic_route_share)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_SHARE){
			// The drawing cache stays enabled until GetDataTask finishes in onPostExecute, so the
			// cached bitmap remains in place while it is compressed to a file.
			mRouteView.setDrawingCacheEnabled(true);
			showDialog(R.string.today_route_screen_shoting);

			new GetDataTask().execute(mRouteView.getDrawingCache());
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void initMapView(){		
    	mAMap = mMapView.getMap();
    	mAMap.setOnMapLoadedListener(this);
    	mAMap.getUiSettings().setZoomControlsEnabled(false);
    	mAMap.getUiSettings().setScaleControlsEnabled(false);
    	mAMap.getUiSettings().setZoomGesturesEnabled(true);
    	mAMap.getUiSettings().setScrollGesturesEnabled(true);
    }
	
	private void showOverviewDatas(){
		final float caloric;
		final float distance;
		final int step;
		float totalCaloric = 0;
		float totalDistance = 0;
		int totalStep = 0;
		// Each row of the day is added into the totals; a null cursor leaves all three at zero.
		Cursor cursor = SqliteHelper.peekInstance().querySportsTable("", mTodayTime);
		if (cursor != null) {
			while(cursor.moveToNext()) {
				totalCaloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
				totalDistance += cursor.getFloat(cursor.getColumnIndex("distance"));
				totalStep += cursor.getInt(cursor.getColumnIndex("step"));
			}
			cursor.close();
		}
		// Final copies are needed because the anonymous Runnable can only capture final locals.
		caloric = totalCaloric;
		distance = totalDistance;
		step = totalStep;
		
		hostActivity.runOnUiThread(new Runnable() {
            public void run() {
            	// A zero total leaves the view's existing text untouched. Non-zero floats are
            	// shown with one decimal, so 2.36 is shown as "2.4".
            	if( caloric != 0 ){
					mRouteCalorie.setText(String.format("%.1f", caloric));
    			}
    			if( distance != 0 ){
    				mRouteMil.setText(String.format("%.1f", distance));
    			}
    			if( step != 0 ){
    				mRouteStep.setText(String.valueOf(step));
    			}
            }
        });
	}
	
	/**
	 * Returns the day's raw rows in query order, with no filtering or smoothing.
	 */
	private List<LocationInfo> getLocation(){
    	List<LocationInfo> datas = new ArrayList<LocationInfo>();
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(getSherlockActivity());
		Cursor cursor = sqliteHelper.queryLocationDatas("", mTodayTime);
		
		if(cursor != null){
			while(cursor.moveToNext()){
				LocationInfo li = new LocationInfo();
				li.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				li.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				li.setTimeNow(cursor.getString(cursor.getColumnIndex("time")));
				li.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
				li.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));

				datas.add(li);
			}
			cursor.close();
		}

    	return datas;
	}

	/**
	 * Reads the day's points and drops some before smoothing. The distance and speed checks
	 * compare against the last kept point, not the previous row, because lastKept only advances when a
	 * point is kept. The first row is always kept.
	 */
	private List<LocationInfo> getLocationKalman(){
    	List<LocationInfo> datas = new ArrayList<LocationInfo>();
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(getSherlockActivity());
		Cursor cursor = sqliteHelper.queryLocationDatas("", mTodayTime);
		
		if(cursor != null){
			LocationInfo lastKept = null;
			String lastTime = null;
			float lastSpeed = -1; 
			while(cursor.moveToNext()){
				LocationInfo point = new LocationInfo();
				point.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				point.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				point.setTimeNow(cursor.getString(cursor.getColumnIndex("time")));
				point.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
				point.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
				if(lastKept != null){
					LatLng lastKeptLatLng = new LatLng(lastKept.getLatitude(), lastKept.getLongitude());
		            LatLng pointLatLng = new LatLng(point.getLatitude(), point.getLongitude());
		            float distance = AMapUtils.calculateLineDistance(lastKeptLatLng, pointLatLng);
		            // Example: last kept point at 10:00:00, this row 250 m away at 10:00:05, so
		            // 250 / 5 = 50 m/s and the row is dropped. A row 3 m away is dropped whatever
		            // the time.
		            long timeOffset = TimeUtils.getTimeOffsetSecond(lastTime, point.getTimeNow());
					//过滤：连续静止的点（数据库版本大于5时）、两点间距离小于5米的点、两点间平均速度大于40m/s的点都不保存。
					if(lastSpeed == 0 && point.getSpeed() == 0 && SqliteHelper.getInstance(hostActivity).getDbVersion() > 5){
						continue;
					} 
					if(distance < 5){
						continue;
					}
					// A time offset of zero or less skips the speed check, which avoids dividing
					// by zero for rows with equal times.
					if(timeOffset > 0 && distance/timeOffset > 40){
						continue;
					}
				}
				lastSpeed = point.getSpeed();
				lastKept = point;
				lastTime = lastKept.getTimeNow();
		        datas.add(lastKept);
			}
			cursor.close();

		}
		
		KalmanLatLong kalmanLatLong = new KalmanLatLong(3); // 变量意义说明：噪音系数，米数
		// The first kept point only seeds the filter and keeps its own values. Each later point is
		// overwritten in place by the filter output, including its time, which is rebuilt from the
		// filter's timestamp divided by 1000.
		if(datas.size() > 0){
			kalmanLatLong.SetState(datas.get(0).getLatitude(), datas.get(0).getLongitude(), datas.get(0).getAccuracy(), TimeUtils.getTimeStamp(datas.get(0).getTimeNow()));
		}
		for(int i=1; i<datas.size(); i++){
            kalmanLatLong.Process(datas.get(i).getLatitude(), datas.get(i).getLongitude(), datas.get(i).getAccuracy(), TimeUtils.getTimeStamp(datas.get(i).getTimeNow()));
			datas.get(i).setLatitude(kalmanLatLong.get_lat());
			datas.get(i).setLongitude(kalmanLatLong.get_lng());
			datas.get(i).setAccuracy(kalmanLatLong.get_accuracy());
			datas.get(i).setTimeNow(TimeUtils.getDisplayTime(kalmanLatLong.get_TimeStamp()/1000));
		}

    	return datas;
	}

    /**
     * Smooths latitude and longitude separately with the two Tracker1D fields, using each row's
     * accuracy converted to degrees as the measurement noise. Unlike getLocationKalman, no rows
     * are dropped.
     */
    private List<LocationInfo> getLocationKalman1D(){
    	List<LocationInfo> datas = new ArrayList<LocationInfo>();
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(getSherlockActivity());
		Cursor cursor = sqliteHelper.queryLocationDatas("",  mTodayTime);
		
		if(cursor != null){
			while(cursor.moveToNext()){
				LocationInfo li = new LocationInfo();
				li.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				li.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				li.setTimeNow(cursor.getString(cursor.getColumnIndex("time")));
				li.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));

				datas.add(li);
			}
			cursor.close();

		}
		
		for(int i=0; i<datas.size(); i++){
			//纬度
			double accuracy = datas.get(i).getAccuracy();
			double m = datas.get(i).getLatitude();
			double r = accuracy * METER_TO_DEG;
            if ( mLatitudeTracker == null ) {
                mLatitudeTracker = new Tracker1D( TIME_STEP, COORDINATE_NOISE );
                mLatitudeTracker.setState( m, 0.0, r );
            }
            mLatitudeTracker.update( m, r );
            //经度
            m = datas.get(i).getLongitude();
            // Longitude degrees shrink with the cosine of latitude, so at 60° (cos 0.5) a 20 m
            // accuracy becomes about 9.0e-5 degrees. This reads the row's raw latitude, because
            // the smoothed value is written back only further down.
            r = Math.cos( Math.toRadians( datas.get(i).getLatitude() ) ) * accuracy * METER_TO_DEG; 
            if ( mLongitudeTracker == null ) {
                mLongitudeTracker = new Tracker1D( TIME_STEP, COORDINATE_NOISE );
                mLongitudeTracker.setState( m, 0.0, r );
            }
            mLongitudeTracker.update( m, r );
            
            //估计
            mLatitudeTracker.predict( 0.0 );
            datas.get(i).setLatitude(mLatitudeTracker.getPosition()); 
            mLongitudeTracker.predict( 0.0 );
            datas.get(i).setLongitude(mLongitudeTracker.getPosition());
		}

    	return datas;
	}

    private void showUserLocation(){
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();		
		// Runs on the worker thread. The bounds take in every kept and smoothed point, so the
		// camera fits the whole route with 10 px padding.
		List<LocationInfo> datas = getLocationKalman();
		if(datas != null && datas.size() > 0){
			for(int i =0; i<datas.size(); i++){
				LatLng latlng = new LatLng(datas.get(i).getLatitude(), datas.get(i).getLongitude());
				builder.include(latlng);
			}

			hostActivity.runOnUiThread(new Runnable() {
                public void run() {
    				mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10), 1000, null);
                }
            });

			// drawRoute is called from the worker thread and posts its own map calls.
			drawRoute(datas);
		}
		// Reached whether or not any points were found, so the loading dialog from onCreate always
		// closes here.
		dismissDialog();
	}
    
    private void drawStartMarker(final LatLng latLng){
		// The icon is built on the UI thread from the location_mark drawable with the start label.
		// Anchor (0.5, 1.0) puts the bottom centre of the pin on the point.
		hostActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mAMap.addMarker(new MarkerOptions()
    	            .position(latLng)
    	            .icon(BitmapDescriptorFactory
    	                    .fromBitmap(bitmapCompound(getSherlockActivity(), R.drawable.location_mark, 
    	                    		getResources().getString(R.string.today_route_start))))
    	            .anchor(0.5f, 1.0f));
            }
        });
    }
    
    private void drawStopMarker(final LatLng latLng){
		hostActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mAMap.addMarker(new MarkerOptions()
    	            .position(latLng)
    	            .icon(BitmapDescriptorFactory
    	                    .fromBitmap(bitmapCompound(getSherlockActivity(), R.drawable.location_mark, 
    	                    		getResources().getString(R.string.today_route_stop))))
    	            .anchor(0.5f, 1.0f));
            }
        });
    }
    
    /**
     * Unlike drawRoute, this adds the polyline directly, so it must be called on the UI thread.
     * The markers are still posted.
     */
    private void drawRouteByLatLng(List<LatLng> latlngs) {  
        PolylineOptions options = new PolylineOptions();
        LatLng latlng = null;
        
        for(int i=0; i<latlngs.size(); i++){
        	latlng = latlngs.get(i);
        	
            if(i==0){
            	drawStartMarker(latlng);
            }

            options.add(latlng);
        }
        
        drawStopMarker(latlng);
        options.color(Color.RED);
        options.width(5);
		mAMap.addPolyline(options);
	}

    //一次绘制整条线
	private void drawRoute(List<LocationInfo> datas) {  
        final PolylineOptions options = new PolylineOptions();
        LatLng lastLatlng = null;
        LatLng latlng = null;
        String lastTime = null;
        
        for(int i=0; i<datas.size(); i++){
            // A point is drawn only if it is at least 5 m from, and no faster than 40 m/s since,
            // the last drawn point. These checks run again on the smoothed coordinates and times,
            // so a point kept earlier can still be skipped here.
            if(lastLatlng != null){
                float distance = AMapUtils.calculateLineDistance(lastLatlng,
                		new LatLng(datas.get(i).getLatitude(), datas.get(i).getLongitude()));
                long timeOffset = TimeUtils.getTimeOffsetSecond(lastTime, datas.get(i).getTimeNow());

    			//距离小于5米或平均速度大于40m/s的点不绘制
				if(distance < 5){
					continue;
				}
				if(timeOffset > 0 && distance/timeOffset > 40){
					continue;
				}
            }
            
        	latlng = new LatLng(datas.get(i).getLatitude(), datas.get(i).getLongitude());
        	lastLatlng = latlng;
        	lastTime = datas.get(i).getTimeNow();
        	
            // Index 0 always reaches this point because lastLatlng is still null, so the start
            // marker sits on the first point.
            if(i==0){
            	drawStartMarker(latlng);
            }
            
            options.add(latlng);
        }
        
        // The stop marker goes on the last drawn point. showUserLocation only calls this with a
        // non-empty list, so latlng is set.
        drawStopMarker(latlng);
        options.color(Color.RED);
        options.width(5);
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mAMap.addPolyline(options);
            }
        });
	}
	
	public Bitmap bitmapCompound(Bitmap bm1){
	    Bitmap bm3 = BitmapFactory.decodeResource(getResources(), R.drawable.location_mark).copy(Bitmap.Config.ARGB_8888, true);
	    if(!bm3.isMutable()){
	      bm3 = bm3.copy(Bitmap.Config.ARGB_8888, true);
	    }

	    Paint paint = new Paint();
	    Canvas canvas = new Canvas(bm3);
	    canvas.drawText("start", 0, 0, paint);
	    canvas.save(Canvas.ALL_SAVE_FLAG);
	    canvas.restore();
	    return bm3;
	}
	
	/**
	 * Draws bold white text on a mutable copy of the drawable, falling back to ARGB_8888 when the
	 * decoded config is null. Example: at density 2 the text is 24 px; on a 60 px wide bitmap with
	 * 30 px wide text, x = 15, and the baseline sits at one third of the height.
	 */
	public Bitmap bitmapCompound(Context gContext, int gResId, String gText ) {  
		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);
	  
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		if(bitmapConfig == null) {
		    bitmapConfig = Bitmap.Config.ARGB_8888;
		}
	  
		bitmap = bitmap.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize((int) (12 * scale));
		paint.setFakeBoldText(true);
		
		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		
		int x = (bitmap.getWidth() - bounds.width()) / 2;
		int y = (bitmap.getHeight()) / 3;
		canvas.drawText(gText, x, y, paint);
		
		return bitmap;
	}

    /**
     * Takes the drawing-cache bitmap, writes it as a PNG and uploads it with the user id and the
     * day key. It returns true only if both the write and the upload succeed.
     */
    private class GetDataTask extends AsyncTask<Bitmap, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Bitmap... imgs) {
			// The file is named from the configured user name, or "default" when it is empty, plus
			// "_", the day key and ".png", inside the map view cache path.
			String fileName = AppConfig.getInstance(hostActivity).getConfig("user.name");
			if(StringUtils.isEmpty(fileName)){
				fileName = new String("default");
			}
			fileName = AppUtils.getCacheMapViewFilePath(getSherlockActivity(), fileName + "_" + mTodayTime + ".png");
			boolean b = onMapScreenShot(fileName, imgs[0]);
			ServerResultInfo result = null;
			
			// The upload is attempted only when the PNG was written, and the result becomes the
			// server's success flag.
			if(b){
	        	Map<String, Object> params = new HashMap<String, Object>();
	        	params.put("id", AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication()).getUserId());
	        	params.put("date", mTodayTime);

				Map<String, File> files = new HashMap<String, File>();
				files.put("file", new File(fileName));
				result = (ServerResultInfo) HttpOperations._post((AppApplication)getSherlockActivity().getApplication(), 
						AppServerManager.WRIST_ROUTE_UPLOAD_PATH, "route_map", 
						params, files, true, false);
				b = result.isResultSucc();
			} 

			return b;
        }

        @Override
        protected void onPostExecute(Boolean b) {
        	// The dialog and the drawing cache are released first, even when the fragment no
        	// longer has an activity; in that case no toast is shown.
        	dismissDialog();
        	mRouteView.setDrawingCacheEnabled(false);
        	if(getSherlockActivity() == null){
        		return;
        	}
        	if(b){
        		Toast.makeText(getSherlockActivity(), 
        				R.string.today_route_screen_shot_succ, Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(getSherlockActivity(), 
        				R.string.today_route_screen_shot_fail, Toast.LENGTH_SHORT).show();
        	}
            super.onPostExecute(b);
        }
    }

	/**
	 * Dismisses any previous dialog, then creates a new one with the given text and shows it
	 * under the tag "dialog".
	 */
	private void showDialog(int strId) {
		dismissDialog();
		mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(strId);
		mLoadingFragmentDialog.show(
				getFragmentManager(), "dialog");
	}
	
	private void dismissDialog() {
		if (mLoadingFragmentDialog != null) {
			mLoadingFragmentDialog.dismiss();
		}		
	}
	
	/**
	 * Returns the result of compress. It is false when the file cannot be opened; failures in
	 * flush or close are only printed and leave that result unchanged. The quality value 100 has
	 * no effect for PNG, which is lossless.
	 */
	public boolean onMapScreenShot(String fileName, Bitmap bitmap) {
        
        boolean b = false;
        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            b = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            
            try {
            	fos.flush();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            try {
            	fos.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        }
        
        return b;
    }
}
