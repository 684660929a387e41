/*
 * Shows nearby friends as a pull-to-refresh list and as markers on an AMap map, and mapSwitch
 * toggles between the two. A pull, the reload tip, loadDatas or a pending OnRefresh leads to
 * getNearbyFriends. That method sends the latest stored location to the server and appends each
 * returned page to mFriends, which the adapter and the map markers share. mNextPagerUrl holds the
 * next page to fetch, and once it is empty, pulling is switched off. Until the first non-empty
 * page arrives, mFriends holds one placeholder that the adapter hides and the map skips.
 */
package com.zalvazo.smartwatch.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.zalvazo.map.api.location.MapLocation;

import com.actionbarsherlock.app.SherlockFragment;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.FollowFriendsListAdapter;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class NearbyFriendsFragment extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>,AMap.OnMapLoadedListener,AMap.OnMarkerClickListener,AMap.OnInfoWindowClickListener,AMap.InfoWindowAdapter,View.OnClickListener,PullToRefreshBase.OnPullEventListener<ListView>,AdapterView.OnItemClickListener,OnSystemNotifyListenner{
	
	private PullToRefreshListView mListView;
	private FollowFriendsListAdapter mAdapter;
	/**
	 * Backing list handed to the adapter by reference, so changes made here show after
	 * notifyDataSetChanged; it starts with one placeholder entry.
	 */
	private LinkedList<FriendInfo> mFriends;

	private Button mReloadTipButton;
	/**
	 * Starts at the first-page path; each successful load replaces it with the server's next-page
	 * value, and an empty value means no further pages.
	 */
	private String mNextPagerUrl = AppServerManager.WRIST_NEARBY_FRIENDS_PATH;
	private View mMapLayout;
	/**
	 * Set by OnRefresh so that the next onResume starts a refresh once, then clears it.
	 */
	private boolean mRefresh= false;
	private MapView mMapView;
	private AMap mAmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFriends = new LinkedList<FriendInfo>();
		// mFriends must exist before this call, and the adapter is built afterwards around the
		// same list.
		clearFriendsList();
		mAdapter = new FollowFriendsListAdapter(getSherlockActivity(),mFriends);
		mAdapter.showDistance(true);
		// While the first item is hidden, the list counts as "not yet loaded": the reload tip
		// shows, dividers stay off and no friend markers are drawn.
		mAdapter.hideFirstItem(true);
		((MainActivity)getSherlockActivity()).addOnSystemNotifyListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.nearby_friend_layout, null);
		mListView =  (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		
		mMapLayout = rootView.findViewById(R.id.map_layout);
		// The list shows first; mapSwitch swaps the two views.
		mMapLayout.setVisibility(View.GONE);
		if(mAdapter.isFirstItemHide()){
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}
		mReloadTipButton = (Button)rootView.findViewById(R.id.load_tip);
		mReloadTipButton.setOnClickListener(this);
		if(mAdapter.isFirstItemHide()){
			mReloadTipButton.setVisibility(View.VISIBLE);
		}
		mMapView = (MapView)rootView.findViewById(R.id.map_view);
		// MapView must receive the fragment lifecycle calls; this matches the onResume, onPause,
		// onDestroy and onSaveInstanceState forwards below.
		mMapView.onCreate(savedInstanceState);
		initMap();
		return rootView;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		// Re-applied on every resume: with no next page, pulling does nothing and every label
		// reads "no more data".
		if(StringUtils.isEmpty(mNextPagerUrl)){
			mListView.setOnRefreshListener(null);
			mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
		}else{
			mListView.setOnRefreshListener(this);
			if(mRefresh){
				// Runs a refresh deferred by OnRefresh, which may have reset the list while this
				// fragment was not in front.
				mListView.setRefreshing();
				mRefresh=false;
			}
		}
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		((MainActivity)getSherlockActivity()).removeOnSystemNotifyListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if(StringUtils.isEmpty(mNextPagerUrl)){
			// Stops the spinner without a request when no page remains.
			mListView.onRefreshComplete();
		}else{
			getNearbyFriends(mNextPagerUrl);
		}
	}
	
	@Override
	public void onMapLoaded() {
		// Markers are placed only here, once the map has finished loading, so friends loaded later
		// are not drawn until the map loads again.
		showUserLocation();
	}

	
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Returning false lets the map run its default marker click handling.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.load_tip){
			// setRefreshing fires onRefresh, which starts the first page load.
			mListView.setRefreshing();
		}
	}
	
	/**
	 * Resets mFriends to one placeholder entry, which the adapter hides while hideFirstItem is
	 * true.
	 */
	private void clearFriendsList(){
		mFriends.clear();
		FriendInfo test = new FriendInfo();
		test.setName("test");
		test.setTotayStep(0);
		test.setDistance("0.5");
		test.setLatitude(31.1522841893373);
		test.setLongitude(121.423998162767);
		mFriends.add(test);
	}
	
	private void initMap(){
        mAmap = mMapView.getMap();
        mAmap.setOnMapLoadedListener(this);
        mAmap.getUiSettings().setZoomControlsEnabled(false);
        mAmap.setOnMarkerClickListener(this);
        mAmap.setOnInfoWindowClickListener(this);
    }
	
	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
		// Any pull gesture hides the reload tip; failures and empty results show it again while
		// nothing has loaded.
		if(mReloadTipButton.getVisibility()!=View.GONE)
			mReloadTipButton.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FriendDetailInfoFragment friendDetailInfo = new FriendDetailInfoFragment();
		Bundle data = new Bundle();
		// List positions are one ahead of mFriends indices, so position 1 opens the first friend.
		data.putSerializable("friend_info", mFriends.get(position-1));
		friendDetailInfo.setArguments(data);
		((MainActivity)getSherlockActivity()).switchHomeAsUpFragment(friendDetailInfo, true, "FriendDetailInfoFragment");
	}
	
	private void getNearbyFriends(String listUrl){
		AppServerManager apiManager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
		// Uses the most recent location saved in the local database; without one no request is
		// sent.
		final MapLocation location = getLatestLocation();
		if(location == null){
			mListView.onRefreshComplete();
			if(mAdapter.isFirstItemHide()){
				mReloadTipButton.setVisibility(View.VISIBLE);
			}
			return;
		}
		apiManager.getNearbyFriends(new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				// Results that arrive after the fragment has left its activity are ignored,
				// because getResources and the views below need it.
				if(getSherlockActivity()==null){
					return;
				}
				FriendsList friends = (FriendsList)datas;
				mListView.onRefreshComplete();
				if(friends.getFriends()!= null && !friends.getFriends().isEmpty()){
					// First non-empty page: shows the list, removes the placeholder and switches
					// pulling to the bottom edge, so later pulls fetch further pages.
					if(mAdapter.isFirstItemHide()){
						mAdapter.hideFirstItem(false);
						((ListView)mListView.getRefreshableView()).setHeaderDividersEnabled(true);
						((ListView)mListView.getRefreshableView()).setFooterDividersEnabled(true);
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						mFriends.clear();
					}
					for(FriendInfo item:friends.getFriends()){
						mFriends.add(item);
					}
					// Pages are appended in arrival order; an empty next-page value turns pulling
					// off below.
					mNextPagerUrl = friends.getNextPager();
					mAdapter.notifyDataSetChanged();
					if(StringUtils.isEmpty(mNextPagerUrl)){
						mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.setOnRefreshListener(null);
					}
				}else{
					// An empty page leaves the list unchanged and only shows the reload tip when
					// nothing has loaded yet.
					if(mAdapter.isFirstItemHide()){
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void PostDataError(Object result) {
				if(getSherlockActivity()==null){
					return;
				}
				mListView.onRefreshComplete();
				if(mAdapter.isFirstItemHide()){
					mReloadTipButton.setVisibility(View.VISIBLE);
				}
			}
		}, listUrl,location.getLatitude(),location.getLongitude());
	}
	
	private MapLocation getLatestLocation(){
		// Uses the same lookup as showUserLocation, with an empty string as the key.
		return SqliteHelper.getInstance(getSherlockActivity()).getLatestLocation("");
	}
	
	private void showUserLocation(){
		MapLocation location = SqliteHelper.getInstance(getSherlockActivity()).getLatestLocation("");
		if(location == null){
			return;
		}
		// The bounds cover the user and every real entry in mFriends, leaving out the placeholder
		// while it is hidden. The camera pads by 10 px and animates over 1000 ms.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(location.getLatitude(),location.getLongitude()));
		if(!mAdapter.isFirstItemHide()){
			for(FriendInfo item:mFriends){
				builder.include(new LatLng(item.getLatitude(),item.getLongitude()));
			}
		}
		mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10),1000,null); 
		// Default avatar, used when the user is not logged in or has no stored icon.
		Bitmap wicon= BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon);;
		AppServerManager manager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
		
		FriendInfo userInfo = new FriendInfo();
		userInfo.setLatitude(location.getLatitude());
		userInfo.setLongitude(location.getLongitude());
		// For a logged-in user the marker carries their own id, name and icon; otherwise it has no
		// name.
		if(manager.isLogining()){//登录用户使用自己的头像和昵称
			String userIcon = AppConfig.getInstance(getSherlockActivity()).getConfig("user.headicon");
			if(!StringUtils.isEmpty(userIcon)){
				// getImageFile falls back to the default avatar when the cached file is missing or
				// cannot be decoded.
				wicon = getImageFile(ImageCacheLoader.getInstance(getSherlockActivity()).getBitmapFile(userIcon));
			}
			userInfo.setUid(manager.getUserId());
			userInfo.setName(AppConfig.getInstance(getSherlockActivity()).getConfig("user.name"));
			userInfo.setIcon(userIcon);
		}
		 Marker marke = mAmap.addMarker(new MarkerOptions()
         .position(new LatLng(userInfo.getLatitude(), userInfo.getLongitude()))
 		 .icon(BitmapDescriptorFactory.fromBitmap(bitmapCompound(wicon)))
         .title(userInfo.getName())
         .anchor(0.5f,1f));
			// The FriendInfo is attached to the marker so marker callbacks can read it back.
			marke.setObject(userInfo);
		drawMarkes();
	}
	
	private void drawMarkes(){
		// Skipped while only the placeholder is present, so it never becomes a marker.
		if(mAdapter.isFirstItemHide()){
			return;
		}
		for(FriendInfo item:mFriends){//绘制朋友地图位置标记
			 Marker marke = mAmap.addMarker(new MarkerOptions()
			 .position(new LatLng(item.getLatitude(), item.getLongitude()))
			 .icon(BitmapDescriptorFactory.fromBitmap(bitmapCompound(getBigmapFromCache(item.getIcon()))))
	         .title(item.getName())
	         .anchor(0.5f,1f));
	 	    marke.setObject(item);
		}
	}

	private Bitmap getBigmapFromCache(String iconUrl){
		// Returns the default avatar when the URL is null or has no cached file.
		Bitmap wicon= BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon);; 
		if(iconUrl==null){
			return wicon;
		}
		File iconFile = ImageCacheLoader.getInstance(getSherlockActivity()).getBitmapFile(iconUrl);
		if(iconFile!=null){
			wicon = getImageFile(iconFile);		
		}
		return wicon;
	}
	
	/**
	 * Returns 2 when it has just shown the map and 1 when it has just shown the list.
	 */
	public int mapSwitch(){
		int ret=0;
		if(mMapLayout.getVisibility()==View.GONE){
			mListView.setVisibility(View.GONE);
			mMapLayout.setVisibility(View.VISIBLE);
			ret=2;
		}else{
			mMapLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			ret=1;
		}
		return ret;
	}
	
	public Bitmap bitmapCompound(Bitmap bitmap){
		// The pin image is copied to a mutable ARGB_8888 bitmap so the avatar can be drawn onto
		// it.
		Bitmap background= BitmapFactory.decodeResource(getResources(), R.drawable.location_mark).copy(Bitmap.Config.ARGB_8888, true); 
		// The avatar is cropped to a circle 8 px narrower than the pin and drawn at a 4 px offset.
		// For a 100 px wide pin, the radius is 46, so a 92 px disc spans x 4 to 96 near the top.
		bitmap = getCroppedBitmap(bitmap,(background.getWidth()/2 - 4));
		if(!background.isMutable()){
			background = background.copy(Bitmap.Config.ARGB_8888, true);
		}
		Paint paint = new Paint();  
		Canvas cv = new Canvas(background);  
		cv.drawBitmap(bitmap, 4, 4, paint);         
		cv.save( Canvas.ALL_SAVE_FLAG );
		cv.restore();
		return background;
	}
	
	private Bitmap getImageFile(File fileName) {  
        // Returns the default avatar on a null file, an IOException or a decode that gives null.
        Bitmap image = null;  
        try {  
          if(fileName != null){
            InputStream is = new FileInputStream(fileName);  
            image = BitmapFactory.decodeStream(is);
            is.close();  
          }
        } catch (IOException e) {  
          e.printStackTrace();  
        }  
        if(image == null){
          image = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon);
        }
        return image;  
    }  
	
	public Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
		 Bitmap sbmp;
		 // Scales to a square of side 2·radius without filtering, so non-square images are
		 // stretched and not cut.
		 if(bmp.getWidth() != radius*2 || bmp.getHeight() != radius*2)
				 sbmp = Bitmap.createScaledBitmap(bmp, radius*2, radius*2, false);
		 else
		  sbmp = bmp;
		 Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
		   sbmp.getHeight(), Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(output);
		 
		 final Paint paint = new Paint();
		 final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());


		 paint.setAntiAlias(true);
		 paint.setFilterBitmap(true);
		 paint.setDither(true);
		 paint.setColor(Color.parseColor("#BAB399"));
			// The opaque disc sets coverage; SRC_IN then keeps bitmap pixels only inside it, so
			// the fill colour itself does not show.
			canvas.drawCircle(sbmp.getWidth() / 2, sbmp.getHeight() / 2,
					sbmp.getWidth() / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(sbmp, rect, rect, paint);
			return output;
	 }

	@Override
	public void OnDatasTransfered() {
		
	}

	@Override
	public void OnPushNotification(boolean show, String pushActionType) {
		
	}

	@Override
	public void OnUserLogin() {
		
	}

	@Override
	public void OnUserLoginOut() {
		
	}

	@Override
	public void OnRefresh() {
		// Resets to the first-page state; the request runs at the next onResume through mRefresh.
		clearFriendsList();
		mAdapter.hideFirstItem(true);
		mNextPagerUrl = AppServerManager.WRIST_NEARBY_FRIENDS_PATH;
		mRefresh=true;
	}



	@Override
	public void OnDeviceStatusChanged() {
		
	}
	
	public void loadDatas(){
		// Starts a load only while a next page remains.
		if(!StringUtils.isEmpty(mNextPagerUrl)){
			mListView.setRefreshing();
		}
	}
}
